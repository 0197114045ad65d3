/*
 * Shows a non-cancelable agreement prompt whose message holds three tappable links, each of which
 * opens WebActivity with its own URL. The prompt reports the user's choice through ReadCallBack
 * after closing itself. On show it switches to immersive full screen, centres itself and sets its
 * width as a fraction of the real screen width.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;

public class ProtoTipDialog extends BaseDialog {

    public interface ReadCallBack {
        void agree();

        void denial();
    }

    public ProtoTipDialog(Context context, ReadCallBack callBack) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_prototip"));
        String title = ResourceHelper.getStringById(mContext, "ffunc_protocol_user");
        // Drops the first and last character of the title string before using it as the dialog
        // title, so that string must be at least two characters long.
        title = title.substring(1, title.length() - 1);
        setView(title, false, false);
        setCancelable(false);

        String url = ResourceHelper.getStringById(mContext, "ffunc_protocol_url");
        TextView textView = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_msg"));
        SpannableStringBuilder spanStr = new SpannableStringBuilder(ResourceHelper.getStringById(mContext, "ffunc_tips_privacy"));
        // The spans use fixed character offsets with exclusive ends, covering 43 to 48, 50 to 55
        // and 57 to 65, so the tips string must be at least 66 characters long and these offsets
        // must change whenever its wording changes.
        spanStr.setSpan(new ClickableSpanImpl(url), 43, 49, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //用户协议
        // Uses the same base URL as the first link with a tab=2 query appended.
        spanStr.setSpan(new ClickableSpanImpl(url + "?tab=2"), 50, 56, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //隐私权限
        spanStr.setSpan(new ClickableSpanImpl("file:///android_asset/sollarix/protocols/third_lists.html"), 57, 66, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //SDK清单
        textView.setText(spanStr);
        // Without LinkMovementMethod the clickable spans would not receive taps; the transparent
        // highlight hides the colour shown on press.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_denial")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs, so the caller acts with the prompt
                // already gone.
                ProtoTipDialog.this.dismiss();
                callBack.denial();
            }
        });

        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProtoTipDialog.this.dismiss();
                callBack.agree();
            }
        });
    }

    @Override
    public void show() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Multiplies before the integer division; for example, a 1080 px portrait width gives
            // 864 px, and a 2400 px landscape width gives 1600 px.
            layoutParams.width = getRealScreenWidth() * 4 / 5;
        } else {
            layoutParams.width = getRealScreenWidth() * 2 / 3;
        }
        getWindow().setAttributes(layoutParams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Reads the full display width, including areas taken by system bars; mContext must be an
     * Activity or the cast throws ClassCastException.
     */
    private int getRealScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Link span that opens WebActivity with its URL under the "url" extra and draws its text in
     * the main colour with an underline.
     */
    class ClickableSpanImpl extends ClickableSpan {
        String mUrl;
        public ClickableSpanImpl(String url) {
            mUrl = url;
        }
        @Override
        public void onClick(View widget) {
            Intent webaction = new Intent(mContext, WebActivity.class);
            webaction.putExtra("url", mUrl);
            mContext.startActivity(webaction);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ResourceHelper.getColorById(mContext, "ffunc_main_color"));
            ds.setUnderlineText(true);
        }
    }

}
