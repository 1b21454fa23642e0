/*
 * A Vocon recognizer that can share one static worker thread across instances, tracked by a static
 * user count. Each handler request starts the worker if needed and adds one user. The first
 * release of an instance built without a custom handler removes one user.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.ArgChecker;

/**
 * Default implementation of the Vocon recognizer, using a {@link WorkerThread} shared among all instances
 * when no custom worker handler is given.
 */
final class DefaultVoconRecognizer extends VoconRecognizerBase {

    private static WorkerThread sharedWorker;
    private static int workerUsers;

    private final boolean usesSharedWorker;
    private boolean released;

    public DefaultVoconRecognizer(FileManager fileManager) {
        this(fileManager, null);
    }

    public DefaultVoconRecognizer(FileManager fileManager, Handler customWorkerHandler) {
        super(new NativeVoconImpl(fileManager), customWorkerHandler);
        ArgChecker.checkArg("fileManager", fileManager);
        this.usesSharedWorker = customWorkerHandler == null;
    }

    @Override
    protected final Handler getWorkerThreadHandler() {
        if (sharedWorker == null) {
            sharedWorker = new WorkerThread();
            sharedWorker.start();
        }
        // Every call adds a user, so the count follows the number of calls, not the number of
        // instances.
        workerUsers++;
        return sharedWorker.getHandler();
    }

    @Override
    public final void release() {
        // The released flag makes later calls do nothing, so one instance never lowers the count
        // twice.
        if (!released) {
            released = true;
            super.release();
            if (usesSharedWorker) {
                workerUsers--;
                // At zero the worker is stopped and dropped, and the next handler request starts a
                // new one.
                if (workerUsers == 0) {
                    sharedWorker.stop();
                    sharedWorker = null;
                }
            }
        }
    }

}
