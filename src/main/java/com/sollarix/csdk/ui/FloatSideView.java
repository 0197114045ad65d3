/*
 * Shows a draggable floating button in the activity's window and opens a side panel dialog when it
 * is tapped. Touch events go through floatEventDown, floatEventMove and floatEventUp, which share
 * the xInScreen/yInScreen and down-point fields set on each press. A tap builds a URL from sideUrl
 * plus role data, shows the one SideFragment made in initPop, and hides the button until the
 * dialog's dismiss listener calls showFloat. A drag moves the window, snaps it to the nearest side
 * edge and then redraws the count bubble that createBubble sets up.
 */
package com.sollarix.csdk.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;

public class FloatSideView extends AFloatView {

    public static final String TAG = "FloatSideView";
    private GifImageView gifView;
    private SideFragment sideFragment;
    private TextView aBubble;
    private AnimatorSet animatorSet;

    private String accountUrl;
    private String sideUrl;
    /**
     * URL most recently handed to the panel; showPop and showPopByWin rebuild it from scratch on
     * every call.
     */
    private String tempUrl;
    /**
     * True while the button is invisible, so repeated showFloat or hideFloat calls do nothing
     * after the first one.
     */
    private boolean isHided = false;


    /**
     * An empty image URL makes initFloat use the bundled drawable instead of loading a remote
     * image.
     */
    public FloatSideView(Activity mActivity, String accountUrl, String customerUrl, String sideUrl) {
        this(mActivity, "", "", accountUrl, customerUrl, sideUrl);
    }

    public FloatSideView(Activity mActivity, String imageUrl, String accountUrl, String customerUrl, String sideUrl) {
        this(mActivity, "", imageUrl, accountUrl, customerUrl, sideUrl);
    }

    /**
     * accountUrl and customerUrl are assigned before initPop, because initPop copies them into the
     * fragment's argument bundle when the fragment is created.
     */
    public FloatSideView(Activity activity, String position, String imageUrl, String accountUrl, String customerUrl,
        String sideUrl) {

        mActivity = activity;
        this.accountUrl = accountUrl;
        this.mCustomerUrl = customerUrl;
        this.sideUrl = sideUrl;

        initFloatWindowManage(position);
        initFloat(imageUrl);
        initPop();
    }

