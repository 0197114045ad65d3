/*
 * Builds a small centered alert with a message and up to two buttons, assembled in code rather
 * than from a layout resource. The Builder collects the text and listeners, and create() turns
 * them into a CustomAlertDialog holding a CustomAlertLayout. A button whose text was never set is
 * hidden, and the remaining button is widened and centered. Every button click dismisses the
 * dialog before the caller's listener runs.
 */
package com.sollarix.psdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.utils.SDKUtils;

public class CustomAlertDialog extends Dialog {

    /**
     * The window is set up before any content is added, because requestWindowFeature must come
     * before content is set; create() adds its layout only after this constructor returns.
     * setFlags turns on fullscreen and clears FLAG_ALT_FOCUSABLE_IM, because that flag is in the
     * mask but not in the value. The transparent background leaves only the rounded card visible.
     */
    public CustomAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Only passes the theme to Dialog and skips the no-title, fullscreen and transparent setup;
     * create() never uses this constructor.
     */
    public CustomAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Holds plain values until create(). A null button text means that button is hidden, and
     * setting a text with a null listener still gives a button that only dismisses.
     */
    public static class Builder {
        private Context mContext;
        private String msg;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The resource is resolved right away with the builder's context, so a later setMsg call
         * of either form replaces it.
         */
        public Builder setMsg(int msgId) {
            msg = (String) mContext.getText(msgId);
            return this;
        }

        public Builder setMsg(String msgStr) {
            msg = msgStr;
            return this;
        }

        /**
         * Setting a text is what makes the positive button visible; the listener is stored
         * separately and may be null.
         */
        public Builder setPositiveButton(int positiveButtonTextId, DialogInterface.OnClickListener onClickListener) {
            positiveButtonText = (String) mContext.getText(positiveButtonTextId);
            positiveButtonClickListener = onClickListener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener onClickListener) {
            positiveButtonText = text;
            positiveButtonClickListener = onClickListener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonTextId, DialogInterface.OnClickListener onClickListener) {
            negativeButtonText = (String) mContext.getText(negativeButtonTextId);
            negativeButtonClickListener = onClickListener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener onClickListener) {
            negativeButtonText = text;
            negativeButtonClickListener = onClickListener;
            return this;
        }

