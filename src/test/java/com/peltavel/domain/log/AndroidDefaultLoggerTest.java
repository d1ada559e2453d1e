/*
 * Checks that AndroidDefaultLogger writes every entry under the tag "torOs", with the caller's tag
 * prefixed to the message, keeps the throwable, and drops Log.ASSERT entries. Also checks that a
 * strategy's logLevel is written into PctLogger's static sLogLevel both by init and by
 * updateStrategy.
 */
package com.peltavel.domain.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.peltavel.domain.PctEngine;
import com.peltavel.domain.PctStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidDefaultLoggerTest {

    @Test
    public void logWritesTagAndMessageUnderItsOneTag() {
        AndroidDefaultLogger logger = new AndroidDefaultLogger();
        IOException error = new IOException("refused");
        logger.log(Log.INFO, "net", "ok 100%", null);
        logger.log(Log.ERROR, "net", "failed", error);
        // The ASSERT-level entry is not recorded, so only two entries appear.
        logger.log(Log.ASSERT, "net", "dropped", null);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("torOs");
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("net: ok 100%", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("net: failed", logs.get(1).msg);
        assertSame(error, logs.get(1).throwable);
        // The caller's tag appears only inside the message text, never as a log tag.
        assertTrue(ShadowLog.getLogsForTag("net").isEmpty());
    }

    @Test
    public void strategyLogLevelGoesToPctLogger() throws Exception {
        // sLogLevel is private, so it is read through reflection.
        Field level = PctLogger.class.getDeclaredField("sLogLevel");
        level.setAccessible(true);
        // startEngine(false) and a relative work path are enough here, because only the level is
        // checked and no running core is needed.
        PctStrategy strategy = new PctStrategy().workPath("work").startEngine(false).logLevel(Log.DEBUG);
        PctEngine.init(strategy);
        assertEquals(Log.DEBUG, level.getInt(null));
        PctEngine.getInstance().updateStrategy(strategy.copy().logLevel(Log.WARN));
        assertEquals(Log.WARN, level.getInt(null));
    }
}
