/*
 * Pairs a WorkManager scheduler, fixed at construction, with a static log tag built once through
 * Logger.tagWithPrefix.
 */
package work;

import androidx.work.Logger;
import androidx.work.impl.Scheduler;

/**
 * Holds the scheduler that delayed work is handed to (a) and the log tag (d) that
 * WorkEnqueueRunnable uses.
 */
public class b_2 {
    public static final String d = Logger.tagWithPrefix("DelayedWorkTracker");

    public final Scheduler a;

    public b_2(Scheduler a) {
        this.a = a;
    }
}
