/*
 * Runs typed tasks on a shared background HandlerThread and delivers their results back on the
 * main thread. A caller gets the shared Runner, and a Task posts itself through Runner.postAsync.
 * The TaskHandler on the worker thread hands the message to Task.handleMessage, which runs execute
 * there. It then sends the result to the Runner on the main looper, where handleMessage calls
 * onResult. AutoQuit and the activity-lifecycle callback both tear the worker thread down, and the
 * next async request lazily recreates it.
 */
package com.motorola.assist.location;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.motorola.contextaware.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AsyncRunner {
  private static final String TAG = "AsyncRunner";
  
  /**
   * Shared Runner guarded by sLock; set to null when a top-level activity stops so that
   * getRunnerInstance builds a fresh one.
   */
  static Runner sRunner = null;
  static Object sLock = new Object();
  /**
   * Lifecycle callback that quits sRunner; kept static so it is created once and can be cleared
   * when a top-level activity is destroyed.
   */
  static Application.ActivityLifecycleCallbacks sRunnerController = null; 
  
  // Only init with an Application Context!  Pass in a "app" or "appContext" type context.  DO NOT pass in any other context
  // because if you do you are leaking it!
  public static void initRunnerControl(Application app) {
    // Each call registers sRunnerController with the given app, reusing the existing callback
    // object when one is already set.
    synchronized(sLock) {
      if (sRunnerController == null) {
        sRunnerController = new Application.ActivityLifecycleCallbacks() {
          @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
          @Override public void onActivityStarted(Activity activity) {}
          @Override public void onActivityResumed(Activity activity) {}
          @Override public void onActivityPaused(Activity activity) {}
          @Override public void onActivityStopped(Activity activity) {
            // only quit the runner thread when the stopped activity has no parent activity
            if(activity.getParent() == null) {
              synchronized(sLock) {
                if (sRunner != null) {
                  sRunner.quit();
                  sRunner = null;
                }
              }
            }
          }
          @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
          // Destroying a top-level activity unregisters this callback and clears the field, so a
          // later initRunnerControl builds and registers a new one.
          @Override public void onActivityDestroyed(Activity activity) {
            if(activity.getParent() == null) {
              activity.getApplication().unregisterActivityLifecycleCallbacks(this);
              sRunnerController = null;
            }
          }
        };
      }
      app.registerActivityLifecycleCallbacks(sRunnerController);
    }
  }

  /**
   * Lazily creates the Runner under sLock; after onActivityStopped clears it, the next call
   * returns a new Runner with no worker thread yet.
   */
  public static Runner getRunnerInstance() {
    synchronized(sLock) {
      if (sRunner == null)  {
        sRunner = new Runner();
      }
      return sRunner;
    }
  }
  
  /**
   * Worker thread whose TaskHandler is created on the first post; before that, mAsyncHandler is
   * null.
   */
  static class TaskThread extends HandlerThread {
    
    TaskHandler mAsyncHandler = null;

    public TaskThread(String name) {
      super(name);
    }
    
    /**
     * Tags the message with this thread's id as its what, which is the value quit uses to remove
     * pending messages.
     */
    public Message obtainMessage(Runnable task, Object request) {
      Message msgRunner = Message.obtain(mAsyncHandler, task);
      msgRunner.what = getThreadId();
      msgRunner.obj = request;
      return msgRunner;
    }
    
    public void post(Message msg) {
      if (!isAlive()) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, getName(), ": post starting thread");
        // HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
        // handler is bound to a live looper.
        start();
        mAsyncHandler = new TaskHandler(super.getLooper());
      }
      mAsyncHandler.sendMessage(msg);
    }

    @Override
    public boolean quit() {
      boolean terminated = true;
      // HandlerThread.quit returns false when no looper exists yet, so a thread that was never
      // posted to reports false here.
      if (super.quit()) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, getName(), ": quit removing all messages");
        if (mAsyncHandler != null) {
          mAsyncHandler.removeMessages(getThreadId());
          mAsyncHandler = null;
        }
      } else {
        if (Logger.DEVELOPMENT) Logger.d(TAG, getName(), ": quit called when thread isn't running which is fine");
        terminated = false;
      }
      return terminated;
    }
  }
  
  // simple handler that assumes each task will manage there own result dispatch
  // so handleMessage gets called directly instead of requiring a onResult call.
  public static class TaskHandler extends Handler {

    public TaskHandler(Looper looper) {
      super(looper);
    }
    
    /**
     * Handler would normally just call the callback's run(); instead a Task receives the whole
     * Message, so it can read obj and tell which thread it is on.
     */
    @Override
    public void dispatchMessage(Message msg) {
      Runnable task = msg.getCallback();
      if (task != null && task instanceof Task) {
        ((Task)task).handleMessage(msg);
      } else {
        super.dispatchMessage(msg);
      }
    }
   }
  
  /**
   * Handler on the main looper that owns one lazily started worker thread plus its AutoQuit timer;
   * result messages carry the RUNNER id so quit can purge them.
   */
  public static class Runner extends TaskHandler {

    static long sMainThreadId = Looper.getMainLooper().getThread().getId();

    private TaskThread mThread = null;
    private AutoQuit mAutoQuit = null;
    private String mName;
    
    enum MessageType {
      NONE(0),
      SYSTEM(1),
      RUNNER(101241);
      
      final int msgId;
      
      MessageType(int msgId) {
        this.msgId = msgId;
      }
    }
    
    static final int getMessageId() {
      return MessageType.RUNNER.msgId;
    }
    
    public static boolean isOnMainThread() {
      return sMainThreadId == Thread.currentThread().getId();
    }
    
    Runner(String name) {
      super(Looper.getMainLooper());
      mName = name;
    }
    
    Runner() {
      this("AsyncTask.Runner");
    }
    
    /**
     * The first call creates the thread and starts the idle timer; each later call only snoozes
     * the timer, so every async request postpones auto-quit.
     */
    TaskThread asyncThread() {
      if (mThread == null) {
        mThread = new TaskThread(mName);
        mAutoQuit = new AutoQuit(this);
        mAutoQuit.start();
      } else {
        mAutoQuit.snooze();
      }
      return mThread;
    }
    
    public Message obtainAsyncMessage(Runnable task, Object request) {
      return asyncThread().obtainMessage(task, request);
    }
    
    /**
     * Builds a main-thread message targeted at this Runner, used to carry a task's result back
     * from the worker.
     */
    public Message obtainMessage(Runnable task, Object request) {
      Message msgRunner = Message.obtain(this, task);
      msgRunner.what = MessageType.RUNNER.msgId;
      msgRunner.obj = request;
      return msgRunner;
    }
    
    public boolean postAsync(Message msg) {
      asyncThread().post(msg);
      return true;
    }

    /**
     * Stops the worker, cancels the pending AutoQuit check and drops undelivered results; a later
     * postAsync creates a new thread via asyncThread.
     */
    public void quit() {
      if (mThread != null) {
        // kill the handler thread
        mThread.quit();
        mThread = null;
      }
      if (mAutoQuit != null) {
        removeCallbacks(mAutoQuit);
        mAutoQuit = null;
      }
      
      if (Logger.DEVELOPMENT) Logger.d(TAG, "quit: removing all messages left on the main looper queue");
      removeMessages(MessageType.RUNNER.msgId);
    }    
  }
   
  // Quits the thread of a Runner once no async work has been requested for a while;
  // the thread is recreated automatically on the next postAsync().
  static class AutoQuit implements Runnable {
    /**
     * Checks run every 60 s and quit once more than 60 s have passed since the last start or
     * snooze.
     */
    private final long AUTO_QUIT_MAX_DURATION = 60 * 1000;
    private final long AUTO_QUIT_CHECK_INTERVAL = 60 * 1000;
    
    Runner mRunner;
    long mLastUpdateTime;

    public AutoQuit(Runner runner) {
      mRunner = runner;
    }
    
    public void start() {
      mLastUpdateTime = System.currentTimeMillis();
      mRunner.postDelayed(this, AUTO_QUIT_CHECK_INTERVAL);
    }

    public void snooze() {
      mLastUpdateTime = System.currentTimeMillis();
    }
    
    /**
     * Example: started at t=0, snoozed at 30 s; the check at 60 s sees 30 s elapsed and reposts,
     * and the check at 120 s sees 90 s > 60 s and quits.
     */
    boolean isQuitTime() {
      return mLastUpdateTime > 0 && System.currentTimeMillis() - mLastUpdateTime > AUTO_QUIT_MAX_DURATION;
    }

    /**
     * Runs on the main looper via the Runner's postDelayed; reposting keeps the check alive until
     * the quit condition holds.
     */
    @Override
    public void run() {
      if (isQuitTime()) {
        mRunner.quit();
      } else {
        mRunner.postDelayed(this, AUTO_QUIT_CHECK_INTERVAL);
      }
    }
  }
  
  public interface ResultHandler<A2> {
    void onResult(A2 result);
  }
  
  public interface Executor<A1, A2> {
    A2 execute(A1 request);
  }
  
  /**
   * A unit of work whose execute runs on the worker thread and whose onResult runs on the main
   * thread; runner and request set to null mean cancelled.
   */
  public abstract static class Task<A1, A2> implements Runnable, Executor<A1, A2>, ResultHandler<A2> {
    Runner runner;
    A1 request;
    final String name;
    
    public Task() {
      this("AsyncRunner.Task", null, null);
    }
    
    public Task(String name, Runner runner, A1 request) {
      this.name = name;
      this.runner = runner;
      this.request = request;
    }
    
    /**
     * Replaces the current request, so messages still queued for an older request object fail the
     * identity check in handleMessage and are dropped.
     */
    protected boolean start(Runner runner, A1 request) {
      this.runner = runner;
      this.request = request;
      return runner.postAsync(runner.obtainAsyncMessage(this, this.request));
    }
    
    /**
     * Clearing runner makes any queued worker message bail out in handleMessage, and
     * removeCallbacks drops result messages already posted to the main looper.
     */
    public boolean cancel() {
      Handler _runner = runner;
      runner = null;
      request = null;
      if (_runner != null) {
        _runner.removeCallbacks(this);
      }
      return true;
    }
    
    public void dispose() {
      cancel();
    }
    
    /**
     * Reference equality, not equals(): an equal but distinct request object counts as a different
     * request.
     */
    public boolean isSameRequest(Object object) {
      return this.request == object;
    }

    public void handleMessage(Message msg) {
      Handler _handler = runner;
      if (_handler == null) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "handleMessage: Ignoring msg with null runner. request:", request, " message:", msg);
        return;
      }
      // The runner's looper is the main looper, so a different current thread means this is the
      // worker-side message.
      if (_handler.getLooper().getThread() != Thread.currentThread()) { // in async
        if (!isSameRequest(msg.obj)) {
          if (Logger.DEVELOPMENT) Logger.d(TAG, name, ":handleMessage Async: CANCELLED msg with mismatching request. Current Request:",
              request, " CANCELLED message:", msg);
          return;
        }
        Runner _runner = runner;
        // runner is re-read because cancel() on another thread may have cleared it after the first
        // check.
        if(_runner == null) {
          if (Logger.DEVELOPMENT) Logger.d(TAG, name, ":handleMessage Async:CANCELLED msg with null runner : ", request, msg);
          return;
        }
        if (Logger.DEVELOPMENT) Logger.d(TAG, name, ":handleMessage Async: processing async request: ", msg);
        @SuppressWarnings("unchecked")
        A1 tRequest = (A1)msg.obj;
        // The result message reuses this Task as callback, so TaskHandler routes it back into
        // handleMessage on the main thread.
        Message result = _runner.obtainMessage(this, null);
        result.obj = execute(tRequest);
        _runner.sendMessage(result);
      } else { // in main thread
        A2 result = null;
        try {
          result = msg.obj != null ? (A2)msg.obj : null;
        } catch(ClassCastException ex) {
          Logger.w(TAG, name, ":handleMessage Sync: Unexpected class cast exception of result:", msg, " ex:", ex);
          return;
        }
        if (Logger.DEVELOPMENT) Logger.d(TAG, name, ":handleMessage Sync posting reply: ", msg.obj, " request:", request);
        onResult(result);
      }
    }

    /**
     * Runs execute and onResult back to back on whatever thread calls run, with no thread hop.
     */
    @Override
    public void run() {
      onResult(execute(request));
    }
  }
  
  /**
   * Task that forwards its result to one replaceable ResultHandler; a null listener means the
   * result is only logged.
   */
  public abstract static class HandlerTask<A1, A2> extends Task<A1, A2> {
    ResultHandler<A2> listener;

    public HandlerTask(String name, Runner runner, A1 request, ResultHandler<A2> listener) {
      super(name, runner, request);
      this.listener = listener;
    }
    
    public boolean requestResult(ResultHandler<A2> listener) {
      return requestResult(runner, request, listener);
    }
    
    public boolean requestResult(A1 request) {
      return requestResult(runner, request, listener);
    }
    
    /**
     * Stores the listener before posting, so the result is delivered to whichever listener was set
     * by the latest request.
     */
    protected boolean requestResult(Runner runner, A1 request, ResultHandler<A2> listener) {
      this.listener = listener;
      return super.start(runner, request);
    }

    @Override
    public void onResult(A2 result) {
      if (listener != null) {
        listener.onResult(result);
      } else {
        if (Logger.DEVELOPMENT) Logger.d(TAG, name, ":onResult: found NULL listener(cancelled?) request:", request);
      }
    }
  }

  public interface ResultDispatcher<U> extends ResultHandler<U>  {
    boolean hasResult();
    boolean requestResult(ResultHandler<U> listener);
    boolean cancelRequest(ResultHandler<U> listener);
    void invalidate(); 
    void dispose();
  } 

  // This class lets you do 2 different things.   It lets you quickly create a single dispatcher that can deliver to
  // multiple listeners and you can manage the life cycle of your listners in here.
  public static class MultiDispatcher<U> implements ResultDispatcher<U>, Runnable {
    /**
     * A null result counts as no result, so hasResult is false and a later request restarts the
     * work.
     */
    protected U mResult = null; 
    protected List<ResultHandler<U>> mListeners = new ArrayList<ResultHandler<U>>();

    public U getResult() { return mResult; }

    public boolean hasResult() { return mResult != null; }
    public boolean hasRequests() { return !mListeners.isEmpty(); }
    
    public void invalidate() { mResult = null; }
    
    public void dispose() {
      mResult = null;
      mListeners.clear();
    }
    
    /**
     * Duplicate registrations are ignored; with a cached result, every waiting listener, including
     * this one, is served immediately.
     */
    public boolean requestResult(ResultHandler<U> listener) {
      if (!mListeners.contains(listener)) {
        mListeners.add(listener);
      }
      if (hasResult()) {
        onResult(mResult);
        return true;
      }
      return false;
    }

    public boolean cancelRequest(ResultHandler<U> listener) {
      return mListeners.remove(listener);
    }

    /**
     * Each listener is removed before it is called, so listeners are one-shot and must request
     * again for the next result.
     */
    public void onResult(U result) {
      mResult = result;
      while (!mListeners.isEmpty()) {
        mListeners.remove(0).onResult(result);
      }
    }

    @Override
    public void run() {
      onResult(mResult);
    }
  }
  
  /**
   * A class that stores the result for other requests, so this request only executes one --
   */
  public abstract static class ResultTask<T, U> extends HandlerTask<T, U> implements ResultDispatcher<U> {
    /**
     * The same MultiDispatcher object that HandlerTask holds as listener, so every execute result
     * is cached here and fanned out to all waiting callers.
     */
    MultiDispatcher<U> mHandler = null;
    
    public ResultTask(String name, Runner runner, T request) {
      super(name, runner, request, new MultiDispatcher<U>());
      mHandler = (MultiDispatcher<U>)listener;
    }

    public boolean hasResult() { return mHandler.hasResult(); }
    
    /**
     * A cached result is served without running the task; otherwise the listener waits in the
     * dispatcher and the task is posted again for the current request.
     */
    public boolean requestResult(ResultHandler<U> listener) {
      boolean requested = true;
      if (mHandler.requestResult(listener)) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, name, ":ResultTask: requestResult posted previous result for request:", request);
      } else {
        if (Logger.DEVELOPMENT) Logger.d(TAG, name, ":ResultTask: requestResult starting new result. request:", request);
        requested = super.requestResult(request);
      }
      return requested;
    }
    
    public boolean cancelRequest(ResultHandler<U> listener) {
      return mHandler.cancelRequest(listener);
    }

    public void invalidate() { mHandler.invalidate(); }
    
    /**
     * Cancels pending work first, then drops the cached result and all waiting listeners.
     */
    public void dispose() {
      super.dispose();
      mHandler.dispose();
    }
  }
}
