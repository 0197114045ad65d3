package com.pelvero.jz3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Properties;

/**
 * The app's start under Robolectric, as a phone starts it: the launcher activity that the
 * manifest names, then each activity that one starts in turn, the privacy consent agreed to on
 * the first start (its screen saved to <build dir>/start/consent.png); then a second start. Every message the game side gets
 * through UnitySendMessage is printed (by the UnityPlayer stand-in), and the screen as the last
 * activity leaves it, its dialogs included, is saved to <build dir>/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Caps the chain so activities that keep starting one another cannot loop forever.
     */
    private static final int MAX_ACTIVITIES = 5;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("start: first start");
        Activity last = launch(app);
        // Saved before the second start replaces the windows on screen.
        File png = new File(buildDir(), "start/screen.png");
        saveScreen(app, png);
        System.out.println("start: screen of " + last.getClass().getName() + " saved to " + png.getAbsolutePath());
        System.out.println("start: second start, consent stored");
        // Cleared so the second start's message count covers that start alone.
        UnityPlayer.clearMessages();
        launch(app);
    }

    /**
     * Starts the launcher activity and follows the activities it starts; where a screen waits on
     * the privacy consent, its picture is saved and the user agrees. Returns the last activity.
     */
    private static Activity launch(Application app) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new AssertionError("the manifest names no launcher activity");
        }
        ActivityController<? extends Activity> controller = null;
        for (int i = 0; intent != null && i < MAX_ACTIVITIES; i++) {
            ComponentName component = resolve(app, intent);
            System.out.println("start: launching " + component.getClassName());
            // forName throws if the resolved class is missing, and asSubclass throws if it is not
            // an Activity.
            Class<? extends Activity> clazz = Class.forName(component.getClassName()).asSubclass(Activity.class);
            intent.setComponent(component);
            // The activity it covers goes to the background, or away if it has finished.
            if (controller != null) {
                controller.pause().stop();
                if (controller.get().isFinishing()) {
                    controller.destroy();
                }
            }
            // setup() runs create, start, postCreate, resume and makes the activity visible.
            controller = Robolectric.buildActivity(clazz, intent).setup();
            // Lets splash timers and background replies run before the next started activity is
            // read.
            settle();
            // Reading the next started activity consumes it; null means this screen started
            // nothing.
            intent = shadowOf(controller.get()).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A consent dialog is recognised by a btn_agree view in the latest dialog that is
            // still showing.
            View agree = dialog == null || !dialog.isShowing() ? null
                    : dialog.findViewById(app.getResources().getIdentifier("btn_agree", "id", app.getPackageName()));
            // Consent is handled only when the screen started nothing, since then it waits on the
            // user.
            if (intent == null && agree != null) {
                File png = new File(buildDir(), "start/consent.png");
                saveScreen(app, png);
                System.out.println("start: privacy consent shown, saved to " + png.getAbsolutePath() + "; agreeing");
                agree.performClick();
                settle();
                intent = shadowOf(controller.get()).getNextStartedActivity();
            }
            // Intents for other apps (a browser, the camera) are not ours to start.
            if (intent != null && resolve(app, intent) == null) {
                System.out.println("start: not following " + intent);
                intent = null;
            }
        }
        // The count covers the whole launch, splash and every screen after it.
        System.out.println("start: game side received " + UnityPlayer.getMessages().size() + " message(s)");
        return controller.get();
    }

    private static ComponentName resolve(Application app, Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // Only activities of this package resolve; another app's handler gives null, which ends
        // the chain.
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Runs the main looper's clock on in steps (delayed work such as a splash's timer included),
     * giving background work real time to post its answers, until a few rounds in a row find
     * nothing queued, or 30 s of the looper's time have passed.
     */
    private static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        // At most 60 rounds of 500 ms, or 30 s of looper time; the loop stops sooner after 5 quiet
        // rounds in a row.
        for (int round = 0; round < 60 && quiet < 5; round++) {
            // Busy if a message is due now or any delayed one is scheduled; a zero next time means
            // nothing is queued.
            boolean busy = !main.isIdle() || !main.getNextScheduledTaskTime().equals(Duration.ZERO);
            main.idleFor(Duration.ofMillis(500));
            quiet = busy ? 0 : quiet + 1;
            // A real sleep gives worker threads time to post their results before the next round.
            Thread.sleep(20);
        }
    }

    private static File buildDir() throws Exception {
        Properties config = new Properties();
        // Robolectric's test config names the resource apk; its parent's parent is taken as the
        // build dir.
        try (InputStream in = AppStart.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile().getParentFile();
    }

    /**
     * Draws every window on the screen, bottom to top (the activity, then its dialogs, dimming
     * behind those that ask for it), each placed by its gravity.
     */
    private static void saveScreen(Application app, File file) throws Exception {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect screen = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        // Windows come in the order they were added, so dialogs are drawn over the activity.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getVisibility() != View.VISIBLE || !(root.getLayoutParams() instanceof WindowManager.LayoutParams)) {
                continue;
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // dimAmount runs 0..1 and is scaled to alpha: 0.6 gives 153, darkening everything
                // drawn so far.
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            Rect frame = new Rect();
            // Places the window at its laid-out size, offset by lp.x and lp.y. A 600x400 centred
            // dialog on a 1080x1920 screen lands at (240, 760).
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), screen, lp.x, lp.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        // Creates the start folder on first use.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
