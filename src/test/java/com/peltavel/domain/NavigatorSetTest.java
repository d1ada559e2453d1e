/*
 * Checks that Gson writes NavigatorSet's array under the JSON key "a" and reads that same key back
 * into getNavigatorArray. The key is the wire format, not the getter's name.
 */
package com.peltavel.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class NavigatorSetTest {

    @Test
    public void navigatorArrayIsJsonUnderKeyA() {
        NavigatorSet set = new NavigatorSet();
        set.setNavigatorArray(new String[]{"n1.example", "n2.example"});
        Gson gson = new Gson();
        assertEquals("{\"a\":[\"n1.example\",\"n2.example\"]}", gson.toJson(set));
        NavigatorSet read = gson.fromJson("{\"a\":[\"n3.example\"]}", NavigatorSet.class);
        assertArrayEquals(new String[]{"n3.example"}, read.getNavigatorArray());
    }
}
