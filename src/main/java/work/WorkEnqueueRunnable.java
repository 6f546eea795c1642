package work;

import work.b_2;

import h1.p_2;

import y0.h_2;

/**
 * Logs the work id, then passes workSpec to processor.a on whatever thread runs this.
 */
public class WorkEnqueueRunnable
        implements Runnable {
    public final p_2 workSpec;

    public final b_2 processor;

    public WorkEnqueueRunnable(b_2 processor, p_2 workSpec) {
        this.processor = processor;
        this.workSpec = workSpec;
    }

    @Override
    public void run() {
        h_2.c().a(b_2.d, String.format("Scheduling work %s", workSpec.a));
        processor.a.d(workSpec);
    }
}
