package com.ixnotec.dragon.toolkit.util.internal;

/**
 * A worker thread that starts itself on first use and runs the jobs given to it one after the
 * other, in the order given.
 */
public final class WorkerThread extends com.ixnotec.dragon.toolkit.util.WorkerThread {
    private boolean started;

    public synchronized void execute(Runnable job) {
        if (!started) {
            started = true;
            start();
        }
        getHandler().post(job);
    }
}
