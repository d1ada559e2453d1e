/*
 * Checks that PctStatistics sends one report per interval through the given Handler. Each report
 * holds only the counts of its own window, and each response time lands in exactly one bucket.
 * Time is moved with Robolectric's main-looper clock, so reports fire without real waiting.
 */
package com.peltavel.domain.metric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PctStatisticsTest {
    /**
     * One minute, and the same value is used for every idleFor step below.
     */
    private static final long INTERVAL = 60_000;

    /**
     * Reads a private long counter field by name through reflection.
     */
    private static long count(PctStatistics statistics, String name) throws Exception {
        Field field = PctStatistics.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getLong(statistics);
    }

    @Test
    public void eachIntervalReportsThatWindowsCountsWithEachBoundInItsBucket() throws Exception {
        List<PctStatistics> reports = new ArrayList<>();
        // Counted before start, and the first report shows directHttp as 0, so counts made before
        // start are not carried into a window.
        PctStatistics.directHttp();
        PctStatistics.start(INTERVAL, reports::add, new Handler(Looper.getMainLooper()));
        PctStatistics.intercept();
        PctStatistics.directPct();
        PctStatistics.pctCallTimeout();
        PctStatistics.pctReadTimeout();
        PctStatistics.pctError();
        // No report at 59,999 ms. One more millisecond produces the first, so reports fire exactly
        // at the interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(INTERVAL - 1));
        assertEquals(0, reports.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, reports.size());
        // Each report is its own PctStatistics object. The second report shows intercept back at
        // 0, so counters restart after every report.
        PctStatistics first = reports.get(0);
        for (String name : new String[]{"intercept", "directPct", "pctCallTimeout", "pctReadTimeout", "pctError"}) {
            assertEquals(name, 1, count(first, name));
        }
        assertEquals(0, count(first, "directHttp"));

        Map<Long, String> buckets = new LinkedHashMap<>();
        // Each bound is inclusive: 100 falls in pctResp100ms, 1000 in pctResp1s, and 10001, one
        // past the last bound, in pctRespLs.
        long[] bounds = {100, 300, 500, 700, 900, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500,
                6000, 7000, 8000, 9000, 10000};
        String[] names = {"100ms", "300ms", "500ms", "700ms", "900ms", "1s", "1500ms", "2s", "2500ms", "3s",
                "3500ms", "4s", "4500ms", "5s", "5500ms", "6s", "7s", "8s", "9s", "10s"};
        for (int i = 0; i < bounds.length; i++) {
            buckets.put(bounds[i], "pctResp" + names[i]);
        }
        buckets.put(10001L, "pctRespLs");
        for (long respTime : buckets.keySet()) {
            PctStatistics.pctResp(respTime);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(INTERVAL));
        assertEquals(2, reports.size());
        PctStatistics second = reports.get(1);
        for (String name : buckets.values()) {
            assertEquals(name, 1, count(second, name));
        }
        // pctRespTimes counts all 21 calls. Min and max are the smallest and largest times
        // recorded, 100 and 10001.
        assertEquals(buckets.size(), count(second, "pctRespTimes"));
        assertEquals(100, count(second, "pctMinRespTime"));
        assertEquals(10001, count(second, "pctMaxRespTime"));
        assertEquals(0, count(second, "intercept"));
    }
}
