package com.sollarix.psdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.contro.RedStateThread;
import com.sollarix.csdk.contro.ScheduledThread;
import com.sollarix.csdk.contro.ThirdLoginController;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.psdk.task.PeriodicThread;
import com.sollarix.server.PlatformServer;
import com.sollarix.utils.CrashHandler;
import com.sollarix.utils.ResourceHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A test's run of the game against the SDK: the SDK's process-wide state as a new process has it,
 * the platform server stand-in, a game activity handing its lifecycle to SollaRix, and the
 * GameListener callbacks received ("onInit 1000", "onLogin 1000 token", ...).
 */
public class GameRun {

    public final PlatformServer server;
    public final Activity activity;
    /**
     * Synchronized because callbacks may arrive off the test thread. last() holds the lock while
     * it iterates.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final GameListener listener = new GameListener() {
        public void onInit(int code) { calls.add("onInit " + code); }
        public void onLogin(int code, String msg) { calls.add("onLogin " + code + " " + msg); }
        public void onPay(int code, String msg) { calls.add("onPay " + code + " " + msg); }
        public void onLogout() { calls.add("onLogout"); }
        public void onExit() { calls.add("onExit"); }
        public void onAntiAddiction(int age) { calls.add("onAntiAddiction " + age); }
    };

    public static GameRun start() throws Exception {
        // Reset first, so the server and the activity start against a new SDK state.
        freshProcess();
        return new GameRun(PlatformServer.start());
    }

    private GameRun(PlatformServer server) {
        this.server = server;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onCreate then onResume, in the order an activity's own lifecycle calls them.
        SollaRix.getInstance().onCreate(activity);
        SollaRix.getInstance().onResume(activity);
    }

    public void stop() {
        server.stop();
    }

    /**
     * The threads and static state of the SDK as a new process has them (they outlive a test in the
     * JVM), then the application starts again.
     */
    public static void freshProcess() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only the SDK's own thread types are interrupted. They are not joined, so one may
            // still be finishing when the next test starts.
            if (t instanceof PeriodicThread || t instanceof ScheduledThread || t instanceof RedStateThread) t.interrupt();
        }
        clear(SollaRix.class, "mInstance");
        clear(FunSDK.class, "sInstance");
        clear(LoginController.class, "mLogin");
        clear(Floating.class, "sFloat");
        clear(DBHelper.class, "mHelper");
        clear(CrashHandler.class, "mInstance");
        // the login dialogs' taps are timed on the run's clock, which starts again in each test
        clear(MainLoginDialog.class, "lastClick");
        clear(ThirdLoginController.class, "lastClick");
        clear(ThirdLoginController.class, "checkRet");
        clear(ThirdLoginController.class, "isShowedAuthPage");
        // Runs application start-up again over the cleared singletons, as a process launch would.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Sets a static field to its initial value (null, 0 or false). */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        if (f.getType() == long.class) f.setLong(null, 0);
        else if (f.getType() == boolean.class) f.setBoolean(null, false);
        else f.set(null, null);
    }

    public void init() {
        SollaRix.getInstance().init(activity, listener);
        // Returns on any onInit code, success or failure.
        until(() -> last("onInit"));
    }

    /** Login as the player does on a new device: the visitor login of the login dialog. */
    public String login() {
        SollaRix.getInstance().login();
        // tv_other_bt is the visitor login button.
        click(until(() -> shown(MainLoginDialog.class)), "tv_other_bt");
        return until(() -> last("onLogin"));
    }

    /** The last callback starting with prefix, or null. */
    public String last(String prefix) {
        synchronized (calls) {
            // Newest first, so a repeated callback yields its latest call.
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).startsWith(prefix)) return calls.get(i);
            }
        }
        return null;
    }

    /** Runs the main looper (the SDK answers on it) until the value is there, at most 20 s. */
    public static <T> T until(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Both null and Boolean.FALSE mean not ready yet. Any other value, even 0 or "", is
            // returned.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            // The value is tried once more after the deadline passes, so one that arrives at 20 s
            // still counts.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The pause gives the SDK's background threads time to answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialog first. Dismissed dialogs stay in this list, hence the isShowing check.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
        }
        return null;
    }

    public static void click(Dialog dialog, String idName) {
        // Throws NullPointerException when the dialog has no view with this id.
        dialog.findViewById(ResourceHelper.getIdByName(dialog.getContext(), "id", idName)).performClick();
    }

    /** Taps the view of the dialog showing this text. */
    public static void clickText(Dialog dialog, String text) {
        View v = withText(dialog.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view with text " + text);
        v.performClick();
    }

    public static View withText(View view, String text) {
        // Depth-first, and the first match wins. contentEquals compares the characters only, not
        // any spans.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
