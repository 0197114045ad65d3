/*
 * Base for the SDK's dialogs: every instance drops the title bar, goes fullscreen with a
 * transparent background, ignores outside taps and registers itself in LoginController's dialog
 * list, which dismiss later removes it from. onLayoutCallBack sizes and centers the window from
 * the screen size, and setView fills a shared title bar.
 */
package com.sollarix.csdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollarix.csdk.contro.LoginController;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

public class BaseDialog extends Dialog{
	protected Context mContext;
	protected BaseDialog cacheDialog;
	private InputMethodManager inputManager;
	public BaseDialog(Context context) {
	        super(context);
	        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        init(context);
	    }
	
	/**
	 * No InputMethodManager is fetched here, so hideSoftInput does nothing for dialogs built this
	 * way. Shows the loading layout with the given cancelable flag.
	 */
	public BaseDialog(Context context, boolean cancelable){
		super(context);
		init(context);
		setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_loading"));
		setCancelable(cancelable);
	}
	
	 /**
	  * Call after setContentView with a layout holding title_name, title_left and title_right. The
	  * back icon only changes visibility here; the close icon dismisses.
	  */
	 public void setView(String title, boolean isShowBack, boolean isShowClose){
			TextView tvTitle = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name"));
			tvTitle.setText(title);
			ImageView ivLeft = (ImageView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left"));
			if (isShowBack){
				ivLeft.setVisibility(View.VISIBLE);
			}else{
				ivLeft.setVisibility(View .GONE);
			}
			ImageView ivRight = (ImageView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_right"));
			if (isShowClose) {
				ivRight.setVisibility(View.VISIBLE);
				ivRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}else{
				ivRight.setVisibility(View.GONE);
			}
		}
	
	 /**
	  * Runs before any setContentView, as requestWindowFeature requires. The first setFlags sets
	  * FLAG_FULLSCREEN and clears FLAG_ALT_FOCUSABLE_IM, because both are in the mask.
	  */
	 private void init(Context mContext){
			this.mContext = mContext;
			LoginController.getInstance().getDialogs().add(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			setCanceledOnTouchOutside(false);
		}
	 	
	 	@Override
	 	public void dismiss() {
	 		super.dismiss();
	 		if (cacheDialog != null) {
				cacheDialog = null;
			}
			LoginController.getInstance().getDialogs().remove(this);
	 	}
	 	
	 	/**
	 	 * Hides the dialog but leaves it in LoginController's list and keeps cacheDialog.
	 	 */
	 	public void dismissNotRemove(){
	 		super.dismiss();
	 	}

		/**
		 * Only the View overload is sized here; the layout-id overload used by the constructors is
		 * not overridden.
		 */
		@Override
		public void setContentView(View view) {
			int[] xy = onLayoutCallBack();
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(xy[0], xy[1]);
			super.setContentView(view, layoutParams);
		}
		
		/**
		 * Width is the screen's shorter side minus 40dp and height is half the longer side, so the
		 * size does not depend on orientation. Example: 1080x2340 at density 2.75 gives padding
		 * 110, width 970 and height 1170.
		 */
		public int[] onLayoutCallBack(){
			int[] xy = new int[2];
			Window dialogWindow = getWindow();
			WindowManager.LayoutParams windowLayoutParams = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.CENTER);// 设置加载框的布局位置
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mContext.getResources().getDisplayMetrics());
			Point point = SDKUtils.getScreenSize(mContext);
			int x  = Math.min(point.x, point.y);
			int y  = Math.max(point.x, point.y);
			windowLayoutParams.width = x - padding;
			windowLayoutParams.height = y/2;
			dialogWindow.setAttributes(windowLayoutParams);
			xy[0] = windowLayoutParams.width;
			xy[1] = windowLayoutParams.height;
			return xy;
		}

		protected void hideSoftInput(){
			if (inputManager != null && inputManager.isActive()){
				inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

}
