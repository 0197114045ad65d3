package com.sollarix.csdk.ui;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

/**
 * Settings of the floating menu: whether the last account logs in by itself next time (the
 * preference "isAutoLogin" that LoginController reads, on by default).
 */
public class SettingDialog extends BaseDialog {

    public SettingDialog(Activity activity) {
        super(activity);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_setting"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_setting_title"), false, true);
        CheckBox autoLogin = (CheckBox) findViewById(ResourceHelper.getIdByName(mContext, "id", "cb_auto_login"));
        // Defaults to on when nothing has been saved yet.
        autoLogin.setChecked(SDKUtils.getSP(mContext, "isAutoLogin", true));
        autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on each toggle without confirmation; LoginController reads it at the next
                // login.
                SDKUtils.saveSP(mContext, "isAutoLogin", isChecked);
            }
        });
    }
}
