/*
 * Checks that getInstance fails before init, and that a null strategy or an empty work path is
 * refused with IllegalArgumentException. After those refusals, neither an engine instance nor
 * TorJni.getTor exists.
 */
package com.peltavel.domain;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PctEngineRefusalTest {

    @Test
    public void badStrategiesAreRefusedBeforeAnyNativeSetup() {
        assertThrows(RuntimeException.class, PctEngine::getInstance);
        assertThrows(IllegalArgumentException.class, () -> PctEngine.init(null));
        assertThrows(IllegalArgumentException.class, () -> PctEngine.init(new PctStrategy().workPath("")));
        assertThrows(RuntimeException.class, PctEngine::getInstance);
        assertThrows(RuntimeException.class, TorJni::getTor);
    }
}
