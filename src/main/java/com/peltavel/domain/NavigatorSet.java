/*
 * Holds a string array that Gson reads from and writes to the JSON key "a"; it stays null until
 * setNavigatorArray is called.
 */
package com.peltavel.domain;

import com.google.gson.annotations.SerializedName;

public class NavigatorSet {

    @SerializedName("a")
    private String[] navigatorArray = null;

    public NavigatorSet() {

    }

    public void setNavigatorArray(final String[] navigatorArray) {
        this.navigatorArray = navigatorArray;
    }

    public String[] getNavigatorArray() {
        return this.navigatorArray;
    }
}
