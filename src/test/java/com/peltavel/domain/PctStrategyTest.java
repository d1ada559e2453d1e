/*
 * Checks PctStrategy's builder rules: map setters replace, the Set form of a list setter replaces
 * while the String form adds, and lookups match whole strings exactly. copy gives independent
 * arrays, maps and lists but shares the callback object.
 */
package com.peltavel.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

public class PctStrategyTest {

    @Test
    public void mapSettersReplaceAndListLookupsMatchWholeStrings() {
        PctStrategy strategy = new PctStrategy()
                .engineParams(Collections.singletonMap("a", "1"))
                .engineParams(Collections.singletonMap("b", "2"))
                .pctUrlMap(Collections.singletonMap("http://old/", "pct://old"))
                .pctUrlMap(Collections.singletonMap("http://new/", "pct://new"))
                .blacklist("http://x/")
                .blacklist(new HashSet<>(Arrays.asList("http://y/")))
                .blacklist("http://z/")
                .whitelist(new HashSet<>(Arrays.asList("http://w/")))
                .whitelist("http://v/");
        assertEquals(Collections.singletonMap("b", "2"), strategy.getEngineParams());
        assertEquals(Collections.singletonMap("http://new/", "pct://new"), strategy.getPctUrlMap());
        assertEquals(new HashSet<>(Arrays.asList("http://y/", "http://z/")), strategy.blacklist);
        assertTrue(strategy.isBlacklist("http://y/"));
        assertFalse(strategy.isBlacklist("http://x/"));
        // Matching is exact and case-sensitive: an upper-case variant or an extra path does not
        // match.
        assertFalse(strategy.isBlacklist("HTTP://Y/"));
        assertFalse(strategy.isBlacklist("http://y/path"));
        assertTrue(strategy.isWhitelist("http://w/"));
        assertTrue(strategy.isWhitelist("http://v/"));
        // The two lists are separate, so a blacklisted URL is not whitelisted.
        assertFalse(strategy.isWhitelist("http://y/"));
    }

    @Test
    public void copyIsIndependentButSharesTheCallback() {
        // The array is kept here so it can be changed after copy, to show the copy holds its own
        // tracker array.
        String[] trackers = {"tracker.example"};
        PctStrategy strategy = new PctStrategy()
                .workPath("work")
                .trackerDomains(trackers)
                .engineParams(Collections.singletonMap("a", "1"))
                .pctEnableVersionMap(Collections.singletonMap("1.0", false))
                .blacklist("http://x/")
                .callback(new PctStrategy().getCallback());
        // Every change after this point is made on either the array or the copy, and the
        // assertions show none of them reaches the other side.
        PctStrategy copy = strategy.copy();
        trackers[0] = "changed.example";
        copy.getEngineParams().put("b", "2");
        copy.getPctEnableVersionMap().put("2.0", true);
        copy.blacklist("http://y/");
        copy.whitelist("http://w/");

        assertEquals("work", copy.getWorkPath());
        assertArrayEquals(new String[]{"tracker.example"}, copy.getTrackerDomains());
        // A field never set stays null in the copy.
        assertNull(copy.getSeederProxyDomains());
        assertEquals(Collections.singletonMap("a", "1"), strategy.getEngineParams());
        assertEquals(Collections.singletonMap("1.0", false), strategy.getPctEnableVersionMap());
        assertFalse(strategy.isBlacklist("http://y/"));
        assertFalse(strategy.isWhitelist("http://w/"));
        assertTrue(copy.isBlacklist("http://x/"));
        // The callback is the one thing shared: both strategies return the same object.
        assertSame(strategy.getCallback(), copy.getCallback());
    }
}
