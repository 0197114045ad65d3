/*
 * Builds toasts with custom layouts whose ids are resolved by name at runtime. showToast replaces
 * the standard toast view with ffunc_layout_toast and can center it. showAutoLoginToast shows a
 * login-success line that uses the phone over the name, with a matching icon, and is always long
 * and near the top of the screen.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import static com.sollarix.utils.ResourceHelper.getIdByName;
import static com.sollarix.utils.ResourceHelper.getStringById;

public class ToastUtil {

    public static void showToast(Context mContext, String msg, boolean isLongToast,boolean isCenter){
        // makeText supplies only the duration here; its standard view is replaced below, so the
        // message must be set again on the custom text view.
        Toast mToast = Toast.makeText(mContext,msg, isLongToast?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
        ViewGroup layout =(ViewGroup) LayoutInflater.from(mContext).inflate(getIdByName(mContext, "layout", "ffunc_layout_toast"), null, false);
        TextView content1=(TextView) layout.findViewById(getIdByName(mContext, "id", "ffunc_toast_content1"));
        content1.setText(msg);
        mToast.setView(layout);
        if (isCenter)
            mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    public static void showAutoLoginToast(Context context, String name, String phone){
        Toast mToast = new Toast(context);
        ViewGroup layout =(ViewGroup) LayoutInflater.from(context).inflate(getIdByName(context, "layout", "ffunc_logined_tip"), null, false);
        TextView content=(TextView) layout.findViewById(getIdByName(context, "id", "toast_content2"));
        content.setSingleLine(true);
        content.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // Marquee scrolling runs only on a single-line, selected view, so long text scrolls
        // instead of being cut off.
        content.setSelected(true);
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        ImageView iv=(ImageView) layout.findViewById(getIdByName(context, "id", "iv_user_icon"));
        // A null or empty phone falls back to name; a null name is joined into the text as null.
        if (!TextUtils.isEmpty(phone)) {
            iv.setBackground(context.getResources().getDrawable(getIdByName(context, "drawable", "ffunc_ic_phone")));
            content.setText(phone + getStringById(context, "ffunc_login_success"));
        } else {
            iv.setBackground(context.getResources().getDrawable(getIdByName(context, "drawable", "ffunc_ic_user")));
            content.setText(name + getStringById(context, "ffunc_login_success"));

        }
        mToast.setView(layout);
        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape only, the toast view asks to lay out as if fullscreen.
            mToast.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        mToast.setDuration(Toast.LENGTH_LONG);
        // The offset is 20 pixels below the top.
        mToast.setGravity(Gravity.TOP, 0, 20);
        mToast.show();
    }
}
