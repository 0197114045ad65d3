/*
 * Shows a non-cancelable dialog that lists the permissions from a JSON array in a height-capped
 * list, closed from the UI only by its done button, which hands control to the caller's dismiss
 * listener. When shown, it switches to immersive full screen, centres itself and takes a fixed
 * width that depends on orientation.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.sollarix.csdk.adapter.PermiListAdapter;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import org.json.JSONArray;

public class PermiTipDialog extends BaseDialog {

    public PermiTipDialog(Context context, JSONArray permilist, DialogInterface.OnDismissListener dismissListener) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_permitip"));
        setView(ResourceHelper.getStringById(context, "ffunc_title_permi"), false, true);
        // Back presses and outside taps do nothing, so from the user's side the done button is the
        // only way to close the dialog and reach the dismiss listener.
        setCancelable(false);
        ConstraintListView listview = (ConstraintListView) findViewById(ResourceHelper.getIdByName(mContext, "id", "lv_permissions"));
        // Caps the list height so a long permission array scrolls inside the dialog instead of
        // stretching it.
        listview.setMaxHeight(500);
        listview.setAdapter(new PermiListAdapter(context, permilist));

        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_done")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOnDismissListener(dismissListener);
    }

    @Override
    public void show() {
        // 显示前先设为不可获取焦点，显示后再清除
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        // 沉浸式全屏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // 对话框居中，宽度按横竖屏区分
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // Portrait width is 223+112 = 335 dp and landscape width is 286+144 = 430 dp, each
        // converted to pixels for the current density.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = SDKUtils.dip2px(mContext, (223+112));
        } else {
            layoutParams.width = SDKUtils.dip2px(mContext, (286+144));
        }
        getWindow().setAttributes(layoutParams);
        // Focusability is restored only after the system UI flags and the window layout are in
        // place, so the dialog takes input from then on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }



}
