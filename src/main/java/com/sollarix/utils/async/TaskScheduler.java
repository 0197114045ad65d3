/*
 * Runs plain Runnables or Tasks on one static pool. For a Task, the worker calls doInBackground
 * and then posts a single callback, chosen by how that call ended, to a handler on the main
 * looper.
 */
package com.sollarix.utils.async;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a shared pool of daemon worker threads and delivers their results on the main
 * thread through SafeHandler, so a throwing callback is logged and does not stop the looper.
 */
public class TaskScheduler {

    /**
     * Counts the threads the factory creates, so names run TaskScheduler-1, TaskScheduler-2 and so
     * on.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * A cached pool reuses idle threads and creates new ones without limit. Daemon threads do not
     * keep the JVM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TaskScheduler-" + COUNT.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static <T> void execute(final Task<T> task) {
        // Bound to the main looper whatever thread calls execute, so every callback runs on the
        // main thread.
        final SafeHandler handler = new SafeHandler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = task.doInBackground();
                    // Thread.interrupted also clears the flag, so the pooled thread starts its
                    // next job uninterrupted. The result is still delivered, marked cancelled.
                    if (Thread.interrupted()) {
                        task.setCanceled();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onSuccess(result);
                        }
                    });
                } catch (InterruptedException e) {
                    task.setCanceled();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onCancel();
                        }
                    });
                } catch (final Throwable t) {
                    // Anything else thrown, RuntimeException or Error, goes to onFail.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onFail(t);
                        }
                    });
                }
            }
        });
    }
}
