/*
 * Base for the managers: each instance gets its own fixed thread pool sized to the CPU core count,
 * for subclasses' background work, and a list of AsyncTasks that can be cancelled together.
 * Subclasses register tasks with addTask and drop them with clearTask.
 */
package com.kakao.selka.manager;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseManager {

    private final static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    protected final ExecutorService mThreadPool = Executors.newFixedThreadPool(NUMBER_OF_CORES);
    private final List<AsyncTask> mTaskQueue = new ArrayList<>();

    /**
     * Returns this object's hashCode boxed as an Integer.
     */
    protected final Object getTag() {
        return hashCode();
    }

    /**
     * cancel(true) also interrupts a running task. Tasks whose status has not yet become FINISHED,
     * including ones cancelled just now, stay in the list.
     */
    public void cancelAll() {
        for (AsyncTask task : mTaskQueue) {
            task.cancel(true);
        }
        clearFinishedTask();
    }

    protected void addTask(final AsyncTask task) {
        mTaskQueue.add(task);
    }

    protected void clearTask(final AsyncTask task) {
        mTaskQueue.remove(task);
    }

    protected void clearFinishedTask() {
        // Removal goes through the iterator so that the list is not modified behind the loop.
        final Iterator<AsyncTask> itr = mTaskQueue.iterator();
        while (itr.hasNext()) {
            final AsyncTask task = itr.next();
            if (task.getStatus() == AsyncTask.Status.FINISHED) {
                itr.remove();
            }
        }
    }

}
