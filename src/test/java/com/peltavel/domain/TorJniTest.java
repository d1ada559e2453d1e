/*
 * Initialises TorJni with a library path that does not exist and then checks that a usable
 * instance is still loaded, reporting "default" as its directory, and that Rdns lookups through it
 * work.
 */
package com.peltavel.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.network.rdns.Rdns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The engine library loaded by its default name, from java.library.path, after its path fails.
 */
@RunWith(RobolectricTestRunner.class)
public class TorJniTest {

    static TorJni loadedByDefaultName() {
        // Both tests go through this, so each starts from the same failed path and the same
        // fallback flag.
        TorJni.initialize(new File("target/missing/libtorEngine.so").getAbsolutePath(), null, true);
        return TorJni.getTor();
    }

    @Test
    public void getHostByNameFillsTheCallersBuffer() {
        loadedByDefaultName();
        Rdns rdns = new Rdns();
        byte[] result = new byte[64];
        int length = rdns.getHostByName("localhost", 1, null, result, result.length);
        assertEquals("127.0.0.1", new String(result, 0, length, StandardCharsets.US_ASCII));
        assertEquals(-2, rdns.getHostByName("localhost", 1, null, new byte[4], 4));
        assertEquals(-1, rdns.getHostByName("", 1, null, result, result.length));
    }

    @Test
    public void loadsByDefaultNameWhenThePathFails() {
        TorJni tor = loadedByDefaultName();
        assertEquals("default", tor.getLibraryDirectory());
        tor.sendLog("tor, test: a line for stderr");
        // No task has been started, so no request with id 1 exists.
        assertFalse(tor.hasRequest(1));
    }
}
