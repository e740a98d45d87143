/*
 * Runs a subclass's runInThread work through AsyncTask on one fixed pool of ten threads shared by
 * every instance. Tasks started with executeParallel run in parallel up to that limit, and later
 * ones wait in the pool's queue.
 */
package com.melvaren.app.task;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParallelAsyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Static, so all instances share the same ten threads. The pool is created when the class
     * loads.
     */
    private static final ExecutorService mFixedThreadPool = Executors.newFixedThreadPool(10);

    @Override
    protected Boolean doInBackground(Void... params) {
        return runInThread();
    }

    public boolean runInThread() {
        // Subclasses override this with the background work. The base version does nothing and
        // reports false.
        return false;
    }

    public final ParallelAsyncTask executeParallel() {
        // executeOnExecutor returns this same task, which is why the cast holds.
        return (ParallelAsyncTask) super.executeOnExecutor(mFixedThreadPool);
    }
}
