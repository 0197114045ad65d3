/*
 * ListView whose measured height can be capped through setMaxHeight.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ConstraintListView extends ListView {

    public ConstraintListView(Context context) {
        super(context);
    }

    public ConstraintListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int maxHeight;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        // maxHeight 0, the default, means no cap; a cap below the offered size becomes an AT_MOST
        // limit, e.g. maxHeight 600 with 1000 offered measures at most 600.
        if (maxHeight > 0 && maxHeight < size) {
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 最大高度控制
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