        /**
         * Only attached when non-null, so passing null leaves the dialog without a dismiss
         * listener.
         */
        public Builder setDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        /**
         * Each call builds a fresh dialog and layout from the fields' current values, so one
         * builder can produce several independent dialogs.
         */
        public CustomAlertDialog create() {
            final CustomAlertDialog dialog = new CustomAlertDialog(mContext);
            CustomAlertLayout layout = new CustomAlertLayout(mContext);
            // The layout wraps its content; its real width comes from the fixed-width card inside
            // it.
            dialog.addContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            // A null or empty message hides the text view instead of showing a blank area.
            layout.setMsg(msg);
            if (positiveButtonText != null) {
                layout.getPositiveBtn().setText(positiveButtonText);
                layout.getPositiveBtn().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissal happens before the listener, so the listener always receives a
                        // dialog that is already dismissing, along with BUTTON_POSITIVE.
                        dialog.dismiss();
                        if (positiveButtonClickListener != null) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
            } else {
                // With no positive text, the negative button loses its left-edge rule and is
                // centered at 200 dp wide. If both texts are null, both blocks run and both
                // buttons end up hidden.
                layout.getPositiveBtn().setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) layout.getNegativeBtn().getLayoutParams()).width = SDKUtils.dip2px(mContext, 200);
                ((RelativeLayout.LayoutParams) layout.getNegativeBtn().getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ((RelativeLayout.LayoutParams) layout.getNegativeBtn().getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            if (negativeButtonText != null) {
                layout.getNegativeBtn().setText(negativeButtonText);
                layout.getNegativeBtn().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same order as the positive button: dismiss first, then report
                        // BUTTON_NEGATIVE to the optional listener.
                        dialog.dismiss();
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                });
            } else {
                // Mirrors the positive case: the positive button drops its right-edge rule and is
                // centered at 200 dp wide.
                layout.getNegativeBtn().setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) layout.getPositiveBtn().getLayoutParams()).width = SDKUtils.dip2px(mContext, 200);
                ((RelativeLayout.LayoutParams) layout.getPositiveBtn().getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ((RelativeLayout.LayoutParams) layout.getPositiveBtn().getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            return dialog;
        }

        /**
         * An inner class of Builder, so each instance is tied to the builder that created it. The
         * outer RelativeLayout holds one card, and the message and buttons are added to that card.
         * initLayout must run first, because the other init steps add their views to mLayout.
         */
        public class CustomAlertLayout extends RelativeLayout {

            /**
             * Set as the message view's id and used as the anchor of both buttons' BELOW rule.
             * This places the buttons under the message.
             */
            public static final int ID_MSG = 1001;
            private Context mContext;
            private RelativeLayout mLayout;
            private TextView msgTv;
            private Button positiveBtn;
            private Button negativeBtn;

            public CustomAlertLayout(Context context) {
                super(context);
                mContext = context;
                initLayout();
                initMsgTv();
                initButtons();
            }

            private void initLayout() {
                mLayout = new RelativeLayout(mContext);
                // The card is fixed at 311 dp wide and grows in height with its content, with 8 dp
                // rounded corners.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mContext, 311), RelativeLayout.LayoutParams.WRAP_CONTENT);
                mLayout.setLayoutParams(layoutParams);
                mLayout.setBackground(SDKUtils.cornerDrawable(Color.parseColor("#F9FAFC"), SDKUtils.dip2px(mContext, 8)));
                addView(mLayout);
            }

            private void initMsgTv() {
                msgTv = new TextView(mContext);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // A 24 dp margin on every side, plus the 60 dp minimum height, keeps a short
                // message from collapsing the card.
                params.topMargin = params.bottomMargin = params.leftMargin = params.rightMargin = SDKUtils.dip2px(mContext, 24);
                msgTv.setLayoutParams(params);
                msgTv.setMinHeight(SDKUtils.dip2px(mContext, 60));
                msgTv.setTextColor(Color.parseColor("#282828"));
                msgTv.setTextSize(15);
                msgTv.setId(ID_MSG);
                msgTv.setGravity(Gravity.CENTER);
                mLayout.addView(msgTv);
            }

            private void initButtons() {
                negativeBtn = new Button(mContext);
                // Both buttons are 36 dp tall, wrap their text in width and sit below the message
                // on opposite edges. create() rewrites these params when the other button is
                // absent.
                RelativeLayout.LayoutParams negativeParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, SDKUtils.dip2px(mContext, 36));
                negativeParams.addRule(RelativeLayout.BELOW, ID_MSG);
                negativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                negativeParams.leftMargin = negativeParams.rightMargin = negativeParams.bottomMargin = SDKUtils.dip2px(mContext, 24);
                negativeBtn.setLayoutParams(negativeParams);
                negativeBtn.setBackground(SDKUtils.btnSelector(Color.parseColor("#F9FAFC"), Color.parseColor("#DCDCDD"), SDKUtils.dip2px(mContext, 6)));
                negativeBtn.setTextColor(Color.parseColor("#BFBFBF"));
                negativeBtn.setTextSize(16);
                mLayout.addView(negativeBtn);

                positiveBtn = new Button(mContext);
                RelativeLayout.LayoutParams positiveParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, SDKUtils.dip2px(mContext, 36));
                positiveParams.addRule(RelativeLayout.BELOW, ID_MSG);
                positiveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                positiveParams.leftMargin = positiveParams.rightMargin = positiveParams.bottomMargin = SDKUtils.dip2px(mContext, 24);
                positiveBtn.setLayoutParams(positiveParams);
                positiveBtn.setBackground(SDKUtils.btnSelector(Color.parseColor("#3C84FE"), Color.parseColor("#0070C9"), SDKUtils.dip2px(mContext, 6)));
                positiveBtn.setTextColor(Color.WHITE);
                positiveBtn.setTextSize(16);
                mLayout.addView(positiveBtn);
            }

            /**
             * Empty or null input switches the view to GONE, and a later non-empty call sets the
             * text but does not make the view visible again.
             */
            public void setMsg(String msg) {
                if (!TextUtils.isEmpty(msg)) {
                    msgTv.setText(msg);
                } else {
                    msgTv.setVisibility(View.GONE);
                }
            }

            /**
             * Exposed so create() can set text, click handling, visibility and layout params after
             * construction.
             */
            public Button getNegativeBtn() {
                return negativeBtn;
            }

            public Button getPositiveBtn() {
                return positiveBtn;
            }
        }
    }
}
