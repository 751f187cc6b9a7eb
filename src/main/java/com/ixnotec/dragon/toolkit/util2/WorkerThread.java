package com.ixnotec.dragon.toolkit.util2;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own looper; work posted to its handler runs on it.
 */
public class WorkerThread {

    private final HandlerThread thread;
    private Handler handler;

    public WorkerThread(String name) {
        this.thread = new HandlerThread(name);
    }

    /**
     * Starts the thread; getHandler may be called once this returns.
     */
    public void start() {
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Ends the thread once the work already posted has run.
     */
    public void stop() {
        this.thread.quitSafely();
    }
}
