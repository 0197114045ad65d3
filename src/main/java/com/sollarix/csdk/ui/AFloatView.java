/*
 * Base for a floating icon window over an Activity: a subclass sets mActivity, calls
 * initFloatWindowManage with a position code to build the window parameters and starting spot, and
 * implements showing, hiding and removal. wManager is static, so all instances share the one taken
 * from the most recently initialized Activity.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.SDKUtils;

public abstract class AFloatView {
		public Activity mActivity;
	    public static WindowManager wManager = null;// WindowManager类负责添加View到WindowManager
	    public WindowManager.LayoutParams wmParams;
	    /** 屏幕宽度 */ 
	    public int screenWidth;
	    /** 屏幕高度 */
	    public int screenHeight ;
		
	    public float xInScreen;
	    
	    public float yInScreen;
	    
	    public float xDownInScreen;
	    
	    public float yDownInScreen;
	 
		public View mParentView;
	    public static final int LEFT = 1;
	    public static final int RIGHT = 2;
		public static final int TOP = 3;
		public static final int BOTTOM = 4;
		public CountDownTimer mOutTimer;
		public int mHintLocation = LEFT;
		public float movedX,movedY;
    public String mCustomerUrl ="";
	    
    /**
     * mActivity must be set first; the icon is a 54dp square window that never takes focus,
     * positioned from the top-left corner.
     */
    public void initFloatWindowManage(String position){
        wManager = mActivity.getWindowManager();
        screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
        // 设置好悬浮窗的参数
        wmParams = new WindowManager.LayoutParams();
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.width = SDKUtils.dip2px(mActivity, 54F); // 设置图标的高和宽
        wmParams.height = SDKUtils.dip2px(mActivity, 54F);
        wmParams.gravity = Gravity.TOP | Gravity.START;
        initFloatLocation(position);
    }

    /**
     * Position code: L or R picks the edge, and the next two digits give the height as a percent
     * up from the bottom. Empty codes or codes under 3 chars become L66, and digits that fail to
     * parse give 50. Example: L66 on a 2000px-tall screen gives y = 100-66 = 34, so wmParams.y =
     * 680.
     */
    private void initFloatLocation(String position) {
        if (TextUtils.isEmpty(position) || position.length()<3){
				position = "L66";
		}
        String gravity = position.substring(0, 1);
        if ("L".equals(gravity)){
            wmParams.x = 0;
        }else if ("R".equals(gravity)){
            // One pixel past the width pins it to the right edge; any other first letter keeps the
            // default x and LEFT hint.
            wmParams.x = screenWidth + 1;
            mHintLocation = RIGHT;
        }
			int y = 50;
        try{
				y = Integer.parseInt(position.substring(1, 3));
        }catch(NumberFormatException|StringIndexOutOfBoundsException e){}
        y = 100 -y;
        wmParams.y = (screenHeight * y) / 100;
    }
    
    /**
     * Opens the contact dialog and returns true only if the chat URL is set and qiyuCloseTime is
     * within the last 3 minutes (180000 ms); otherwise returns false without showing anything.
     */
    protected boolean directContact(String from){
		if (System.currentTimeMillis() - Floating.qiyuCloseTime <= 1000 * 60 * 3 &&
				!TextUtils.isEmpty(Floating.qiyuChatUrl)) {
				Floating.getInstance().getContactDialog().show(from, mCustomerUrl);
			return true;
		}
		return false;
    }

    public abstract boolean sideShowing();
    
    public abstract void hideFloat();
    
    public abstract void removeAllWindow();
    
    public abstract void showFloat();
}
