/*
 * Builds in code a white card with 12dp rounded corners holding a network-error image, a grey
 * message and a row with close and retry buttons. Children stack vertically and are centered
 * horizontally. The 180dp row holds two 80dp buttons, close at the start and retry at the end.
 * Presses only forward to the ClickCallback set through setClickCallback, which decides what close
 * and reload do; with no callback set, presses do nothing.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

public class WebErrorView extends LinearLayout {
    /**
     * Null until setClickCallback is called. Each click reads it fresh, so it can be replaced at
     * any time.
     */
    private ClickCallback clickCallback;

    public WebErrorView(Context context) {
        super(context);
        // Every size in this view passes through SDKUtils.dip2px; this one is the card's 12dp
        // corner radius.
        setBackground(SDKUtils.cornerDrawable(Color.WHITE, SDKUtils.dip2px(context, 12)));
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        init(context);
    }


    private void init(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(ResourceHelper.getIdByName(context, "drawable", "ffunc_ic_net_error"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(SDKUtils.dip2px(context, 134), SDKUtils.dip2px(context, 110));
        lp.topMargin = SDKUtils.dip2px(context, 20);
        imageView.setLayoutParams(lp);
        addView(imageView);
        TextView text = new TextView(context);
        // This int overload takes a string resource id, resolved by name at runtime like the
        // image.
        text.setText(ResourceHelper.getIdByName(context, "string", "ffunc_web_net_error"));
        text.setTextColor(Color.parseColor("#AEAEAE"));
        text.setTextSize(15);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = SDKUtils.dip2px(context, 10);
        text.setLayoutParams(lp2);
        addView(text);
        // Holds the two buttons so they can sit at opposite ends of one row; its 30dp bottom
        // margin closes off the card.
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams lpRL = new RelativeLayout.LayoutParams(SDKUtils.dip2px(context, 180), SDKUtils.dip2px(context, 30));
        lpRL.topMargin = SDKUtils.dip2px(context, 16);
        lpRL.bottomMargin = SDKUtils.dip2px(context, 30);
        rl.setLayoutParams(lpRL);
        addView(rl);
        Button cBtn = new Button(context);
        // The close label is a fixed string, while the message and the retry label come from
        // string resources.
        cBtn.setText("关闭弹窗");
        cBtn.setTextColor(Color.parseColor("#3F3F3F"));
        cBtn.setTextSize(12);
        cBtn.setBackground(cBtnSelector(context));
        RelativeLayout.LayoutParams cLp = new RelativeLayout.LayoutParams(SDKUtils.dip2px(context, 80), RelativeLayout.LayoutParams.MATCH_PARENT);
        cBtn.setLayoutParams(cLp);
        rl.addView(cBtn);
        // Close only forwards to the callback's close(); this view never hides or removes itself.
        cBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallback != null) {
                    clickCallback.close();
                }
            }
        });
        Button lBtn = new Button(context);
        lBtn.setText(ResourceHelper.getIdByName(context, "string", "ffunc_btn_retry"));
        lBtn.setTextColor(Color.WHITE);
        lBtn.setTextSize(12);
        lBtn.setBackground(lBtnSelector(context));
        RelativeLayout.LayoutParams lLp = new RelativeLayout.LayoutParams(SDKUtils.dip2px(context, 80), RelativeLayout.LayoutParams.MATCH_PARENT);
        // Pins retry to the end of the row. With a 180dp row and two 80dp buttons, this leaves a
        // 20dp gap between close and retry.
        lLp.addRule(RelativeLayout.ALIGN_PARENT_END, 1);
        lBtn.setLayoutParams(lLp);
        rl.addView(lBtn);
        lBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallback != null) {
                    clickCallback.reload();
                }
            }
        });
    }

    /**
     * Gives the close button a white fill when not pressed and a grey fill when pressed, both with
     * the same 1 px grey border. setStroke takes pixels, not dp. The 15dp radius is half the 30dp
     * row height, which gives the button rounded ends.
     */
    private static StateListDrawable cBtnSelector(Context context) {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(SDKUtils.dip2px(context, 15));
        drawable.setColor(Color.WHITE);
        drawable.setStroke(1, Color.parseColor("#989898"));
        // The negative attribute matches the not-pressed state, so exactly one of the two entries
        // applies at any time.
        sd.addState(new int[]{-android.R.attr.state_pressed}, drawable);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setCornerRadius(SDKUtils.dip2px(context, 15));
        pressedDrawable.setColor(Color.GRAY);
        pressedDrawable.setStroke(1, Color.parseColor("#989898"));
        sd.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        return sd;
    }

    /**
     * Same two-state rounded shape as cBtnSelector but with no border: a solid fill when not
     * pressed and grey while pressed.
     */
    private static StateListDrawable lBtnSelector(Context context) {
        StateListDrawable sd = new StateListDrawable();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(SDKUtils.dip2px(context, 15));
        drawable.setColor(Color.parseColor("#FE8113"));
        sd.addState(new int[]{-android.R.attr.state_pressed}, drawable);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setCornerRadius(SDKUtils.dip2px(context, 15));
        pressedDrawable.setColor(Color.GRAY);
        sd.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        return sd;
    }


    /**
     * Replaces any earlier callback; passing null makes both buttons do nothing.
     */
    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * Implemented by whoever hosts this view: close() runs on the close button and reload() on
     * retry.
     */
    public interface ClickCallback {
        void close();

        void reload();
    }
}