    /**
     * The view is added to the window at once, so the button shows the placeholder drawable while
     * any remote image is still loading.
     */
    private void initFloat(final String imageUrl) {
        mParentView = LayoutInflater.from(mActivity).inflate(
            ResourceHelper.getIdByName(mActivity, "layout", "ffunc_side_float_view"), null);
        gifView = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "game_float_wv"));

        wManager.addView(mParentView, wmParams);

        gifView.setOnTouchListener(new View.OnTouchListener() {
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
                }
                // Returning true consumes every event, so this view gets the whole gesture; other
                // actions such as CANCEL are ignored.
                return true;
            }
        });

        if (TextUtils.isEmpty(imageUrl)) {
            gifView.setImageResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_gif_float"));
        } else {
            // A failed download is only logged and returns null, and onSuccess treats null the
            // same as zero bytes by falling back to the bundled drawable.
            TaskScheduler.execute(new Task<byte[]>() {
                @Override
                public byte[] doInBackground() throws InterruptedException {
                    SDKLogger.d(TAG, "Float image url: " + imageUrl);
                    byte[] image = null;
                    try {
                        image = SDKUtils.loadNetImage(imageUrl);
                    } catch (Exception e) {
                        SDKLogger.e(TAG, "Float image loading exception: " + e);
                    }
                    return image;
                }

                @Override
                public void onSuccess(byte[] result) {
                    SDKLogger.d(TAG, result == null ? "image bytes is null" : "image bytes length=" + result.length);
                    if (result != null && result.length > 0) {
                        gifView.setImageResource(result);
                    } else {
                        gifView.setImageResource(
                            ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_gif_float"));
                    }
                }
            });
        }
    }

    private void floatEventDown(MotionEvent event) {
        // 手指按下时记录必要数据
        if (aBubble != null) {
            aBubble.setVisibility(View.GONE);
        }
        // The press point is stored twice: xInScreen follows the latest point for per-move deltas,
        // while xDownInScreen stays fixed to measure total travel.
        xInScreen = event.getRawX();
        xDownInScreen = xInScreen;
        yInScreen = event.getRawY();
        yDownInScreen = yInScreen;
    }

    private void floatEventMove(MotionEvent event) {
        // This is the step since the previous event, for example 12 when the finger goes from raw
        // x 100 to 112.
        movedX = event.getRawX() - xInScreen;
        movedY = event.getRawY() - yInScreen;
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();

        final ViewConfiguration configuration = ViewConfiguration.get(mActivity);
        // The window moves only once total travel from the press point reaches the window touch
        // slop on either axis. Steps taken before that are tracked but never added to wmParams.
        if ((Math.abs(xInScreen - xDownInScreen)) >= configuration.getScaledWindowTouchSlop() ||
            (Math.abs(yInScreen - yDownInScreen)) >= configuration.getScaledWindowTouchSlop()) {
            wmParams.x += movedX;
            wmParams.y += movedY;
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    private void floatEventUp(MotionEvent event) {
        // Here movedX and movedY mean the total travel from the press point, not the last step.
        movedX = event.getRawX() - xDownInScreen;
        movedY = event.getRawY() - yDownInScreen;

        final ViewConfiguration configuration = ViewConfiguration.get(mActivity);
        // Travel under the slop on both axes counts as a tap. If directContact(sideUrl) returns
        // true, nothing else happens; otherwise the panel opens and the button hides.
        if ((Math.abs(movedX)) < configuration.getScaledWindowTouchSlop()
            && (Math.abs(movedY)) < configuration.getScaledWindowTouchSlop()) {

            if (directContact(sideUrl)) {
                return;
            }

            showPop();
            hideFloat();

        } else {
            // The release point is compared with half the screen width. With screenWidth 1080, a
            // release at x 500 snaps to x 0 (LEFT), and one at 600 snaps to x 1081 (RIGHT).
            if ((int) event.getRawX() < screenWidth / 2) {// 靠左吸附
                wmParams.x = 0;
                mHintLocation = LEFT;
            } else {// 靠右吸附
                wmParams.x = screenWidth + 1;
                mHintLocation = RIGHT;
            }
            wManager.updateViewLayout(mParentView, wmParams);
            // Does nothing unless createBubble has found the bubble and no panel opening has
            // cleared it since.
            showBubble();
        }
    }

    /**
     * 显示 Float
     */
    @Override
    public void showFloat() {
        // The layout is updated after the visibility change so the window manager applies it to
        // the floating window.
        if (mParentView != null && isHided) {
            mParentView.setVisibility(View.VISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    /**
     * 隐藏 Float
     */
    @Override
    public void hideFloat() {
        if (mParentView != null && !isHided) {
            mParentView.setVisibility(View.INVISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    /**
     * The count text is always updated, but the bubble is only made visible and animated when the
     * button is visible and the bubble is hidden. A repeat call while it shows just changes the
     * text and keeps the current animation. After a panel opening clears aBubble, this lookup
     * finds the view again.
     */
    public void createBubble(int bubbleCount) {
        if (mParentView == null) {
            return;
        }

        if (aBubble == null) {
            aBubble = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_bubble"));
        }

        aBubble.setText(String.valueOf(bubbleCount));

        if (mParentView.getVisibility() == View.VISIBLE && aBubble.getVisibility() != View.VISIBLE) {
            showBubble();
        }
    }

    /**
     * Rebuilds both layout params on every call to match mHintLocation: a 48 dp icon and a 10 dp
     * bubble.
     */
    private void showBubble() {
        if (aBubble == null) {
            return;
        }

        RelativeLayout.LayoutParams gifParams = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mActivity, 48),
            SDKUtils.dip2px(mActivity, 48));

        RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mActivity, 10),
            SDKUtils.dip2px(mActivity, 10));

        // 1: 吸附在左侧, 2: 吸附在右侧
        switch (mHintLocation) {
            // At the right edge the icon aligns to the parent's end and the bubble stays at the
            // top-left corner. Its pivot is its own bottom-right corner (10 dp, 10 dp), so it
            // swings about the point nearest the icon.
            case RIGHT:
                gifParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                gifParams.topMargin = SDKUtils.dip2px(mActivity, 6);
                aBubble.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable",
                    "ffunc_bubble_left"));
                msgParams.topMargin = SDKUtils.dip2px(mActivity, 3);
                msgParams.leftMargin = SDKUtils.dip2px(mActivity, 3);
                aBubble.setPivotX(SDKUtils.dip2px(mActivity, 10.f));
                aBubble.setPivotY(SDKUtils.dip2px(mActivity, 10.f));
                break;
            // At the left edge the bubble moves to the top-right corner, and it pivots on its
            // bottom-left corner (0, 10 dp).
            case LEFT:
                gifParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                gifParams.topMargin = SDKUtils.dip2px(mActivity, 6);
                aBubble.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable",
                    "ffunc_bubble_right"));
                msgParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                msgParams.topMargin = SDKUtils.dip2px(mActivity, 3);
                msgParams.rightMargin = SDKUtils.dip2px(mActivity, 3);
                aBubble.setPivotX(0.f);
                aBubble.setPivotY(SDKUtils.dip2px(mActivity, 10.f));
                break;
            // Any other location leaves both params without alignment rules and with zero margins.
            default:
                break;
        }
        gifView.setLayoutParams(gifParams);
        aBubble.setLayoutParams(msgParams);

        aBubble.setVisibility(View.VISIBLE);

        // The three animators repeat forever and reverse each cycle, in place of the previous
        // set. Each 800 ms pass runs 0.8 -> 1.0 -> 1.2 in scale and -15 -> 0 -> 15 degrees in
        // rotation, then plays back.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(aBubble, "scaleX", 0.8f, 1f, 1.2f);
        scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(aBubble, "scaleY", 0.8f, 1f, 1.2f);
        scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(aBubble, "rotation", -15f, 0, 15f);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, rotateAnimator);
        animatorSet.setDuration(800);
        animatorSet.start();
    }

    /**
     * 销毁 Float
     */
    @Override
    public void removeAllWindow() {
        // Nothing is torn down once the activity is destroyed, which has closed its windows. The
        // removal itself runs on the UI thread because window manager calls must come from the
        // thread that added the view.
        if (mActivity == null || mActivity.isDestroyed()) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dismissAllowingStateLoss lets the dialog close even if the activity has already
                // saved its state.
                if (sideFragment != null && sideFragment.isShow()) {
                    sideFragment.dismissAllowingStateLoss();
                }
                wManager.removeViewImmediate(mParentView);
                // With mParentView null, showFloat, hideFloat and createBubble return early from
                // then on.
                mParentView = null;
                gifView = null;
            }
        });
    }

    /**
     * One fragment is created here and reused for every opening. Its dismiss listener undoes the
     * hideFloat done on a tap in floatEventUp.
     */
    private void initPop() {
        sideFragment = new SideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accountUrl", accountUrl);
        bundle.putString("customerUrl", mCustomerUrl);
        sideFragment.setArguments(bundle);
        sideFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showFloat();
            }
        });
    }

    @Override
    public boolean sideShowing() {
        // Reports whether the side panel is open, using the fragment's isShow; false if no
        // fragment exists.
        return sideFragment != null && sideFragment.isShow();
    }

    /**
     * Role data is appended only when a role is known and the URL has no "&roleId=" yet. For
     * example "...?a=1" with role 7 on server 3 becomes "...?a=1&happy=1&roleId=7&serverId=3".
     */
    private void showPop() {
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        tempUrl = sideUrl;
        if (roleBean != null && !tempUrl.contains("&roleId=")) {
            tempUrl += "&happy=1&roleId=" + roleBean.getRoleId() + "&serverId="
                + roleBean.getServerId();
        }
        SDKLogger.d(TAG, "webUrl: " + tempUrl);

        // The finished URL goes to the fragment as the second argument of show.
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);

        // The bubble is hidden and the reference dropped, so showBubble does nothing until
        // createBubble finds the view again.
        if (mParentView != null && aBubble != null) {
            aBubble.setVisibility(View.GONE);
            aBubble = null;
        }
    }

    /**
     * Unlike a tap, this path does not hide the floating button. For example "&tab=2" gives
     * sideUrl + "&tab=2", and role data is then added as in showPop.
     */
    public void showPopByWin(String url) {
        // An argument starting with "http" is used as the full URL. Anything else is treated as a
        // suffix appended to sideUrl, null as nothing.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            this.tempUrl = url;
        } else {
            this.tempUrl = this.sideUrl + (url == null ? "" : url);
        }
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        if (roleBean != null && !this.tempUrl.contains("&roleId=")) {
            this.tempUrl += "&happy=1&roleId=" + roleBean.getRoleId() + "&serverId="
                + roleBean.getServerId();
        }
        SDKLogger.d(TAG, "webUrl: " + this.tempUrl);

        sideFragment.show(mActivity.getFragmentManager(), this.tempUrl);

        if (mParentView != null && aBubble != null) {
            aBubble.setVisibility(View.GONE);
            aBubble = null;
        }
    }
}
