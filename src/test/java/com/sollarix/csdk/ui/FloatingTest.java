/*
 * Robolectric tests of the in-game floating ball: dragging it to a screen edge, the entries of its
 * menu, the ball type the server asks for, and the award poll that starts once a role enters the
 * game. The helpers read private SDK fields by reflection, send touches straight to views, find
 * views by resource name and call the page's JavaScript bridge methods directly. WebPagesTest
 * reuses several of these helpers. enterGame takes a run from init through login to one enter-game
 * role report. closeFloat runs before and after each test so that a chat URL or close time left by
 * one test cannot send another test's first tap to customer service.
 */
package com.sollarix.csdk.ui;

import static com.sollarix.psdk.GameRun.click;
import static com.sollarix.psdk.GameRun.shown;
import static com.sollarix.psdk.GameRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.sollarix.csdk.LoginBase;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.psdk.GameRun;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.server.PlatformServer;
import com.sollarix.utils.ResourceHelper;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest extends LoginBase {

    /**
     * Handed out as the server's "sidebar" setting by enterGame.
     */
    public static final String SIDE = PlatformServer.BASE + "/web/account.html?side=1";

    /** A chat closed in another test is none of this run's (the fields outlive a test in the JVM). */
    @Before
    @After
    public void closeFloat() throws Exception {
        Floating.getInstance().destroyFloat();
        Floating.qiyuChatUrl = "";
        Floating.qiyuCloseTime = 0;
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * field with this name, so private fields of base classes are found too.
     */
    public static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // Only the top of the hierarchy has a null superclass, so the NoSuchFieldException
                // is rethrown there instead of looping forever.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /**
     * Writes a static field declared on exactly this class, with no search of superclasses.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Null once Floating has no ball, for example after logout.
     */
    public static AFloatView ball() throws Exception {
        return (AFloatView) get(Floating.getInstance(), "mFloatView");
    }

    /**
     * Down time and event time are both now and the meta state is 0. The event goes straight to
     * the view, not through a window.
     */
    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Down and up land on the same point with no move between them, so the view sees a tap rather
     * than a drag.
     */
    public static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5, 100);
        touch(v, MotionEvent.ACTION_UP, 5, 100);
    }

    /**
     * Resolves the numeric id from its name at run time. The result is null if neither the parent
     * nor any of its descendants has that id.
     */
    public static View child(View parent, String id) {
        return parent.findViewById(ResourceHelper.getIdByName(parent.getContext(), "id", id));
    }

    /** The page's call of the app's "android" bridge, as its script makes it. */
    public static void js(WebView page, String method, Object... args) throws Exception {
        // The shadow keeps each object added with addJavascriptInterface under its name.
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            // Matches on name and argument count only and takes the first match. Declared methods
            // include private ones but leave out inherited ones.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    public static WebView sidePage(Activity a) throws Exception {
        return (WebView) get(side(a), "webView");
    }

    public static String loaded(Dialog d, String container) {
        // The dialogs place their WebView as child 0 of the named container.
        return shadowOf((WebView) ((ViewGroup) child(d.getWindow().getDecorView(), container)).getChildAt(0)).getLastLoadedUrl();
    }

    public static SideFragment side(Activity a) {
        // Idling first lets pending fragment transactions commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        SideFragment f = (SideFragment) a.getFragmentManager().findFragmentByTag("SideFragment");
        // A fragment that exists but is not showing counts as absent.
        return f != null && f.isShow() ? f : null;
    }

    /** Logs in and enters the game (server 1, role 20001) with the server's ball type. */
    public static void enterGame(GameRun run, int ballType) throws Exception {
        // The settings are put before init, so every answer the server gives afterwards carries
        // them.
        run.server.settings().put("floatType", ballType).put("sidebar", SIDE);
        run.init();
        run.login();
        SollaRix.getInstance().submitRoleData(new RoleInfo(RoleInfo.ENTER_GAME, "1", "一区", "20001", "勇者", 12, "", "0", 1, 0));
        // Exactly one role report must arrive; until idles the main looper while it waits.
        until(() -> run.server.received("/report/c/r").size() == 1);
    }

    @Test
    public void floatViewDragsAndItsMenuOpensAccountServiceAndWeChat() throws Exception {
        run.init();
        run.login();
        FloatView ball = (FloatView) ball();
        View icon = child(ball.mParentView, "game_float_iv");

        // Pressed at x 5 and released at x 300, the ball docks at the right edge: its window x
        // becomes screenWidth + 1 and its hint location becomes RIGHT.
        touch(icon, MotionEvent.ACTION_DOWN, 5, 100);
        touch(icon, MotionEvent.ACTION_MOVE, 150, 200);
        touch(icon, MotionEvent.ACTION_UP, 300, 250);
        assertEquals(ball.screenWidth + 1, ball.wmParams.x);
        assertEquals(AFloatView.RIGHT, ball.mHintLocation);

        // The first tap opens the menu; choosing the account entry closes it again.
        tap(icon);
        assertTrue(ball.sideShowing());
        View menu = (View) get(ball, "popMainView");
        child(menu, "float_menu_ll1").performClick();
        assertFalse(ball.sideShowing());
        String account = loaded(shown(ContactDialog.class), "web_dia_container");
        assertTrue(account, account.startsWith(PlatformServer.BASE + "/web/account.html?token="));
        // Closing the chat dialog records the URL it showed in Floating.qiyuChatUrl.
        click(shown(ContactDialog.class), "web_dia_close");
        assertEquals(account, Floating.qiyuChatUrl);

        // closed a moment ago: a tap goes straight back to customer service
        tap(icon);
        assertFalse(ball.sideShowing());
        String customer = loaded(shown(ContactDialog.class), "web_dia_container");
        // The customer URL carries a token and ends with the SDK version.
        assertTrue(customer, customer.startsWith(PlatformServer.BASE + "/web/customer.html?token=") && customer.endsWith("&sdkVersion=5.3.9"));
        click(shown(ContactDialog.class), "web_dia_close");

        // This entry copies its text to the clipboard and then asks, in a NormalDialog, whether to
        // start the app of the package asserted below.
        child(menu, "float_menu_rl").performClick();
        ClipboardManager cm = (ClipboardManager) run.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("游戏公众号", cm.getPrimaryClip().getItemAt(0).getText().toString());
        click(shown(NormalDialog.class), "btn_right");
        assertEquals("com.tencent.mm", shadowOf(run.activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void floatViewSettingIsReadByTheNextLoginAndLongPressLogsOut() throws Exception {
        run.init();
        run.login();
        FloatView ball = (FloatView) ball();
        View menu = (View) get(ball, "popMainView");
        tap(child(ball.mParentView, "game_float_iv"));
        child(menu, "float_menu_ll4").performClick();
        CheckBox auto = (CheckBox) child(shown(SettingDialog.class).getWindow().getDecorView(), "cb_auto_login");
        // Auto-login starts out checked; one click clears it for the next login.
        assertTrue(auto.isChecked());
        auto.performClick();
        shown(SettingDialog.class).dismiss();

        // A long press on the same entry asks for logout instead of opening the settings.
        child(menu, "float_menu_ll4").performLongClick();
        click(shown(NormalDialog.class), "btn_right");
        assertEquals("onLogout", run.last("onLogout"));
        assertNull(ball());

        // After the restart, the cleared setting means the account list is shown and no token
        // login request is sent.
        restart();
        sdk().login();
        until(() -> shown(AccountsDialog.class));
        assertTrue(run.server.received("/user/sdk/login/token").isEmpty());
    }

    @Test
    public void sidebarBallsStayBehindThePackageSignatureCheck() throws Exception {
        // this package is not signed as the platform signs it: a sidebar ball asked for is the plain one
        enterGame(run, 2);
        // Type 2 was asked for, yet the plain FloatView is built.
        assertEquals(FloatView.class, ball().getClass());
    }

    @Test
    public void awardPopupsOpenUntilTheServerSaysStop() throws Exception {
        // award 1 turns the award query on, strategy 0 keeps it polling, and sleepSeconds sets the
        // gap between queries.
        run.server.settings().put("award", 1).put("queryAwardStrategy", 0).put("sleepSeconds", 1);
        enterGame(run, 0);
        // The poll thread is taken now so that the test can later check that it ended.
        Thread poll = (Thread) get(Floating.getInstance(), "sThread");

        // the first query is a minute after entering the game, then every sleepSeconds
        FullScreenWebDialog award = null;
        // A deadline of 90 s is used because the 20 s of until would run out before the first
        // query. The looper is idled every 200 ms so that a dialog posted to it gets shown.
        for (long end = System.currentTimeMillis() + 90_000; award == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            shadowOf(Looper.getMainLooper()).idle();
            award = shown(FullScreenWebDialog.class);
        }
        // The award URL carries the server 1 and role 20001 that enterGame submitted.
        assertEquals(PlatformServer.BASE + "/web/award.html?serverId=1&roleId=20001", loaded(award, "full_web_container"));
        // Strategy 1 is the server's answer that makes the poll thread stop. It is only seen by a
        // later query, so at least two tips requests arrive before the thread ends.
        run.server.settings().put("queryAwardStrategy", 1);
        poll.join(10_000);
        assertFalse(poll.isAlive());
        assertTrue(run.server.received("/red-envelope/sdk/tips").size() >= 2);
    }
}
