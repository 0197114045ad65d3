/*
 * Checks that TaskScheduler runs work off the main thread and delivers a Task's outcome on the
 * main looper: success with the result, failure with the thrown message, or cancellation when the
 * work is interrupted. Probe records each callback, and run drives Robolectric's main looper until
 * one arrives.
 */
package com.sollarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    /** Records each callback with the thread it ran on, and whether the task counted as cancelled. */
    private static class Probe extends Task<String> {
        final List<String> calls = new ArrayList<>();
        volatile Thread worker;
        private final Exception error;

        Probe(Exception error) {
            this.error = error;
        }

        @Override
        public String doInBackground() throws InterruptedException {
            worker = Thread.currentThread();
            // The constructor must be given null, an InterruptedException or a RuntimeException;
            // any other checked exception would fail the cast on the next line.
            if (error instanceof InterruptedException) throw (InterruptedException) error;
            if (error != null) throw (RuntimeException) error;
            return "done";
        }

        @Override
        public void onSuccess(String result) {
            calls.add("success:" + result + ":" + main());
        }

        @Override
        public void onFail(Throwable t) {
            calls.add("fail:" + t.getMessage() + ":" + main());
        }

        @Override
        public void onCancel() {
            calls.add("cancel:" + isCanceled() + ":" + main());
        }

        private static boolean main() {
            return Looper.myLooper() == Looper.getMainLooper();
        }
    }

    private static List<String> run(Probe probe) throws InterruptedException {
        TaskScheduler.execute(probe);
        // Polls up to 200 times at 10 ms, about two seconds, idling the main looper each time so
        // that callbacks posted to it run; the list may still be empty on timeout.
        for (int i = 0; i < 200 && probe.calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The work itself must have run on a thread other than the main looper's.
        assertTrue(probe.worker != null && probe.worker != Looper.getMainLooper().getThread());
        return probe.calls;
    }

    @Test
    public void resultsReachTheMainThreadOnce() throws Exception {
        assertEquals(List.of("success:done:true"), run(new Probe(null)));
        assertEquals(List.of("fail:boom:true"), run(new Probe(new IllegalStateException("boom"))));
        assertEquals(List.of("cancel:true:true"), run(new Probe(new InterruptedException())));
    }

    @Test
    public void runnableRunsOffTheMainThread() throws Exception {
        final Thread[] ran = new Thread[1];
        final Object lock = new Object();
        // The lock is held while the task is submitted, so the worker cannot notify before wait
        // starts; wait releases the lock and gives up after 2000 ms.
        synchronized (lock) {
            TaskScheduler.execute(() -> {
                synchronized (lock) {
                    ran[0] = Thread.currentThread();
                    lock.notifyAll();
                }
            });
            lock.wait(2000);
        }
        assertTrue(ran[0] != null && ran[0] != Thread.currentThread());
        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
    }
}
