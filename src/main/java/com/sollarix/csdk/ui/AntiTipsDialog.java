/*
 * Notice dialog with a message, a link that opens WebActivity on a fixed rules page, and up to two
 * buttons. A button is hidden when its label is empty; pressing it closes the dialog and then runs
 * its listener, if one was given. The shorter constructor builds a dialog with only the right
 * button.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;

public class AntiTipsDialog extends BaseDialog {

    private Button btn_left, btn_right;
    private TextView tv_msg;
    private String content;
    private String btnLeft,btnRight;
    private View.OnClickListener lisLeft, lisRight;

    public AntiTipsDialog(Context context, String content, String btnRight, View.OnClickListener listener) {
        // Left label and listener are null, so the left button ends up hidden.
        this(context, content, null,null, btnRight, listener);
    }

    public AntiTipsDialog(Context context, String content, String btnLeft, View.OnClickListener lisLeft, String btnRight, View.OnClickListener lisRight) {
        super(context);
        setContentView(ResourceHelper.getIdByName(context, "layout", "ffunc_dialog_anti_tips"));
        this.content = content;
        this.btnLeft = btnLeft;
        this.lisLeft = lisLeft;
        this.btnRight = btnRight;
        this.lisRight = lisRight;
        initView(context);
    }

    private void initView(Context context) {
        tv_msg = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_msg"));
        btn_left = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_left"));
        btn_right = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_right"));
        // Empty content leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(content)) {
            tv_msg.setText(content);
        }
        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_read_anti")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the context passed to the constructor to start the rules page.
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", "https://s-sdk.studio.example/web/antiRules.html");
                context.startActivity(intent);
            }
        });
        if (TextUtils.isEmpty(btnLeft)){
            btn_left.setVisibility(View.GONE);
        }else {
            btn_left.setText(btnLeft);
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the listener runs; a null listener just closes it.
                    dismiss();
                    if (lisLeft != null){
                        lisLeft.onClick(v);
                    }
                }
            });
        }
        if (TextUtils.isEmpty(btnRight)) {
            btn_right.setVisibility(View.GONE);
        }else {
            btn_right.setText(btnRight);
            btn_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (lisRight != null) {
                        lisRight.onClick(v);
                    }
                }
            });
        }
    }
}
