/*
 * Each draw clips the page to a rounded rectangle the size of the view before WebView paints, then
 * restores the canvas, so the corners stay cut whatever the page draws.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.sollarix.utils.SDKUtils;

/**
 * WebView drawn inside rounded corners (12dp), for the side panel.
 */
public class RoundWebView extends WebView {
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private float radius;

    public RoundWebView(Context context) {
        super(context);
        init(context);
    }

    public RoundWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        radius = SDKUtils.dip2px(context, 12);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is scrolled with the page, so the clip follows the visible area.
        path.reset();
        // Scrolled 500 px down, a view 800 px tall is clipped to the band from 500 to 1300 on the
        // canvas, which is its visible part.
        rect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
