/*
 * Static logging helpers that send messages through FS logging calls, tagging them with the
 * caller's class name. Debug output also carries a category tag from LOG_TYPE. Every d overload
 * ends in logAll, which splits long messages into several log_d calls. printTime logs millisecond
 * timestamps under a profiling tag and, on an end call, the time elapsed since a given start.
 */
package net.nordedex;

import com.fullstory.FS;

import java.util.Calendar;

public class DLog {
    public static final boolean DEBUG = true;

    public enum LOG_TYPE {
        /**
         * Each constant's string is passed as the tag argument of log_d, so it selects the log
         * category.
         */
        GENERAL("pop_generic"), API("pop_api"), CHANGE_OF_DETAILS("chage_of_detail"), SYS_TIME("sys_time");

        String logcatId;

        LOG_TYPE(String logcatId) {
            this.logcatId = logcatId;
        }

        public String getLogcatId() {
            return logcatId;
        }
    }

    // Long messages are split into chunks of 4000 characters.
    public static void logAll(Class<?> clas, String msg, LOG_TYPE logType) {
        if (msg.length() > 4000) {
            int chunkCount = (msg.length() - 1) / 4000;     // integer division
            // The loop uses <= so the remainder after the last full chunk is still logged. For
            // example, 9000 characters gives chunkCount 2 and chunks 0-4000, 4000-8000 and
            // 8000-9000, and 8000 characters give chunkCount 1, with no empty chunk.
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                // Only the final chunk reaches this branch; it takes the rest of the string, which
                // may be shorter than 4000.
                if (max >= msg.length()) {

                    FS.log_d(logType.getLogcatId(), clas.getName()
                            + "|" + msg.substring(4000 * i));

                } else {

                    FS.log_d(logType.getLogcatId(), clas.getName()
                            + "|" + msg.substring(4000 * i, max));

                }
            }
        } else {

            FS.log_d(logType.getLogcatId(), clas.getName()
                    + "|" + msg);
        }
    }

    /**
     * The tag is the runtime class of obj, so a subclass instance logs under the subclass name.
     */
    public static void e(Object obj, String msg, Exception e) {
        FS.log_e(obj.getClass().getName(), msg, e);
    }

    public static void w(Object obj, String msg) {
        FS.log_w(obj.getClass().getName(), msg);
    }

    public static void d(Object obj, String msg) {
        d(obj.getClass(), msg, LOG_TYPE.GENERAL);
    }

    public static void d(String msg) {
        // No caller object is given here, so messages are tagged with DLog's own class name.
        d(DLog.class, msg, LOG_TYPE.GENERAL);
    }

    public static void d(Object obj, String msg, LOG_TYPE logType) {
        d(obj.getClass(), msg, logType);
    }

    public static void d(Class<?> clas, String msg, LOG_TYPE logType) {
        logAll(clas, msg, logType);
    }

    public static long printTime(String message, boolean start) {
        // A start_time of 0 only makes sense for start calls; an end call would report the whole
        // epoch time as elapsed.
        return printTime(message, start, 0);
    }

    public static long printTime(String message, boolean start, long start_time) {
        Calendar calendar = Calendar.getInstance();
        long current_time = calendar.getTimeInMillis();
        FS.log_d("pop_profiling", (message != null ? message : "") +
                (start ? " Start time-" : "End time-") + current_time);
        // Elapsed time is meaningful only when start_time is the value returned by the matching
        // start call.
        if (!start) {
            FS.log_d("pop_profiling", (message == null ? "" : message) + "Time consumed - " + (current_time - start_time));
        }
        return current_time;
    }
}
