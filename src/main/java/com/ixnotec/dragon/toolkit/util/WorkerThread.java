package com.ixnotec.dragon.toolkit.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own {@link android.os.Looper}, on which work is posted through
 * {@link #getHandler()}. Code running there may create Handlers of its own, which bind to that
 * looper. The handler exists once {@link #start()} has returned.
 */
public class WorkerThread {
    private final HandlerThread thread;
    private Handler handler;

    public WorkerThread() {
        thread = new HandlerThread("ToolkitWorker");
        // A worker never keeps the process alive on its own.
        thread.setDaemon(true);
    }

    /**
     * Starts the thread and waits until its looper is ready.
     */
    public void start() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Ends the thread once the messages already due have run; delayed messages are dropped.
     */
    public void stop() {
        thread.quitSafely();
    }

    /**
     * @return The handler of the thread's looper, or null before {@link #start()}.
     */
    public Handler getHandler() {
        return handler;
    }
}
