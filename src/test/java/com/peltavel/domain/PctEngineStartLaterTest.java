/*
 * Starts the engine switched off, switches it on through updateStrategy, and expects a core that
 * cannot start in its work path to report initialised but never connected.
 */
package com.peltavel.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An engine created switched off, then switched on by updateStrategy, with a work path its core
 * cannot start in.
 */
@RunWith(RobolectricTestRunner.class)
public class PctEngineStartLaterTest {

    @Test
    public void turningTheEngineOnStartsItsCoreAndACoreThatCannotStartNeverConnects() {
        // With startEngine(false), init leaves hasInitialized false. connectWaitTime(1000) bounds
        // the later connect wait.
        PctStrategy strategy = new PctStrategy()
                .workPath("/nonexistent/work")
                .libPath(PctEngineTest.LIB)
                .connectWaitTime(1000)
                .startEngine(false);
        PctEngine.init(strategy);
        PctEngine engine = PctEngine.getInstance();
        assertFalse(engine.hasInitialized());
        assertFalse(engine.isConnected());

        // Passing updateStrategy a copy with startEngine(true) starts the core, and initialisation
        // is then reported even though the work path does not exist.
        engine.updateStrategy(strategy.copy().startEngine(true));
        assertTrue(engine.waitInitializedUntilNotified());
        long start = System.nanoTime();
        assertFalse(engine.waitConnectedUntilNotified());
        // At least 900 ms must pass, so the false result comes from the 1000 ms wait running out,
        // not from an early return.
        assertTrue(System.nanoTime() - start >= 900_000_000L);
        assertFalse(engine.isConnected());
    }
}
