/*
 * A login dialog with two modes, password login and SMS code login; isLoginByPwd switches between
 * them by swapping the visible layout, the title, the bottom links and the listener on tv_left.
 * The constructor loads the layout and then calls initView. initView binds the views, prefills the
 * name field from the last logged-in user and calls initListener, which creates the click-listener
 * fields that are attached afterwards. The login button reads isPwdLogin at click time to choose
 * its validation and either ApiClient.login or ApiClient.smsLogin. On success it dismisses the
 * dialog and passes the response to LoginController.loginSuccess. areaCode, set from the area
 * popup, is used both when sending a code and when logging in by SMS.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollarix.csdk.adapter.AreaListAdapter;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.contro.ThirdLoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录框，支持密码登录与验证码登录
 */
public class MainLoginDialog extends BaseDialog {

	private LinearLayout ll_code_login, ll_pwd_login;
	private TextView tv_acode, tv_vcode, tv_left, tv_right, tv_other_bt;
	private ImageView iv_show_pwd, title_left, iv_clear_name, iv_clear_phone;
	private EditText et_phone, et_vcode, et_name, et_pwd;
	private Button btn_login;
	private CheckBox prCheckBox;

	/**
	 * showPwd records whether the password is currently shown in plain text. isPwdLogin picks the
	 * branch in the login listener and is only changed through isLoginByPwd.
	 */
	private boolean showPwd = false, isPwdLogin = false;
	/**
	 * Defaults to 86, the only value that triggers the 11-digit phone check in send_code; a pick
	 * in the area popup replaces it.
	 */
	private int areaCode = 86;
	/**
	 * Built on the first area selection and reused afterwards, so the stored area list is parsed
	 * only once per dialog.
	 */
	private PopupWindow popupWindow;

	public MainLoginDialog(Context context, boolean showBack, boolean isLoginByPwd) {
		super(context);

		setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_main_login"));
		setView(ResourceHelper.getStringById(mContext, "ffunc_register_title"), showBack, false);
		setCancelable(false);

		initView(showBack);
		// Must follow initView, because the mode switch attaches pwd_login or phone_login to
		// tv_left, and those listeners are only created in initListener.
		isLoginByPwd(isLoginByPwd);
	}

