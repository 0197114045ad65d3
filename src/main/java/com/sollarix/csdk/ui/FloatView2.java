/*
 * Shows a floating button whose tap opens a SideFragment instead of a popup menu. It keeps the
 * same drag behaviour: the button moves once past the window touch slop, snaps to the nearer edge
 * on release, and after 2 seconds a timer clears the background and tucks the icon half its width
 * toward its edge at half alpha. While the fragment is open the button is hidden, and the
 * fragment's dismiss listener shows it again. The isHided flag turns repeated showFloat or
 * hideFloat calls into no-ops. A red dot can be placed with createRedPoint; it is hidden on
 * touch-down and dropped once a side URL is opened.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

public class FloatView2 extends AFloatView {

    private static final String TAG = FloatView2.class.getSimpleName();
    private String accountUrl;
    /**
     * The base page for the side fragment. Role parameters are appended to it starting with "&",
     * so it is expected to carry a query already.
     */
    private String sideUrl;
    /**
     * Holds the URL last built by showPop or showPopByWin.
     */
    private String tempUrl;
    private ImageView floatIV;
    private SideFragment sideFragment;
    /**
     * Stays null until createRedPoint runs, and is set back to null after a side URL opens.
     */
    private View redPoint;
    /**
     * True while the button is hidden. It is flipped only by showFloat and hideFloat.
     */
    private boolean isHided = false;

    public FloatView2(Activity activity, String accountUrl,String customerUrl, String sideUrl) {
        this(activity,"", accountUrl,customerUrl, sideUrl);
    }

    public FloatView2(Activity mActivity, String position, String accountUrl, String customerUrl, String sideUrl) {
        this.mActivity = mActivity;
        this.accountUrl = accountUrl;
        this.mCustomerUrl = customerUrl;
        this.sideUrl = sideUrl;
        initFloatWindowManage(position);
        initFloat();
        initTimer();
        // initPop runs after initTimer because its dismiss listener calls showFloat, which starts
        // mOutTimer.
        initPop();
    }

    private void initFloat() {
        mParentView = LayoutInflater.from(mActivity).inflate(ResourceHelper.getIdByName(mActivity,"layout","ffunc_float_view2"),null);
        floatIV = (ImageView) mParentView.findViewById(ResourceHelper.getIdByName(mActivity,"id","game_float_iv2"));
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
                return true;
            }
        });
    }

    private void floatEventDown(MotionEvent event) {
        floatIV.clearAnimation();
        mParentView.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_bg_float"));
        if (redPoint != null) {
            redPoint.setVisibility(View.GONE);
        }
        wManager.updateViewLayout(mParentView, wmParams);
        mOutTimer.cancel();
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
        xDownInScreen = xInScreen;
        yDownInScreen = yInScreen;
    }

    private void floatEventMove(MotionEvent event) {
        movedX = event.getRawX() - xInScreen;
        movedY = event.getRawY() - yInScreen;
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();

        int slop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        if (Math.abs(xInScreen - xDownInScreen) >= slop
                || Math.abs(yInScreen - yDownInScreen) >= slop) {
            wmParams.x += movedX;
            wmParams.y += movedY;
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    private void floatEventUp(MotionEvent event) {
        movedX = event.getRawX() - xDownInScreen;
        movedY = event.getRawY() - yDownInScreen;
        int slop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        if (Math.abs(movedX) < slop && Math.abs(movedY) < slop) {
            // When directContact returns false, the tap opens the fragment and hides the button.
            // Otherwise the button stays and the countdown restarts.
            if (!directContact(sideUrl)) {
                showPop();
                hideFloat();
            } else {
                mOutTimer.start();
            }
        } else {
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

    /**
     * The fragment is built once with the account and customer URLs in its arguments. On dismiss,
     * showFloat brings the button back and restarts the timer, because isHided is true then.
     */
    private void initPop(){
        sideFragment = new SideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accountUrl",accountUrl);
        bundle.putString("customerUrl",mCustomerUrl);
        sideFragment.setArguments(bundle);
        sideFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showFloat();
            }
        });
    }

    @Override
    public boolean sideShowing() {
        return sideFragment != null && sideFragment.isShow();
    }


    private void showPop() {
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        // Rebuilds the URL from sideUrl every time, so the parameters are never added twice. For
        // example, base?x=1 with role 7 on server 3 becomes base?x=1&happy=1&roleId=7&serverId=3.
        tempUrl = sideUrl;
        if (roleBean != null) {
            tempUrl += "&happy=1&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
        }
        SDKLogger.d(TAG,"webUrl: "+ tempUrl);
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);
        // The dot was already hidden by floatEventDown on this tap. Dropping the reference stops
        // later touch-downs from changing it.
        if (mParentView != null && redPoint != null) {
            redPoint = null;
        }
    }

    private void initTimer() {
        // This timer matches FloatView's, except that it does not track an expanded flag.
        mOutTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (mActivity.isFinishing() || floatIV == null)
                    return;
                mParentView.setBackground(null);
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
                animationSet.setFillAfter(true);
                floatIV.startAnimation(animationSet);
            }
        };
        mOutTimer.start();
    }

    @Override
    public void showFloat() {
        // Acts only when the button is hidden. After hideFloat, the first showFloat shows it and
        // any second call does nothing.
        if (mParentView != null && isHided) {
            mOutTimer.start();
            mParentView.setVisibility(View.VISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    @Override
    public void hideFloat() {
        if (mParentView != null && !isHided) {
            mOutTimer.cancel();
            // INVISIBLE keeps the view's layout space, where FloatView's hideFloat uses GONE.
            mParentView.setVisibility(View.INVISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    /**
     * Does nothing until the window view exists. It looks up the dot inside the button's layout
     * and places it for the current side.
     */
    public void createRedPoint() {
        if (mParentView == null)
            return;
        redPoint = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_red_point2"));
        showRedPoint();
    }

    private void showRedPoint() {
        if (redPoint == null)
            return;
        // Makes a 10dp square dot 8dp from the top. On LEFT it sits 20dp from the left. On RIGHT
        // it is aligned to the parent end, 20dp from the right.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mActivity, 10), SDKUtils.dip2px(mActivity, 10));
        switch (mHintLocation) {
            case LEFT:
                layoutParams.topMargin = SDKUtils.dip2px(mActivity, 8);
                layoutParams.leftMargin = SDKUtils.dip2px(mActivity, 20);
                break;
            case RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.topMargin = SDKUtils.dip2px(mActivity, 8);
                layoutParams.rightMargin = SDKUtils.dip2px(mActivity, 20);
                break;
            default:
                break;
        }
        redPoint.setLayoutParams(layoutParams);
        redPoint.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_red_point"));
        redPoint.setVisibility(View.VISIBLE);
    }

    public void showPopByWin(String url) {

        // Absolute http(s) URLs are used as given. Anything else is appended to sideUrl, null as
        // nothing.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            tempUrl = url;
        } else {
            tempUrl = sideUrl + (url == null ? "" : url);
        }
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        // Role parameters are added only if the URL does not already contain "&roleId=", so a
        // caller's own role query is left alone.
        if (roleBean != null && !tempUrl.contains("&roleId=")) {
            tempUrl += "&happy=1&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
        }
        SDKLogger.d(TAG,"webUrl: "+ tempUrl);
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);
        // Unlike showPop, this hides the dot before dropping it, because this path may run without
        // a touch-down first.
        if (mParentView != null && redPoint != null) {
            redPoint.setVisibility(View.GONE);
            redPoint = null;
        }
    }

    @Override
    public void removeAllWindow() {
        mOutTimer.cancel();
        if (mActivity != null && !mActivity.isDestroyed()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread, and only while the activity is not destroyed.
                    wManager.removeViewImmediate(mParentView);
                }
            });
        }
    }
}
