/*
 * Shows a forgotten-password dialog with three buttons. The btn_on_bind button shows a toast, and
 * btn_off_bind opens the contact dialog at the URL stored under "customerURL". Whichever button is
 * pressed, the dialog is then dismissed.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.view.View;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

public class ForgetPwdDialog extends BaseDialog implements View.OnClickListener {

    public ForgetPwdDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(context,"layout","ffunc_forget_pwd"));
        initView();
    }

    private void initView() {
        findViewById(ResourceHelper.getIdByName(mContext,"id","btn_on_bind")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext,"id","btn_off_bind")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext,"id","btn_cancel")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == ResourceHelper.getIdByName(mContext,"id","btn_on_bind")){
            ToastUtil.showToast(mContext,ResourceHelper.getStringById(mContext,"ffunc_is_bind_tip"),false,true);
        }
        if(v.getId() == ResourceHelper.getIdByName(mContext,"id","btn_off_bind")){
            // Reads the customer URL at click time with an empty fallback, so it reflects the
            // value currently stored.
            Floating.getInstance().getContactDialog().show(SDKUtils.getSP(mContext,"customerURL",""));
        }
        // This runs after every branch, so btn_cancel needs no branch of its own.
        dismiss();
    }
}
