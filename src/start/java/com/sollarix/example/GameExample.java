/*
 * Plays one session against a PlatformServer that is stopped in finally. Each step makes an SDK
 * call and then waits in until, which spins the main looper until print has set last to the
 * expected prefix or a dialog of the wanted type is showing. The steps have to run in this order,
 * since each waits on the previous answer before the next call.
 */
package com.sollarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.psdk.GameListener;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.server.PlatformServer;
import com.sollarix.utils.ResourceHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's side of the SDK, as a game calls it: its activity hands the lifecycle to SollaRix,
 * then init, login (the player taps the visitor login of the login dialog), enter game, pay (the
 * player opens the payment app from the cashier page, comes back without paying and closes it),
 * exit (the player confirms). Each callback is printed. The platform server is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Forwards only onCreate and onResume to the SDK; the test sets it up before calling init.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SollaRix.getInstance().onCreate(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            SollaRix.getInstance().onResume(this);
        }
    }

    /**
     * The last line printed. It is volatile so the polling loop sees a write from any thread, and
     * empty at first so no prefix matches before the first callback.
     */
    private volatile String last = "";

    @Test
    public void play() throws Exception {
        PlatformServer server = PlatformServer.start();
        try {
            Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            SollaRix.getInstance().init(game, new GameListener() {
                public void onInit(int code) { print("onInit(" + code + ")"); }
                public void onLogin(int code, String msg) { print("onLogin(" + code + ", " + msg + ")"); }
                public void onPay(int code, String msg) { print("onPay(" + code + ", " + msg + ")"); }
                public void onLogout() { print("onLogout()"); }
                public void onExit() { print("onExit()"); }
                public void onAntiAddiction(int age) { print("onAntiAddiction(" + age + ")"); }
            });
            until(() -> last.startsWith("onInit"));

            SollaRix.getInstance().login();
            // until returns the showing login dialog, and the view named tv_other_bt in it is then
            // clicked.
            tap(until(() -> shown(MainLoginDialog.class)), "tv_other_bt");
            until(() -> last.startsWith("onLogin"));

            SollaRix.getInstance().submitRoleData(new RoleInfo(RoleInfo.ENTER_GAME, "1", "一区", "20001", "勇者", 12,
                    "公会", "0", 1, System.currentTimeMillis() / 1000));
            // Waits until the server has recorded a request on that path, then prints the roleName
            // field of the first one.
            until(() -> !server.received("/report/c/r").isEmpty());
            print("role entered: " + server.received("/report/c/r").get(0).optString("roleName"));

            SollaRix.getInstance().pay(new Payment("cp-0001", "gem60", "60钻石", "60钻石", 10, 600, ""));
            WebDialog cashier = until(() -> shown(WebDialog.class));
            // The page is the first child of the container, and the last URL it loaded is the
            // cashier address.
            WebView page = (WebView) ((ViewGroup) cashier.findViewById(id("web_dia_container"))).getChildAt(0);
            String orderUrl = shadowOf(page).getLastLoadedUrl();
            print("cashier page: " + orderUrl);
            String payLink = payLink(orderUrl);
            // Hands the link to the page's WebViewClient directly, as a click on it would.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, payLink);
            // onPay is awaited only after the cashier is closed.
            tap(cashier, "web_dia_close");
            until(() -> last.startsWith("onPay"));

            SollaRix.getInstance().exit();
            // Confirms the exit dialog through its right button.
            tap(until(() -> shown(NormalDialog.class)), "btn_right");
            until(() -> last.startsWith("onExit"));
        } finally {
            server.stop();
        }
    }

    private void print(String line) {
        last = line;
        System.out.println(line);
    }

    /** The payment app link of the cashier page, as the page's pay button holds it. */
    private static String payLink(String pageUrl) throws Exception {
        try (InputStream in = new URL(pageUrl).openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // With no href in the page, find returns false and group throws IllegalStateException,
            // failing the test.
            m.find();
            return m.group(1);
        }
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Returns the first matching dialog that is still showing, or null, which until reads
            // as not ready.
            if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        }
        return null;
    }

    private static void tap(Dialog dialog, String viewId) {
        View v = dialog.findViewById(id(viewId));
        // An id name missing from the layout makes findViewById return null and the click throw.
        v.performClick();
    }

    private static int id(String name) {
        // Resolves the name through ResourceHelper against the activity the SDK reports as main.
        return ResourceHelper.getIdByName(SollaRix.getInstance().getMainActivity(), "id", name);
    }

    /** Runs the main looper until the condition holds (the SDK answers on it), at most 20 s. */
    private static <T> T until(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Runs every task due now on the main looper, so answers the SDK posted there are
            // delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            // Any non-null value except Boolean.FALSE ends the wait and is returned, so a
            // condition can yield a dialog as well as true.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
