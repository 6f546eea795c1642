/*
 * A Runnable that logs the work spec's id at debug level and then passes the spec to schedule on
 * processor.a.
 */
package work;

import work.b_2;

import androidx.work.Logger;
import androidx.work.impl.model.WorkSpec;

public class WorkEnqueueRunnable
        implements Runnable {
    public final WorkSpec workSpec;

    public final b_2 processor;

    public WorkEnqueueRunnable(b_2 processor, WorkSpec workSpec) {
        this.processor = processor;
        this.workSpec = workSpec;
    }

    @Override
    public void run() {
        Logger.get().debug(b_2.d, String.format("Scheduling work %s", workSpec.id));
        processor.a.schedule(workSpec);
    }
}
