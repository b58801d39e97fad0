/*
 * Hands out one shared set of executors: database work on a single thread, network calls on three
 * threads, UI callbacks on the main thread.
 */
package com.bridenor.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Process-wide executors: one thread for database work, a small pool for network calls and the
 * main thread for UI updates.
 */
public class AppExecutors {

    private static AppExecutors instance;

    /**
     * One thread runs disk tasks in submission order, so database work never overlaps.
     */
    private final Executor diskIO = Executors.newSingleThreadExecutor();
    private final Executor networkIO = Executors.newFixedThreadPool(3);
    private final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Posting means the command runs later, even when execute is called on the main
            // thread.
            handler.post(command);
        }
    };

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
