/*
 * Binds a phone number to the logged-in user in three steps: the user picks an area code from a
 * cached list, requests a verification code, then submits the phone and code. The send-code view
 * and the bind button share one click handler, which validates the phone first and then branches
 * on the clicked view's id. The chosen area code lives in a field that the picker, the validation
 * and both requests all use, and it defaults to 86. A successful bind closes the dialog, stores
 * the number on the current user and saves that user through DBHelper.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollarix.csdk.adapter.AreaListAdapter;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneBindDialog extends BaseDialog implements View.OnClickListener{
    /**
     * Numeric dialing prefix without the plus sign; the strict number format check in onClick
     * applies only while this is 86.
     */
    private int areaCode = 86;
    private TextView tv_vcode, tv_acode;
    private EditText et_code, et_phone;
    private ImageView iv_clear_phone;
    private LinearLayout ll_edit;
    /**
     * Built the first time an area list loads and reused afterwards; stays null while the area
     * list cannot be loaded.
     */
    private PopupWindow popupWindow;

    public PhoneBindDialog(Context context, boolean showBind2Login, DialogInterface.OnDismissListener dismissListener) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_phone_bind"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_bind_title"), false, true);

        // When set, the description becomes the bind_text2 template filled with the current user's
        // name and stored password, so a current user must exist at this point.
        if (showBind2Login) {
            String desc = String.format(ResourceHelper.getStringById(mContext, "ffunc_bind_text2"),
                    LoginController.getInstance().getCurrUser().getUName(), LoginController.getInstance().getCurrUser().getPwd());
            ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_bind_desc"))).setText(desc);
        }

        ll_edit = (LinearLayout) findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_edit"));
        et_phone = (EditText) findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
        iv_clear_phone = (ImageView) findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_phone"));
        et_code = (EditText) findViewById(ResourceHelper.getIdByName(mContext, "id", "et_code"));
        tv_acode = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_area_code"));
        tv_vcode = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_vcode"));
        tv_vcode.setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_bind")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_area_code")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAreaCode();
            }
        });

        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while the field has text; tapping it empties the
                // field, which runs this watcher again and hides the icon.
                if (TextUtils.isEmpty(et_phone.getText())) {
                    iv_clear_phone.setVisibility(View.GONE);
                } else {
                    iv_clear_phone.setVisibility(View.VISIBLE);
                }
            }
        });

        iv_clear_phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                et_phone.setText("");
            }
        });

        if (dismissListener != null) {
            setOnDismissListener(dismissListener);
        }
    }

    private void selectAreaCode() {
        // Reuse path: the popup already holds the area list, so it only needs the keyboard hidden
        // and to be shown again.
        if (popupWindow != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // Moving the drop-down up by the edit row's measured height makes the popup cover that
            // row instead of appearing below it.
            popupWindow.showAsDropDown(ll_edit, 0, -ll_edit.getMeasuredHeight());
        } else {
            final List<String> areas = new ArrayList<>();
            try {
                // The area list comes from shared preferences under "areas" as a JSON array of
                // strings; a missing or malformed value throws here and is swallowed, which leaves
                // the list empty.
                JSONArray array = new JSONArray(SDKUtils.getSP(mContext, "areas", ""));
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        areas.add(array.getString(i));
                    }
                }
            } catch (Exception ignored) {
            }
            // With no areas, a toast tells the user and popupWindow stays null, so the next tap
            // tries to load the list again.
            if (areas.size() == 0) {
                ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_area_select_tip"), false, true);
                return;
            }
            AreaListAdapter adapter = new AreaListAdapter(mContext, areas);
            ListView mainlist = new ListView(mContext);
            mainlist.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
            mainlist.setDividerHeight(1);
            mainlist.setAdapter(adapter);
            mainlist.setCacheColorHint(Color.TRANSPARENT);
            mainlist.setBackgroundColor(Color.WHITE);
            mainlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popupWindow.dismiss();
                    // Each entry must contain a plus sign followed by an integer; for an entry
                    // such as "Name+44", areaCode becomes 44 and the label shows "+44".
                    String[] split = areas.get(position).split("\\+");
                    areaCode = Integer.parseInt(split[1]);
                    tv_acode.setText("+" + areaCode);
                }
            });
            // The popup is 303 by 165 dp; being focusable and outside-touchable with a background
            // lets a tap outside it dismiss it while the list still receives item clicks.
            popupWindow = new PopupWindow(mainlist, SDKUtils.dip2px(mContext, 303), SDKUtils.dip2px(mContext, 165));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popupWindow.setClippingEnabled(false);

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            popupWindow.showAsDropDown(ll_edit, 0, -ll_edit.getMeasuredHeight());
        }
    }

    @Override
    public void onClick(View v) {
        // Mainland format: eleven digits starting with 1. For example, 13812345678 passes, while
        // the ten-digit 1381234567 fails.
        Pattern p = Pattern.compile("^[1][0123456789]\\d{9}$");
        final String phone = et_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_hint_phone"), false, true);
            return;
        }
        // Both branches below depend on this check, so no code request and no bind is sent for an
        // empty number, or for a malformed number while the area code is 86.
        if (areaCode == 86 && !p.matcher(phone).matches()) {
            ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_phone_error"), false, true);
            return;
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_vcode")) {
            // Disabled before the request so repeated taps cannot send again; it is re-enabled on
            // failure or when the countdown ends.
            tv_vcode.setEnabled(false);
            ApiClient.sendVCode(mContext, 2, areaCode, phone, new ApiListener() {
                @Override
                public void onResponse(JSONObject resp) {
                    ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_send_success"), false, true);
                    // Counts down 60 seconds in one-second ticks and shows the whole seconds left;
                    // for example, 59400 ms remaining divides to 59 and shows "59s".
                    new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            tv_vcode.setText(millisUntilFinished / 1000 + "s");
                        }

                        public void onFinish() {
                            tv_vcode.setEnabled(true);
                            tv_vcode.setText(ResourceHelper.getStringById(mContext, "ffunc_send_again"));
                        }
                    }.start();
                }

                @Override
                public void onFailed(int code, String msg, JSONObject result) {
                    ToastUtil.showToast(mContext, msg, false, true);
                    tv_vcode.setEnabled(true);
                }
            });
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_bind")) {
            final String code = et_code.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_hint_num"), false, true);
                return;
            }
            // Sends the current user's token together with the area code and the phone validated
            // above; the code itself is only checked for emptiness here.
            ApiClient.bind(mContext, LoginController.getInstance().getCurrUser().getToken(), areaCode, phone, code, new ApiListener() {
                @Override
                public void onResponse(JSONObject resp) {
                    dismiss();
                    ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_bind_success"), false, true);
                    // The number is stored as area code, plus sign, then number, e.g.
                    // "86+13812345678", and the updated user is then written through DBHelper.
                    LoginController.getInstance().getCurrUser().setPhone(areaCode + "+" + phone);
                    DBHelper.getInstance().saveUser(LoginController.getInstance().getCurrUser());
                }

                @Override
                public void onFailed(int code, String msg, JSONObject result) {
                    ToastUtil.showToast(mContext, msg, false, true);
                }
            });

        }
    }
}
