/*
 * Shows a draggable floating button in a window added through wManager, with a popup menu beside
 * it. A touch on the button runs three steps. Down restores the full look and stops mOutTimer.
 * Move drags the window once the finger passes the window touch slop. Up either treats the gesture
 * as a tap, which toggles the menu or, when directContact returns true, only restarts the timer,
 * or snaps the window to the nearer screen edge. After two seconds idle, mOutTimer strips the
 * backgrounds and slides the icon half its width toward its edge at half alpha. The expanded flag
 * records whether that fade has run, so showFloat knows whether to restart the countdown.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

public class FloatView extends AFloatView implements View.OnClickListener {

    /**
     * Passed to the contact dialog when the float_menu_ll1 item is tapped.
     */
    private String accountUrl;
    /**
     * Read from SDKUtils.getSP under the key "wxOfficeNo". When it is empty the float_menu_rl item
     * is hidden. Otherwise it is copied to the clipboard and put into the tips text on tap.
     */
    private String wxOfficeNo;
    /**
     * Starts true and is set true again on every touch-down. The timer's onFinish sets it false,
     * and showFloat restarts the countdown only while it is still true.
     */
    private boolean expanded = true;
    /**
     * Created once in initFloatMenu and reused for every opening. Each use is guarded by a null
     * check.
     */
    private PopupWindow mPopupWindow;
    private View popMainView;
    private ImageView floatIV;

    public FloatView(Activity activity, String accountUrl, String customerUrl) {
        this(activity, "",accountUrl, customerUrl);
    }

    /**
     * The window setup runs first because initFloat adds the view with wManager and wmParams.
     * initFloatMenu runs after initFloat because it skips creating the popup while floatIV is
     * null.
     */
    public FloatView(Activity mActivity,String position, String accountUrl, String customerUrl) {
        this.mActivity = mActivity;
        this.accountUrl = accountUrl;
        this.mCustomerUrl = customerUrl;
        this.wxOfficeNo = SDKUtils.getSP(mActivity,"wxOfficeNo","示例公众号");
        initFloatWindowManage(position);
        initFloat();
        initFloatMenu();
        initTimer();
    }


    private void initFloat() {

        mParentView = LayoutInflater.from(mActivity).inflate(ResourceHelper.getIdByName(mActivity,"layout","ffunc_float_view"),null);
        floatIV = (ImageView) mParentView.findViewById(ResourceHelper.getIdByName(mActivity,"id","game_float_iv"));
        // The view must be attached here, because every later updateViewLayout call in this class
        // acts on this same view and its params.
        wManager.addView(mParentView, wmParams);

        //悬浮钮触摸
        floatIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        floatEventDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        floatEventMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        floatEventUp(event);
                        break;
                    default:
                        break;
                }
                // Returning true consumes the gesture from ACTION_DOWN on, so MOVE and UP keep
                // arriving here. Returning false on DOWN would stop the later events.
                return true;
            }
        });
    }

    private void floatEventDown(MotionEvent event) {
        // Clears the fill-after rest animation so the icon is drawn untranslated and at full
        // opacity while touched.
        floatIV.clearAnimation();
        mParentView.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_bg_float"));
        mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "ffunc_float_layout")).setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_bg_float_menu"));
        wManager.updateViewLayout(mParentView, wmParams);
        expanded = true;
        // Stops a pending countdown so the fade cannot fire during a drag.
        mOutTimer.cancel();
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
        // The down point is kept apart from xInScreen and yInScreen, which change on every move.
        // floatEventUp measures from it to tell a tap from a drag.
        xDownInScreen = xInScreen;
        yDownInScreen = yInScreen;
    }

    private void floatEventMove(MotionEvent event) {
        // movedX and movedY are deltas from the previous event only, so the window follows the
        // finger step by step. For example, rawX going from 100 to 108 adds 8 to wmParams.x.
        movedX = event.getRawX() - xInScreen;
        movedY = event.getRawY() - yInScreen;
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();

        int slop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        // The gate uses the total distance from the down point. With a slop of 8 px, moves of 5 px
        // and then 4 px leave the window still for the first event and shift it 4 px on the
        // second.
        if (Math.abs(xInScreen - xDownInScreen) >= slop
                || Math.abs(yInScreen - yDownInScreen) >= slop) {
            wmParams.x += movedX;
            wmParams.y += movedY;
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    private void floatEventUp(MotionEvent event) {
        // Unlike during the move, the displacement here is the total since the down point.
        movedX = event.getRawX() - xDownInScreen;
        movedY = event.getRawY() - yDownInScreen;
        int slop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        if (Math.abs(movedX) < slop && Math.abs(movedY) < slop) {
            // A tap while the menu is open only closes it. The dismiss listener then restores the
            // window and restarts the timer.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else {
                if (!directContact("")) {
                    openMenu();
                } else {
                    mOutTimer.start();
                }
            }
        } else {
            // The side is chosen by where the finger is released. For example, with screenWidth
            // 1080, a release at rawX 600 sets x to 1081 and mHintLocation to RIGHT, while a
            // release at 400 sets x to 0 and LEFT.
            if ((int) event.getRawX() < screenWidth / 2) {
                wmParams.x = 0;
                mHintLocation = LEFT;
            } else {
                wmParams.x = screenWidth + 1;
                mHintLocation = RIGHT;
            }
            wManager.updateViewLayout(mParentView, wmParams);
            mOutTimer.start();
        }
    }

    private void initFloatMenu() {
        // The menu view is inflated once and kept, and each opening reuses the same popup.
        popMainView = LayoutInflater.from(mActivity).inflate(ResourceHelper.getIdByName(mActivity, "layout", "ffunc_float_menu"), null);

        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll1")).setOnClickListener(this);
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll2")).setOnClickListener(this);
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_rl")).setOnClickListener(this);
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll4")).setOnClickListener(this);
        // A long press on this item opens a confirmation dialog whose button calls FunSDK logout.
        // A plain click on the same item goes to onClick and opens SettingDialog.
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll4")).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ffunc_logout_tips"), ResourceHelper.getStringById(mActivity, "ffunc_left_no"),
                        null, ResourceHelper.getStringById(mActivity, "ffunc_right_ok"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FunSDK.getInstance().logout();
                    }
                }).show();
                return false;
            }
        });
        if (TextUtils.isEmpty(wxOfficeNo)) {
            popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_rl")).setVisibility(View.GONE);
        }

        // Creates the popup once. It is skipped while floatIV is null, so mPopupWindow then stays
        // null.
        if (mPopupWindow == null) {
            if (floatIV == null)
                return;
            mPopupWindow = new PopupWindow(popMainView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setFocusable(true); //设置这个属性，才能让EditText等获取焦点
            mPopupWindow.setOutsideTouchable(true);//这个属性设置后，点击外部区域会关闭PopupWindows.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With clipping off, the popup may extend past the screen when the button sits at an
            // edge.
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    //恢复窗口UI
                    wmParams.width = SDKUtils.dip2px(mActivity, 54);
                    // Applies the 54dp width set above, shrinking the window that openMenu
                    // widened.
                    wManager.updateViewLayout(mParentView, wmParams);
                    RotateAnimation rotateAnimation = new RotateAnimation(0, -270, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setDuration(300);
                    rotateAnimation.setFillAfter(true);
                    floatIV.startAnimation(rotateAnimation);

                    // The fade countdown begins again only after the menu has closed.
                    mOutTimer.start();
                }
            });
        }


    }

    @Override
    public boolean sideShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }


    private void openMenu() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 270, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        floatIV.startAnimation(rotateAnimation);
        // A measure spec of 0 is UNSPECIFIED, which gives each view its natural size even before
        // it has been laid out.
        floatIV.measure(0, 0);
        popMainView.measure(0, 0);
        // Widens the window to hold the icon, the menu and 10dp of gap. For example, an icon of
        // 150 px, a menu of 400 px and 10dp at density 3 (30 px) give 580 px.
        wmParams.width = floatIV.getMeasuredWidth() + popMainView.getMeasuredWidth() + SDKUtils.dip2px(mActivity, 10);
        wManager.updateViewLayout(mParentView, wmParams);
        int xOffset;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatIV.getLayoutParams();
        // On the left, the icon is pinned to the start and the menu is placed one icon width to
        // its right. On the right, the icon is pinned to the end and the menu is moved left by its
        // own width.
        if (mHintLocation == LEFT) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            xOffset = floatIV.getMeasuredWidth();
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            xOffset = -popMainView.getMeasuredWidth();
        }
        // The negative y offset of one icon height lifts the popup from below the anchor so its
        // top lines up with the icon's top.
        mPopupWindow.showAsDropDown(floatIV, xOffset, -floatIV.getMeasuredHeight());
    }

    private void initTimer() {
        // Counts 2000 ms and ticks every 1000 ms, but onTick does nothing, so only onFinish has an
        // effect.
        mOutTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (mActivity.isFinishing() || floatIV == null)
                    return;
                mParentView.setBackground(null);
                mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "ffunc_float_layout")).setBackground(null);
                // Integer division picks the slide distance. For example, a 150 px icon on the
                // LEFT moves -75 px, so half of it stays on screen.
                int offset = floatIV.getWidth();
                AnimationSet animationSet = new AnimationSet(true);
                TranslateAnimation translateAnimation;
                if (mHintLocation == LEFT) {
                    translateAnimation = new TranslateAnimation(0, -offset / 2, 0, 0);
                } else {
                    translateAnimation = new TranslateAnimation(0, offset / 2, 0, 0);
                }
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(new AlphaAnimation(1F, 0.5F));
                animationSet.setInterpolator(new LinearInterpolator());
                animationSet.setDuration(500);
                // Fill-after holds the tucked, half-faded state until floatEventDown clears the
                // animation.
                animationSet.setFillAfter(true);
                floatIV.startAnimation(animationSet);
                expanded = false;
            }
        };
        mOutTimer.start();
    }

    @Override
    public void onClick(View v) {
        // Every menu item closes the menu before its action runs.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll1")) {
            Floating.getInstance().getContactDialog().show(accountUrl);
        }
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll2")) {
            Floating.getInstance().getContactDialog().show(mCustomerUrl);
        }
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_rl")) {
            String tips;
            // Builds the ffunc_start_wx_tips2 text and copies wxOfficeNo to the clipboard. If
            // either step throws, the ffunc_start_wx_tips1 text is used instead.
            try {
                tips = ResourceHelper.getStringById(mActivity, "ffunc_start_wx_tips2").replace("示例公众号", wxOfficeNo);
                ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setPrimaryClip(ClipData.newPlainText(null, wxOfficeNo));
            } catch (Exception e) {
                tips = ResourceHelper.getStringById(mActivity, "ffunc_start_wx_tips1").replace("示例公众号", wxOfficeNo);
            }
            new NormalDialog(mActivity, tips, ResourceHelper.getStringById(mActivity, "ffunc_cancel"),
                    null, ResourceHelper.getStringById(mActivity, "ffunc_open"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SDKUtils.startWXClient(mActivity);
                }
            }).show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll4")) {
            new SettingDialog(mActivity).show();
        }
    }

    /**
     * 显示悬浮按钮
     */
    @Override
    public void showFloat() {
        // Restarts the countdown only if the icon has not already been tucked away.
        if(expanded){
            mOutTimer.start();
        }
        mParentView.setVisibility(View.VISIBLE);
        wManager.updateViewLayout(mParentView, wmParams);
    }

    /**
     * 隐藏悬浮按钮
     */
    @Override
    public void hideFloat() {
        // Cancelling first stops the fade from running on a view that is hidden.
        mOutTimer.cancel();
        mParentView.setVisibility(View.GONE);
        wManager.updateViewLayout(mParentView, wmParams);
    }

    @Override
    public void removeAllWindow() {
        mOutTimer.cancel();
        // Removal is skipped when the activity is destroyed, which has closed its windows.
        if (mActivity != null && !mActivity.isDestroyed()) {
            // Posting with runOnUiThread makes the window removal run on the UI thread, whatever
            // thread calls this method.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wManager.removeViewImmediate(mParentView);
                }
            });
        }
    }
}
