package com.sollarix.utils.async;

/**
 * Work handed to TaskScheduler: doInBackground runs on a worker thread, and exactly one of
 * onSuccess, onFail or onCancel is then delivered on the main thread.
 * <p>
 * A task counts as cancelled when its worker is interrupted: doInBackground throwing
 * InterruptedException gives onCancel, and a result returned while the worker's interrupt flag is
 * set still goes to onSuccess with isCanceled() true.
 */
public abstract class Task<T> {

    /**
     * Volatile, because it is set on the worker thread and read in callbacks on the main thread.
     */
    private volatile boolean canceled;

    public abstract T doInBackground() throws InterruptedException;

    public void onSuccess(T result) {
    }

    public void onFail(Throwable throwable) {
    }

    public void onCancel() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Package-private, so only TaskScheduler can mark a task cancelled.
     */
    void setCanceled() {
        canceled = true;
    }
}