	private void initView(boolean showBack) {
		ll_code_login = (LinearLayout) findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_code_login"));
		ll_pwd_login = (LinearLayout) findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_pwd_login"));

		tv_acode = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_area_code"));
		tv_vcode = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_vcode"));
		tv_left = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_left"));
		tv_right = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_right"));
		tv_other_bt = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_other_bt"));
		// A non-empty stored key makes tv_other_bt visible; initVisitor below can also show it.
		String aliPhoneAuthKey = SDKUtils.getSP(mContext, "aliPhoneAuthKey", "");
		if (!TextUtils.isEmpty(aliPhoneAuthKey)) {
			// 开启一键登录
			tv_other_bt.setVisibility(View.VISIBLE);
		}

		iv_show_pwd = (ImageView) findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_show_pwd"));
		title_left = (ImageView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left"));
		et_phone = (EditText) findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
		iv_clear_phone = (ImageView) findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_phone"));
		et_vcode = (EditText) findViewById(ResourceHelper.getIdByName(mContext, "id", "et_vcode"));
		et_name = (EditText) findViewById(ResourceHelper.getIdByName(mContext, "id", "et_name"));
		iv_clear_name = (ImageView) findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_name"));
		UserBean bean = DBHelper.getInstance().getLastLoginUser();
		if (bean != null) {
			String name;
			// A non-empty phone number is preferred as the prefilled name; otherwise the user name
			// is used.
			if (!bean.getPhoneNum().equals("")) {
				name = bean.getPhoneNum();
			} else {
				name = bean.getUName();
			}
			et_name.setText(name);
			// Set by hand because the text watcher that toggles this icon is only added later, in
			// initListener.
			iv_clear_name.setVisibility(View.VISIBLE);
		}
		et_pwd = (EditText) findViewById(ResourceHelper.getIdByName(mContext, "id", "et_pwd"));

		btn_login = (Button) findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_login"));
		prCheckBox = (CheckBox) findViewById(ResourceHelper.getIdByName(mContext, "id", "check_protocol"));
		// Agreement starts unchecked on every open, and both login paths refuse to proceed until
		// it is checked, here or through the protocol dialog's agree callback.
		prCheckBox.setChecked(false);
		findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_check_pr")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new ProtocolDialog(mContext, LoginController.getInstance().getProtocolUrl(),
								new ProtocolDialog.ReadCallBack() {
									@Override
									public void agree() {
										prCheckBox.setChecked(true);
									}

									@Override
									public void denial() {
										prCheckBox.setChecked(false);
									}
								}).show();
					}
				});

		// Must run before the setOnClickListener calls below; until it does, those listener fields
		// are still null.
		initListener();

		title_left.setOnClickListener(back);
		iv_clear_phone.setOnClickListener(clear_phone);
		iv_clear_name.setOnClickListener(clear_id);
		tv_vcode.setOnClickListener(send_code);
		iv_show_pwd.setOnClickListener(show_pwd);
		tv_right.setOnClickListener(forget_pwd);
		btn_login.setOnClickListener(login);

		// Runs last so that its visitor label can overwrite tv_other_bt's text.
		initVisitor();
	}

	/**
	 * Closes this dialog and opens AccountsDialog in its place; it is attached to title_left in
	 * initView.
	 */
	private View.OnClickListener back;

	private void initListener() {
		back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				new AccountsDialog(mContext).show();
			}
		};
		findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_area_code")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideSoftInput();
						// 选择区号弹窗
						selectAreaCode();
					}
				});
		et_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon follows the field's text: hidden when the field is empty, shown
				// otherwise.
				if (TextUtils.isEmpty(et_phone.getText())) {
					iv_clear_phone.setVisibility(View.GONE);
				} else {
					iv_clear_phone.setVisibility(View.VISIBLE);
				}
			}
		});
		et_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(et_name.getText())) {
					iv_clear_name.setVisibility(View.GONE);
				} else {
					iv_clear_name.setVisibility(View.VISIBLE);
				}
			}
		});
		clear_id = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_name.setText("");
			}
		};
		clear_phone = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_phone.setText("");
			}
		};
		send_code = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            // Eleven digits beginning with 1. The pattern is applied only when areaCode is 86;
	            // other area codes only need a non-empty number.
	            final Pattern p = Pattern.compile("^[1][0123456789]\\d{9}$");
	            final String num = et_phone.getText().toString().trim();
	            if (TextUtils.isEmpty(num)) {
	            	ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_hint_phone"), false, true);
	                return;
	            }
	            if(areaCode == 86 && !p.matcher(num).matches()) {
	            	ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_phone_error"), false, true);
	                return;
	            }
	            // Disabled before the request to block repeat sends. It is re-enabled on failure,
	            // or when the countdown finishes.
	            tv_vcode.setEnabled(false);
	            ApiClient.sendVCode(mContext, 1, areaCode, num, new ApiListener() {
	                @Override
	                public void onResponse(JSONObject jObject) {
	                    ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_send_success"), false, true);
	                    // Counts down 60 seconds in 1-second steps, showing the remaining whole
	                    // seconds; for example, 45000 ms left shows "45s".
	                    new CountDownTimer(60000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
								tv_vcode.setText( millisUntilFinished / 1000 + "s" );
							}
							@Override
							public void onFinish() {
								tv_vcode.setEnabled(true);
								tv_vcode.setText(ResourceHelper.getStringById(mContext, "ffunc_send_again"));
							}
						}.start();
	                }

					@Override
					public void onFailed(int code, String msg, JSONObject jObject) {
						ToastUtil.showToast(mContext, msg, false, true);
						tv_vcode.setEnabled(true);
					}
	            });
			}
		};
		show_pwd = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between hidden and visible password input. The cursor is moved back to the
				// end after each input-type change.
				if (showPwd) {
					showPwd = false;
					et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et_pwd.setSelection(et_pwd.length());
					iv_show_pwd.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_hide_pwd"));
				} else {
					showPwd = true;
					et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					et_pwd.setSelection(et_pwd.length());
					iv_show_pwd.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ffunc_ic_show_pwd"));
				}
			}
		};
		login = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				if (isPwdLogin) {
					final String userName = et_name.getText().toString().trim();
					final String pwd = et_pwd.getText().toString();
					// One message covers an empty user name or an empty password.
					if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
						ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_uname_null"), false, true);
						return;
					}
					// Both the user name and the password need at least 6 characters; for example,
					// "abc12" is rejected here.
					if (userName.length() < 6) {
						ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_uname_short"), false, true);
						return;
					}
					if (pwd.length() < 6) {
						ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_pwd_short"), false, true);
						return;
					}
					// The agreement check comes after the field checks, so input errors are
					// reported first.
					if (prCheckBox != null && !prCheckBox.isChecked()) {
						ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_tip_protocol"), false,
								true);
						return;
					}
					ApiClient.login(mContext, userName, pwd, new ApiListener() {
						@Override
						public void onResponse(JSONObject jObject) throws JSONException {
							// Dismisses before handing off. The cast requires mContext to be an
							// Activity, otherwise it throws ClassCastException.
							dismiss();
							LoginController.getInstance().loginSuccess((Activity) mContext, jObject);
						}

						@Override
                        public void onFailed(int code, String msg, JSONObject jsonObject) {
							// optString returns "" for missing keys; no jsonObject (network failure)
							// gives "" too.
							LoginController.showLoginFailedTips(mContext, msg, jsonObject == null ? "" : jsonObject.optString("popupMsg"),
                                    jsonObject == null ? "" : jsonObject.optString("customerURL"));
                        }
					});
				} else {
					final String phone = et_phone.getText().toString().trim();
					final String vCode = et_vcode.getText().toString().trim();
					if (TextUtils.isEmpty(phone)) {
						ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_hint_phone"), false, true);
						return;
					}
					if (TextUtils.isEmpty(vCode)) {
						ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_hint_num"), false, true);
						return;
					}
					if (prCheckBox != null && !prCheckBox.isChecked()) {
						ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_tip_protocol"), false,
								true);
						return;
					}
					// Sends the current areaCode with the phone number; unlike send_code, no
					// phone-format check is done here.
					ApiClient.smsLogin(mContext, areaCode, phone, vCode, new ApiListener() {
						@Override
						public void onResponse(JSONObject jObject) throws JSONException {
							dismiss();
							LoginController.getInstance().loginSuccess((Activity) mContext, jObject);
						}

						@Override
                        public void onFailed(int code, String msg, JSONObject jsonObject) {
							LoginController.showLoginFailedTips(mContext, msg, jsonObject == null ? "" : jsonObject.optString("popupMsg"),
                                    jsonObject == null ? "" : jsonObject.optString("customerURL"));
                        }
					});
				}
			}
		};
		// Opens ForgetPwdDialog on top of this dialog without dismissing it.
		forget_pwd = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				new ForgetPwdDialog(mContext).show();
			}
		};
		// pwd_login and phone_login are attached to tv_left by isLoginByPwd, depending on the
		// current mode.
		pwd_login = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				isLoginByPwd(true);
			}
		};
		phone_login = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				isLoginByPwd(false);
			}
		};
		tv_other_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				// Visitor mode applies when visitors are enabled and ThirdLoginController.checkRet
				// is false, which matches the label set by initVisitor; in every other case
				// one-key login runs.
				if (LoginController.getInstance().isVisitorOn() && !ThirdLoginController.checkRet) {
					// 游客模式
					UserBean visitor = DBHelper.getInstance().getVisitor();
					if (visitor != null) {
						// Logs in again with the stored visitor token. A token error also switches
						// the dialog to password mode, and the failure tips are shown either way.
						ApiClient.token(mContext, visitor.getToken(), new ApiListener() {
							@Override
							public void onResponse(JSONObject jObject) throws JSONException {
								dismiss();
								LoginController.getInstance().loginSuccess((Activity) mContext, jObject);
							}
							@Override
	                        public void onFailed(int code, String msg, JSONObject jsonObject) {
								if (code == ApiClient.CODE_TOKEN_ERROR) {
									isLoginByPwd(true);
								}
								LoginController.showLoginFailedTips(mContext, msg, jsonObject == null ? "" : jsonObject.optString("popupMsg"),
	                                    jsonObject == null ? "" : jsonObject.optString("customerURL"));
	                        }
						});
					} else {
						// 无游客账号，调用游客接口
						if ((System.currentTimeMillis() - lastClick) >= 1000) {
							// lastClick is static, so the 1000 ms throttle holds across dialog
							// instances. For example, a click 500 ms after the last guest request
							// is ignored.
							lastClick = System.currentTimeMillis();
							LoginController.getInstance().guestLogin(mContext, MainLoginDialog.this);
						}
					}
				} else {
					// 一键登录模式
					ThirdLoginController.loginByOneKey((Activity) mContext, MainLoginDialog.this);
				}
			}
		});
	}
	private static long lastClick = 0;

	/**
	 * Shows tv_other_bt when visitors are enabled, and labels it as visitor login only when
	 * checkRet is false.
	 */
	private void initVisitor() {
		if (LoginController.getInstance().isVisitorOn()) {
			tv_other_bt.setVisibility(View.VISIBLE);
			if (!ThirdLoginController.checkRet) {
				tv_other_bt.setText(ResourceHelper.getStringById(mContext, "ffunc_visitor_login"));
			}
		}
	}

	/**
	 * 手机区号
	 */
	private void selectAreaCode() {
		if (popupWindow != null) {
			// The negative y offset equal to ll_code_login's measured height places the popup over
			// the top of that layout instead of below it.
			popupWindow.showAsDropDown(ll_code_login, 0, -ll_code_login.getMeasuredHeight());
		} else {
			final List<String> areas = new ArrayList<String>();
			try {
				// The areas are stored as a JSON array string. Any parse error leaves the list
				// empty, which leads to the toast below.
				String areasStr = SDKUtils.getSP(mContext, "areas", "");
				JSONArray array = new JSONArray(areasStr);
				if (array.length() > 0) {
					for (int i=0; i<array.length(); i++) {
						areas.add(array.getString(i));
					}
				}
			} catch (Exception e) {

			}
			if (areas.size() == 0) {
				ToastUtil.showToast(mContext, ResourceHelper.getStringById(mContext, "ffunc_area_select_tip"), false, true);
				// Returns before popupWindow is assigned, so the next click tries to load the
				// stored areas again.
				return;
			}
			AreaListAdapter adapter = new AreaListAdapter(mContext, areas);
			ListView lv = new ListView(mContext);
			lv.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
			lv.setDividerHeight(1);
			lv.setAdapter(adapter);
			lv.setCacheColorHint(Color.TRANSPARENT);
			lv.setBackgroundColor(Color.WHITE);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					popupWindow.dismiss();
					// Each entry is split on "+", and the second piece is parsed as the code; for
					// example, an entry "X+852" gives areaCode 852.
					String[] split = areas.get(position).split("\\+");
					areaCode = Integer.parseInt(split[1]);
					tv_acode.setText("+" + areaCode);
				}
			});

			// The popup height is 200 dp, raised to 230 dp when tv_other_bt is visible.
			int height = 200;
			if (tv_other_bt.getVisibility() == View.VISIBLE) {
				height = 230;
			}
			popupWindow = new PopupWindow(lv, SDKUtils.dip2px(mContext, 303), SDKUtils.dip2px(mContext, height));
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			popupWindow.setClippingEnabled(false);
			popupWindow.showAsDropDown(ll_code_login, 0, -ll_code_login.getMeasuredHeight());
		}
	}

	/**
	 * 是否密码登录
	 */
	private void isLoginByPwd(boolean byPwd) {
		// Stored for the login listener, which reads it at click time.
		isPwdLogin = byPwd;
		if (byPwd) {
			((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name"))).setText(ResourceHelper
					.getStringById(mContext, "ffunc_login_title"));
			ll_code_login.setVisibility(View.GONE);
			ll_pwd_login.setVisibility(View.VISIBLE);
			tv_right.setVisibility(View.VISIBLE);
			tv_right.setText(ResourceHelper.getStringById(mContext, "ffunc_forget_pwd"));
			tv_left.setText(ResourceHelper.getStringById(mContext, "ffunc_login_phone"));
			tv_left.setOnClickListener(phone_login);
		} else {
			((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name"))).setText(ResourceHelper
					.getStringById(mContext, "ffunc_register_title"));
			ll_pwd_login.setVisibility(View.GONE);
			ll_code_login.setVisibility(View.VISIBLE);
			// The forgot-password link is hidden in code mode.
			tv_right.setVisibility(View.GONE);
			tv_left.setText(ResourceHelper.getStringById(mContext, "ffunc_login_pwd"));
			tv_left.setOnClickListener(pwd_login);
		}
	}

	private View.OnClickListener send_code;
	private View.OnClickListener clear_phone;
	private View.OnClickListener clear_id;
	private View.OnClickListener show_pwd;
	private View.OnClickListener login;
	private View.OnClickListener forget_pwd;
	private View.OnClickListener pwd_login;
	private View.OnClickListener phone_login;

}
