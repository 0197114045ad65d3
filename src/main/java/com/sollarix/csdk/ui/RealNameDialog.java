package com.sollarix.csdk.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Real-name verification of the current user: name and ID card number sent to the server, which
 * answers the user's age. Closing it skips the check (success with age 0) unless it is forced,
 * where closing fails the login.
 */
public class RealNameDialog extends BaseDialog implements View.OnClickListener {

    public interface VerifyCallBack {
        void success(int age);

        void fail(String msg);
    }

    /** 18 characters: 17 digits and a digit or X as the check character. */
    private static final Pattern ID_CARD = Pattern.compile("^\\d{17}[\\dXx]$");

    private final boolean forced;
    private final VerifyCallBack callBack;
    private EditText et_name, et_id;

    public RealNameDialog(Activity activity, boolean forced, VerifyCallBack callBack) {
        super(activity);
        this.forced = forced;
        this.callBack = callBack;
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_real_name"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_real_title"), false, true);
        // The back key does not close it; only the title button or a result does.
        setCancelable(false);
        et_name = (EditText) findViewById(ResourceHelper.getIdByName(mContext, "id", "et_real_name"));
        et_id = (EditText) findViewById(ResourceHelper.getIdByName(mContext, "id", "et_id_card"));
        // The reward for verifying comes with the init answer; without one the line stays hidden.
        String reward = LoginController.getInstance().getIdVerifyReward().optString("desc");
        TextView tvReward = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_real_reward"));
        if (TextUtils.isEmpty(reward)) {
            tvReward.setVisibility(View.GONE);
        } else {
            tvReward.setText(reward);
        }
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_verify")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "title_right")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // A skipped check answers age 0. A forced check fails the login instead.
                if (RealNameDialog.this.forced) {
                    RealNameDialog.this.callBack.fail(ResourceHelper.getStringById(mContext, "ffunc_real_unfinished"));
                } else {
                    RealNameDialog.this.callBack.success(0);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        String name = et_name.getText().toString().trim();
        String id = et_id.getText().toString().trim();
        // Both fields are checked before anything goes to the server.
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_real_name_null"), false, true);
            return;
        }
        if (!ID_CARD.matcher(id).matches()) {
            ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_real_id_error"), false, true);
            return;
        }
        hideSoftInput();
        // Uppercased, so a trailing x is sent as X.
        ApiClient.idVerify(mContext, LoginController.getInstance().getCurrUser().getToken(), name, id.toUpperCase(), new ApiListener() {
            @Override
            public void onResponse(JSONObject data) {
                // An answer without data gives age 0, the same as skipping.
                int age = data == null ? 0 : data.optInt("age");
                dismiss();
                // The caller's callback runs before the game listener. The listener hears
                // onRealName only from a server answer, never from a skip.
                callBack.success(age);
                if (FunSDK.getInstance().getListener() != null) {
                    FunSDK.getInstance().getListener().onRealName(age);
                }
            }

            @Override
            public void onFailed(int code, String msg, JSONObject data) {
                // Every refusal is shown, and the dialog stays open except for CODE_ANTI_LOGIN.
                ToastUtil.showToast(mContext, msg, false, true);
                // A user the rules keep out of the game cannot go on; other refusals may be
                // corrected and sent again.
                if (code == ApiClient.CODE_ANTI_LOGIN) {
                    dismiss();
                    callBack.fail(msg);
                }
            }
        });
    }
}
