/*
 * Runs AbstractElvis over a NativeElvisImpl built from the file manager. Work goes through either
 * a caller-supplied Handler or one worker thread shared by all instances. obtainHandler starts
 * that thread lazily and counts users, and release stops it once the count reaches zero.
 */
package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.ArgChecker;

final class ThreadedElvis extends AbstractElvis
{
    private static WorkerThread workerThread;
    private static int instanceCount;
    private boolean released;
    private final boolean usesOwnThread;
    
    public ThreadedElvis(final FileManager fileManager) {
        this(fileManager, null);
    }
    
    public ThreadedElvis(final FileManager fileManager, final Handler handler) {
        super(new NativeElvisImpl(fileManager), handler);
        // The super call must come first, so NativeElvisImpl already holds fileManager before this
        // check runs.
        ArgChecker.checkArg("fileManager", fileManager);
        this.usesOwnThread = (handler == null);
    }
    
    @Override
    protected final Handler obtainHandler() {
        if (ThreadedElvis.workerThread == null) {
            ThreadedElvis.workerThread = new WorkerThread();
            ThreadedElvis.workerThread.start();
        }
        ++ThreadedElvis.instanceCount;
        return ThreadedElvis.workerThread.getHandler();
    }
    
    @Override
    public final void release() {
        // The released flag turns repeated calls into no-ops, so each instance decrements the
        // shared count at most once.
        if (!this.released) {
            this.released = true;
            super.release();
            // Instances given a caller Handler never decrement the count. When the last counted
            // instance goes, the thread is nulled so a later instance starts a new one.
            if (this.usesOwnThread && --ThreadedElvis.instanceCount == 0) {
                ThreadedElvis.workerThread.stop();
                ThreadedElvis.workerThread = null;
            }
        }
    }
}
