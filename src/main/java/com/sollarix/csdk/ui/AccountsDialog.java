/*
 * Login screen for accounts already stored on the device: it loads them from DBHelper, shows the
 * chosen one with its last login time, and logs in with that account's stored token. A toggle
 * swaps the login panel for a list of accounts; tapping a row picks it, and in edit mode each row
 * offers delete behind a confirmation. The list object is shared by the adapter and the row
 * callbacks, so removals made in the callbacks are what the list then shows. Other buttons close
 * this dialog and open MainLoginDialog instead.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollarix.csdk.adapter.UserListAdapter;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsDialog extends BaseDialog implements android.view.View.OnClickListener{

    /**
     * Account shown in the login panel and used for token login; initData sets it to the first
     * stored account.
     */
    private UserBean tempUser;
    private TextView tv_uname;
    private TextView tv_time;
    private ImageView user_icon;
    private TextView tv_done;
    private LinearLayout ll_list;
    private LinearLayout ll_login;
    private LinearLayout ll_edit;
    private boolean showList = false;
    private boolean isEditing = false;
    private UserListAdapter adapter;
    private ListView lv_users;

    public AccountsDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_account_list"));
        setView(ResourceHelper.getStringById(mContext, "ffunc_login_title"), false, false);
        setCancelable(false);
        initView();
        // The dialog opens on the login panel with the account list hidden.
        isShowList(false);
    }

    private void initView() {
        ll_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_login"));
        ll_list = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_list"));
        ll_edit = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_edit"));
        lv_users = findViewById(ResourceHelper.getIdByName(mContext, "id", "lv_users"));
        user_icon = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_user_icon"));
        tv_uname = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_uname"));
        tv_time = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_time"));
        tv_done = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_done"));
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_login")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_show_list")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_other_user")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_add_user")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_del_user")).setOnClickListener(this);
        tv_done.setOnClickListener(this);
        // initData creates the adapter, so it must run before setEdit, which calls
        // adapter.setEditing.
        initData();
        setEdit(isEditing);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "rl_show_list")){
            // rl_show_list flips between the login panel and the account list, using showList to
            // know which is showing.
            if (showList){
                isShowList(false);
            }else {
                isShowList(true);
            }
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_login")){
            // Logs in with tempUser's stored token. On success the dialog closes and mContext is
            // cast to Activity, so this dialog must be built with an Activity context.
            ApiClient.token(mContext, tempUser.getToken(), new ApiListener() {
                @Override
                public void onResponse(JSONObject jsonObject) throws JSONException {
                    dismiss();
                    LoginController.getInstance().loginSuccess((Activity)mContext, jsonObject);
                }

                @Override
                public void onFailed(int code, String error, JSONObject result) {
                    // A token error closes this dialog and opens a fresh login dialog; the failure
                    // tips are shown for every failure, with empty strings for popupMsg and
                    // customerURL when no result body came back.
                    if (code == ApiClient.CODE_TOKEN_ERROR){
                        dismiss();
                        new MainLoginDialog(mContext, false, true).show();
                    }
                    LoginController.showLoginFailedTips(mContext, error, result == null ? "" : result.optString("popupMsg"), result == null ? "" : result.optString("customerURL"));
                }
            });
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_other_user")){
            dismiss();
            new MainLoginDialog(mContext, true, false).show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id","ll_add_user")){
            dismiss();
            new MainLoginDialog(mContext, false, false).show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "ll_del_user")){
            // Enters delete mode: the adapter is told to show delete controls and row taps stop
            // switching accounts.
            setEdit(true);
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext,"id","tv_done")){
            setEdit(false);
        }
    }

    /**
     * Needs at least one stored account, since users.get(0) throws on an empty list.
     */
    private void initData(){
        List<UserBean> users = DBHelper.getInstance().getAllUsers();
        tempUser = users.get(0);
        setNowUser();
        adapter = new UserListAdapter(mContext, users);
        lv_users.setAdapter(adapter);
        adapter.setClickListener(new UserListAdapter.clickListener() {
            @Override
            public void click(int i) {
                // While editing, row taps do nothing here; removal goes through del instead.
                if (!isEditing){
                    tempUser = users.get(i);
                    setNowUser();
                    isShowList(false);
                }
            }

            @Override
            public void del(final int i) {
                new NormalDialog(mContext,
                        ResourceHelper.getStringById(mContext, "ffunc_del_user_tips"),
                        ResourceHelper.getStringById(mContext, "ffunc_cancel"),
                        null,
                        ResourceHelper.getStringById(mContext, "ffunc_positive"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taken before the removal so its id can still be compared with tempUser
                        // afterwards.
                        final UserBean userNow = users.get(i);
                        DBHelper.getInstance().deleteUser(userNow);
                        users.remove(i);
                        // Removing the last account closes this dialog, shows a notice and opens
                        // the login dialog in its place.
                        if (users.size()==0){
                            dismiss();
                            ToastUtil.showToast(mContext,ResourceHelper.getStringById(mContext,"ffunc_del_users_tip"),false,true);
                            new MainLoginDialog(mContext, false, false).show();
                        }else {
                            // With one row left the list wraps its content, matching the setup at
                            // the end of initData.
                            if (users.size()==1){
                                ViewGroup.LayoutParams layoutParams = lv_users.getLayoutParams();
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                lv_users.setLayoutParams(layoutParams);
                            }else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // If the removed account was the one shown, the first remaining account
                        // replaces it; the size check keeps get(0) from running on an empty list.
                        if (users.size() > 0 && userNow.getUId() == tempUser.getUId()){
                            tempUser  = users.get(0);
                            setNowUser();
                        }
                    }
                }).show();
            }
        });
        // A single account makes the list wrap its content instead of keeping the height set in
        // the layout.
        if (users.size()==1){
            ViewGroup.LayoutParams layoutParams = lv_users.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lv_users.setLayoutParams(layoutParams);
        }
    }

    /**
     * Accounts with a phone number show the phone icon and the number; the rest show the user icon
     * and the user name.
     */
    private void setNowUser() {
        if (!TextUtils.isEmpty(tempUser.getPhoneNum())){
            user_icon.setBackground(mContext.getResources().getDrawable(ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_phone")));
            tv_uname.setText(tempUser.getPhoneNum());
        }else{
            user_icon.setBackground(mContext.getResources().getDrawable(ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_user")));
            tv_uname.setText(tempUser.getUName());
        }
        tv_time.setText(SDKUtils.getLastTime(tempUser.getLastLoginTime()));
    }

    /**
     * Keeps showList in step with which panel is visible, so the toggle in onClick knows which way
     * to flip.
     */
    private void isShowList(boolean show){
            showList = show;
            if (show){
                ll_login.setVisibility(View.GONE);
                ll_list.setVisibility(View.VISIBLE);
            }else {
                ll_login.setVisibility(View.VISIBLE);
                ll_list.setVisibility(View.GONE);
            }
    }

    /**
     * adapter must already exist. Edit mode hides ll_edit and shows tv_done; leaving it reverses
     * both.
     */
    private void setEdit(boolean edit){
            isEditing = edit;
            adapter.setEditing(edit);
            if (edit){
                ll_edit.setVisibility(View.GONE);
                tv_done.setVisibility(View.VISIBLE);
            }else {
                ll_edit.setVisibility(View.VISIBLE);
                tv_done.setVisibility(View.GONE);
            }
    }

    /**
     * A touch outside the account list collapses it back to the login panel; in both cases the
     * event still goes on to the dialog's default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        if (SDKUtils.isTouchPointInView(ll_list, x, y)) {
            return super.onTouchEvent(event);
        }else {
            isShowList(false);
            return super.onTouchEvent(event);
        }
    }
}
