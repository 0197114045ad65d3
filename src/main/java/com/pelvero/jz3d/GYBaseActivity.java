/*
 * Provides the shared base activity for the Unity host. onCreate records the start time, goes full
 * screen and keeps the screen on. It then sets up the resource, language, utility and sensor
 * helpers, gets the SDK bridge from the subclass's initSdkApi and covers the player with a splash
 * image. The splash stays until onGameLaunched is called, which logs the launch time and fades the
 * splash out on the UI thread. Sensor work is paused and resumed with the activity, and the class
 * also offers dialog, toast and relaunch helpers.
 */
package com.pelvero.jz3d;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvero.jz3d.sdk.api.SdkApiBase;
import com.pelvero.jz3d.sensor.SensorHelper;
import com.pelvero.jz3d.utils.LanguageUtil;
import com.pelvero.jz3d.utils.LogUtil;
import com.pelvero.jz3d.utils.ResourceLoader;
import com.pelvero.jz3d.utils.ResourceUtil;
import com.pelvero.jz3d.utils.UtilsHelper;

public abstract class GYBaseActivity extends UnityPlayerActivity
{
    /**
     * Returned by getDefaultLanguage, which subclasses can override to report another code.
     */
    protected static final String DEFAULT_LANGUAGE = "cn";
    /**
     * Wall-clock millis taken in onCreate; onGameLaunched subtracts it to log how long the game
     * took to launch.
     */
    protected long mLaunchTime = 0;
    protected boolean mIsGameLaunched = false;

    protected ImageView mSplashView;
    /**
     * Static, so every instance shares it and each onCreate replaces it; other classes reach the
     * SDK bridge through it.
     */
    public static SdkApiBase sdkApi;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mLaunchTime = System.currentTimeMillis();

        hideVirtualButton();
        setKeepScreenOn( true );

        ResourceLoader.setContext( this );
        LanguageUtil.init( this );
        UtilsHelper.init( this);
        SensorHelper.getInstance().init( this );

        // A null result from the subclass is only reported by a printed stack trace; onCreate
        // carries on and sdkApi stays null.
        sdkApi = initSdkApi();
        if (sdkApi == null) {
            try {
                throw new Exception("initSdkApi function must be overrided!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reset before the splash is shown; only onGameLaunched sets it back to true.
        mIsGameLaunched = false;
        showSplash();
    }

    protected abstract SdkApiBase initSdkApi();

    @Override
    protected void onPause()
    {
        super.onPause();
        SensorHelper.getInstance().pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SensorHelper.getInstance().resume();
    }

    protected void hideVirtualButton()
    {
        Window window = getWindow();
        final WindowManager.LayoutParams attrs = window.getAttributes();
        // Immersive-sticky full screen: the navigation and status bars are hidden, the layout
        // extends behind them, and a swipe shows them only briefly.
        attrs.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
        // Display cutout modes exist from API 28 (P); on those devices content may also draw into
        // short-edge cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        window.setAttributes(attrs);
    }

    protected void setKeepScreenOn( boolean b )
    {
        View v = getWindow().getDecorView();
        v.setKeepScreenOn( b );
    }

    public void showSplash() {
        LogUtil.LOGD("showSplash");
        // Guarded so that at most one splash view is added, and only once the Unity player view
        // exists; the colour and the image are looked up by resource name.
        if (mSplashView == null && mUnityPlayer != null){
            mSplashView = new ImageView(this);
            mSplashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mSplashView.setBackgroundColor(
                    getResources().getColor(ResourceUtil.getColorId(this, "splash_bg_color")));
            mSplashView.setImageResource(ResourceUtil.getDrawableId(this, "launch_screen"));
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mUnityPlayer.addView(mSplashView, params);
        }
    }

    public void hideSplash() {
        LogUtil.LOGD("hideSplash");
        if(mSplashView != null && mUnityPlayer != null){
            // Fades from fully opaque to transparent over 200 ms; the view is removed only when
            // the animation ends.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LogUtil.LOGD("onAnimationEnd");
                    // Clearing the field after removal lets a later showSplash add a fresh view,
                    // and the check limits removal to once per view.
                    if(mSplashView != null){
                        mUnityPlayer.removeView(mSplashView);
                        mSplashView = null;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mSplashView.startAnimation(animation);
        }
    }

    public void onGameLaunched(){
        mIsGameLaunched = true;
        // Logs the millis elapsed since onCreate; for example, a call 3500 ms after onCreate logs
        // "3500ms".
        LogUtil.LOGW("Game launch time: %sms", String.valueOf(System.currentTimeMillis()-mLaunchTime));
        // Posting to the UI thread lets this be called from any thread, since hideSplash changes
        // views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideSplash();
            }
        });
    }

    /**
     * pop alert dialog
     * @return alert dialog
     */
    public AlertDialog showAlertDialog(String title,
                                       String message,
                                       DialogInterface.OnClickListener confirmListener,
                                       String btnConfirm,
                                       DialogInterface.OnClickListener cancelListener,
                                       String btnCancel){
        // builder.show() creates and displays the dialog; returning it lets the caller dismiss it
        // later.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(btnConfirm, confirmListener);
        builder.setNegativeButton(btnCancel, cancelListener);
        return builder.show();
    }

    //show toast
    public void showToast(String msg) {
        this.showToast(msg, Toast.LENGTH_SHORT);
    }

    public void showToast(int msgId){
       this.showToast(msgId, Toast.LENGTH_SHORT);
    }

    public void showToast(String msg, int duration) {
       // Null or empty messages are skipped without showing anything; the resource-id overload has
       // no such check.
       if (msg != null && !msg.equals("")) {
           Toast.makeText(this, msg, duration).show();
       }
    }

    public void showToast(int msgId, int duration){
       Toast.makeText(this,msgId,duration).show();
    }

    /**
     * restart app after specific ms
     * @param delay
     */
    public void relaunchApp(long delay){
        // Non-positive delays fall back to 1000 ms, so relaunchApp(0) restarts about one second
        // later.
        if (delay <= 0){
            delay = 1000;
        }
        PackageManager manager = getBaseContext().getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(getBaseContext().getPackageName());
        // The alarm fires the package's launch intent once (FLAG_ONE_SHOT) at RTC time now +
        // delay; System.exit then ends the current process so that the launch starts fresh.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
        System.exit(0);
    }

    public String getDefaultLanguage() {
        return DEFAULT_LANGUAGE;
    }

}
