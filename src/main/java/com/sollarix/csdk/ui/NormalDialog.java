/*
 * Shows a message with up to two buttons. A button whose text is empty is hidden. Clicking a shown
 * button first dismisses the dialog (for the right button only when mCanDismiss is true) and then
 * calls the given listener, if it is not null.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;

/**
 * 公用弹窗，最多两按钮
 */
public class NormalDialog extends BaseDialog {

	private TextView tv_msg;
	private Button btn_left, btn_right;

	private String content;
	private String btnLeft, btnRight;
	private View.OnClickListener lisLeft, lisRight;

	/**
	 * 通用对话框
	 * 
	 * @param content
	 *            显示文本
	 * @param btnLeft
	 *            左按钮文本
	 * @param lisLeft
	 *            左按钮监听
	 * @param btnRight
	 *            右按钮文本
	 * @param lisRight
	 *            右按钮监听
	 */
	public NormalDialog(Context context, String content, String btnLeft, View.OnClickListener lisLeft, String btnRight,
			View.OnClickListener lisRight) {
		super(context);

		setContentView(ResourceHelper.getIdByName(context, "layout", "ffunc_dialog_normal"));
		this.content = content;
		this.btnLeft = btnLeft;
		this.lisLeft = lisLeft;
		this.btnRight = btnRight;
		this.lisRight = lisRight;

		initView();
	}

	private void initView() {
		tv_msg = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_msg"));
		btn_left = (Button) findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_left"));
		btn_right = (Button) findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_right"));

		// An empty content string leaves the layout's default text in place.
		if (!TextUtils.isEmpty(content)) {
			tv_msg.setText(content);
		}
		if (TextUtils.isEmpty(btnLeft)) {
			btn_left.setVisibility(View.GONE);
		} else {
			btn_left.setText(btnLeft);
			btn_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The left button always dismisses before its listener runs.
					dismiss();
					if (lisLeft != null) {
						lisLeft.onClick(v);
					}
				}
			});
		}
		if (TextUtils.isEmpty(btnRight)) {
			btn_right.setVisibility(View.GONE);
		} else {
			btn_right.setText(btnRight);
			btn_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is read at click time, so calling setCanDismiss after construction
					// still takes effect.
					if (mCanDismiss) {
						dismiss();
					}
					if (lisRight != null) {
						lisRight.onClick(v);
					}
				}
			});

		}
	}
	
	/**
	 * Defaults to true. Setting it false keeps the dialog open when the right button is clicked;
	 * it has no effect on the left button.
	 */
	private boolean mCanDismiss = true;
	public void setCanDismiss(boolean canDismiss) {
		mCanDismiss = canDismiss;
	}
	
}
