/*
 * Collects network request metrics in fixed time windows and hands each finished window to a
 * reporter. The static methods update the single shared instance held in current, under the class
 * lock, and silently do nothing until start has installed one. start schedules a repeating task on
 * the given Handler that swaps current for a fresh instance and passes the old one to the
 * reporter, so each reported object covers one posting interval.
 */
package com.peltavel.domain.metric;

import android.os.Handler;

import java.util.Map;

public class PctStatistics {

    /**
     * Set when the instance is built, so each window's object records the time its window began.
     */
    private long localStartTime = System.currentTimeMillis();

    private long intercept = 0;

    private long directHttp = 0;
    private long directPct = 0;

    private long pctCallTimeout = 0;
    private long pctReadTimeout = 0;
    /**
     * No initializer, so it starts at zero like the other counters.
     */
    private long pctError;

    private long pctRespTimes = 0;
    private long pctResp100ms = 0;
    private long pctResp300ms = 0;
    private long pctResp500ms = 0;
    private long pctResp700ms = 0;
    private long pctResp900ms = 0;
    private long pctResp1s = 0;
    private long pctResp1500ms = 0;
    private long pctResp2s = 0;
    private long pctResp2500ms = 0;
    private long pctResp3s = 0;
    private long pctResp3500ms = 0;
    private long pctResp4s = 0;
    private long pctResp4500ms = 0;
    private long pctResp5s = 0;
    private long pctResp5500ms = 0;
    private long pctResp6s = 0;
    private long pctResp7s = 0;
    private long pctResp8s = 0;
    private long pctResp9s = 0;
    private long pctResp10s = 0;
    private long pctRespLs = 0;

    /**
     * Zero means that no response has been recorded yet; pctResp relies on this to take the first
     * value as the minimum.
     */
    private long pctMinRespTime = 0;
    private long pctMaxRespTime = 0;

    /**
     * Stays null until start runs, so counting calls made before then are dropped rather than
     * queued.
     */
    private static PctStatistics current;

    public static synchronized void intercept() {
        if (current == null) {
            return;
        }

        current.intercept++;
    }

    public static synchronized void directHttp() {
        if (current == null) {
            return;
        }

        current.directHttp++;
    }

    public static synchronized void directPct() {
        if (current == null) {
            return;
        }

        current.directPct++;
    }

    public static synchronized void pctCallTimeout() {
        if (current == null) {
            return;
        }

        current.pctCallTimeout++;
    }

    public static synchronized void pctReadTimeout() {
        if (current == null) {
            return;
        }

        current.pctReadTimeout++;
    }

    public static synchronized void pctError() {
        if (current == null) {
            return;
        }

        current.pctError++;
    }

    public static synchronized void pctResp(long respTime) {
        if (current == null) {
            return;
        }

        current.pctRespTimes++;
        // For example, a first response of 250 sets the minimum to 250, and a later response of
        // 180 lowers it to 180.
        current.pctMinRespTime = current.pctMinRespTime == 0 ? respTime : Math.min(current.pctMinRespTime, respTime);
        current.pctMaxRespTime = Math.max(current.pctMaxRespTime, respTime);
        // Each bucket's upper bound is inclusive: 100 counts in pctResp100ms and 101 counts in
        // pctResp300ms. The steps are 200 ms up to 900 ms, 500 ms from 1 s to 6 s, then 1 s up to
        // 10 s, and anything above 10000 goes to pctRespLs.
        if (respTime <= 100L) {
            current.pctResp100ms++;
        } else if (respTime <= 300L) {
            current.pctResp300ms++;
        } else if (respTime <= 500L) {
            current.pctResp500ms++;
        } else if (respTime <= 700L) {
            current.pctResp700ms++;
        } else if (respTime <= 900L) {
            current.pctResp900ms++;
        } else if (respTime <= 1000L) {
            current.pctResp1s++;
        } else if (respTime <= 1500L) {
            current.pctResp1500ms++;
        } else if (respTime <= 2000L) {
            current.pctResp2s++;
        } else if (respTime <= 2500L) {
            current.pctResp2500ms++;
        } else if (respTime <= 3000L) {
            current.pctResp3s++;
        } else if (respTime <= 3500L) {
            current.pctResp3500ms++;
        } else if (respTime <= 4000L) {
            current.pctResp4s++;
        } else if (respTime <= 4500L) {
            current.pctResp4500ms++;
        } else if (respTime <= 5000L) {
            current.pctResp5s++;
        } else if (respTime <= 5500L) {
            current.pctResp5500ms++;
        } else if (respTime <= 6000L) {
            current.pctResp6s++;
        } else if (respTime <= 7000L) {
            current.pctResp7s++;
        } else if (respTime <= 8000L) {
            current.pctResp8s++;
        } else if (respTime <= 9000L) {
            current.pctResp9s++;
        } else if (respTime <= 10000L) {
            current.pctResp10s++;
        } else {
            current.pctRespLs++;
        }
    }

    public static abstract class MetricReporter implements Reporter {

        @Override
        public void report(PctStatistics item) {

        }

        public abstract void doMetricReport(Map<String, Object> metric);

    }

    /**
     * Receives each completed window's instance, on the Handler's thread.
     */
    public interface Reporter {
        void report(PctStatistics pctStatistics);
    }

    /**
     * Once set it is never cleared, so later start calls return early and the first call's
     * interval, reporter and handler stay in force.
     */
    private static volatile boolean isStart = false;

    public static synchronized void start(final long postInterval, final Reporter reporter, final Handler handler) {
        if (isStart) {
            return;
        }
        isStart = true;
        current = new PctStatistics();
        Runnable reportAction = new Runnable() {
            @Override
            public void run() {
                // The finished window is taken before the fresh instance is installed, so counts
                // recorded after the swap go to the next window.
                PctStatistics toBeReported = current;
                current = new PctStatistics();
                reporter.report(toBeReported);
                // Reposting itself makes reports repeat every postInterval for as long as the
                // Handler runs it.
                handler.postDelayed(this, postInterval);
            }
        };

        // The first report comes after one full interval, not right away.
        handler.postDelayed(reportAction, postInterval);
    }

}
