/*
 * Reports soft keyboard opening and closing for an activity by watching every global layout pass
 * of its content root. On each pass it subtracts the visible display frame's height from the root
 * view's height, and a gap above 100 dp counts as open while one below counts as closed. The
 * isSoftKeyboardOpened flag means listeners hear only transitions, and the gap at opening is kept
 * as the last keyboard height. The watcher registers itself on construction, so the activity's
 * content view must already be set.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Define a global layout listener for soft keyboard
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    // Last value reported when the soft keyboard opened

    private int lastSoftKeyboardHeightInPx;
    // Check is soft keyboard opened?
    private boolean isSoftKeyboardOpened;

    private Context mContext;
    // First child of the activity's content view
    private final View activityRootView;
    // Listeners notified of soft keyboard state changes
    private final List<SoftKeyboardStateListener> listeners = new LinkedList<>();

    /**
     * Create a global layout listener for soft keyboard
     *
     * @param activity a root activity
     */
    public SoftKeyboardStateWatcher(Activity activity) {
        this(activity, false);
    }

    public SoftKeyboardStateWatcher(Activity activity, SoftKeyboardStateListener l) {
        this(activity, false);
        listeners.add(l);
    }

    private SoftKeyboardStateWatcher(Activity activity, boolean isSoftKeyboardOpened) {
        mContext = activity;
        // android.R.id.content is a FrameLayout whose first child is null before setContentView,
        // and the next line would then fail.
        this.activityRootView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        this.activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;
    }

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        //r will be populated with the coordinates of your view that area still visible.
        activityRootView.getWindowVisibleDisplayFrame(r);
        // Example at density 3, where 100 dp = 300 px: a root of 2340 px and a visible frame from
        // 80 to 1300 give 2340 - 1220 = 1120, so the keyboard counts as open at 1120 px, a figure
        // that includes the 80 px top gap. With the keyboard closed that 80 px gap alone stays
        // below the threshold.
        final int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

        // A gap exactly at the threshold changes nothing in either direction.
        if (!isSoftKeyboardOpened && heightDiff > dpToPx(mContext, 100)) {
            isSoftKeyboardOpened = true;
            notifyOnSoftKeyboardOpened(heightDiff);
        } else if (isSoftKeyboardOpened && heightDiff < dpToPx(mContext, 100)) {
            isSoftKeyboardOpened = false;
            notifyOnSoftKeyboardClosed();
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyOnSoftKeyboardOpened(int keyboardHeightInPx) {
        this.lastSoftKeyboardHeightInPx = keyboardHeightInPx;
        // Adding or removing a listener from inside a callback changes the LinkedList during
        // iteration and throws ConcurrentModificationException.
        for (SoftKeyboardStateListener listener : listeners) {
            // Null entries are skipped, since neither add path checks for null.
            if (listener != null) {
                listener.onSoftKeyboardOpened(keyboardHeightInPx);
            }
        }
    }

    private void notifyOnSoftKeyboardClosed() {
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    private static float dpToPx(Context context, float dpIn) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpIn, context.getResources().getDisplayMetrics());
    }

    public int getLastSoftKeyboardHeightInPx() {
        return this.lastSoftKeyboardHeightInPx;
    }

    public boolean isSoftKeyboardOpened() {
        return this.isSoftKeyboardOpened;
    }

    /**
     * Sets the flag without notifying anyone; the next layout pass compares the gap against the
     * new value.
     */
    public void setIsSoftKeyboardOpened(boolean isSoftKeyboardOpened) {
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;
    }
}
