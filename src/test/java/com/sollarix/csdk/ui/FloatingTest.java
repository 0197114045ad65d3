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
import com.sollarix.utils.SignUtils;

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

    static final String SIDE = PlatformServer.BASE + "/web/account.html?side=1";

    /** A chat closed in another test is none of this run's (the fields outlive a test in the JVM). */
    @Before
    @After
    public void closeFloat() throws Exception {
        Floating.getInstance().destroyFloat();
        Floating.qiyuChatUrl = "";
        Floating.qiyuCloseTime = 0;
        set(SignUtils.class, "keyMD5", "");
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static AFloatView ball() throws Exception {
        return (AFloatView) get(Floating.getInstance(), "mFloatView");
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5, 100);
        touch(v, MotionEvent.ACTION_UP, 5, 100);
    }

    static View child(View parent, String id) {
        return parent.findViewById(ResourceHelper.getIdByName(parent.getContext(), "id", id));
    }

    /** The page's call of the app's "android" bridge, as its script makes it. */
    static void js(WebView page, String method, Object... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    static WebView sidePage(Activity a) throws Exception {
        return (WebView) get(side(a), "webView");
    }

    static String loaded(Dialog d, String container) {
        return shadowOf((WebView) ((ViewGroup) child(d.getWindow().getDecorView(), container)).getChildAt(0)).getLastLoadedUrl();
    }

    static SideFragment side(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        SideFragment f = (SideFragment) a.getFragmentManager().findFragmentByTag("SideFragment");
        return f != null && f.isShow() ? f : null;
    }

    /**
     * Logs in and enters the game (server 1, role 20001); a sidebar ball (type 1 or 2) needs the
     * package signed as the platform signs it, which a test run's package is not, so its digest is set.
     */
    static void enterGame(GameRun run, int ballType) throws Exception {
        if (ballType != 0) set(SignUtils.class, "keyMD5", "c469544b845962c3fe042452fcf58077");
        run.server.settings().put("floatType", ballType).put("sidebar", SIDE);
        run.init();
        run.login();
        SollaRix.getInstance().submitRoleData(new RoleInfo(RoleInfo.ENTER_GAME, "1", "一区", "20001", "勇者", 12, "", "0", 1, 0));
    }

    @Test
    public void floatViewDragsAndItsMenuOpensAccountServiceAndWeChat() throws Exception {
        run.init();
        run.login();
        FloatView ball = (FloatView) ball();
        View icon = child(ball.mParentView, "game_float_iv");

        touch(icon, MotionEvent.ACTION_DOWN, 5, 100);
        touch(icon, MotionEvent.ACTION_MOVE, 150, 200);
        touch(icon, MotionEvent.ACTION_UP, 300, 250);
        assertEquals(ball.screenWidth + 1, ball.wmParams.x);
        assertEquals(AFloatView.RIGHT, ball.mHintLocation);

        tap(icon);
        assertTrue(ball.sideShowing());
        View menu = (View) get(ball, "popMainView");
        child(menu, "float_menu_ll1").performClick();
        assertFalse(ball.sideShowing());
        String account = loaded(shown(ContactDialog.class), "web_dia_container");
        assertTrue(account, account.startsWith(PlatformServer.BASE + "/web/account.html?token="));
        click(shown(ContactDialog.class), "web_dia_close");
        assertEquals(account, Floating.qiyuChatUrl);

        // closed a moment ago: a tap goes straight back to customer service
        tap(icon);
        assertFalse(ball.sideShowing());
        String customer = loaded(shown(ContactDialog.class), "web_dia_container");
        assertTrue(customer, customer.startsWith(PlatformServer.BASE + "/web/customer.html?token=") && customer.endsWith("&sdkVersion=5.3.9"));
        click(shown(ContactDialog.class), "web_dia_close");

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
        assertTrue(auto.isChecked());
        auto.performClick();
        shown(SettingDialog.class).dismiss();

        child(menu, "float_menu_ll4").performLongClick();
        click(shown(NormalDialog.class), "btn_right");
        assertEquals("onLogout", run.last("onLogout"));
        assertNull(ball());

        restart();
        sdk().login();
        until(() -> shown(AccountsDialog.class));
        assertTrue(run.server.received("/user/sdk/login/token").isEmpty());
    }

    @Test
    public void floatView2OpensTheSidePageWithTheRoleAndAnswersItsCalls() throws Exception {
        enterGame(run, 2);
        FloatView2 ball = (FloatView2) ball();
        tap(child(ball.mParentView, "game_float_iv2"));
        SideFragment side = side(run.activity);
        assertEquals(View.INVISIBLE, ball.mParentView.getVisibility());
        WebView page = (WebView) get(side, "webView");
        assertEquals(SIDE + "&happy=1&roleId=20001&serverId=1", shadowOf(page).getLastLoadedUrl());

        ClipboardManager cm = (ClipboardManager) run.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, "兑换码\"A1\""));
        js(page, "showItem", 0);
        assertEquals("icCallBack(\"兑换码\\\"A1\\\"\")", shadowOf(page).getLastEvaluatedJavascript());
        js(page, "showItem", 3);
        assertEquals("游戏公众号", cm.getPrimaryClip().getItemAt(0).getText().toString());
        shown(NormalDialog.class).dismiss();
        js(page, "showItem", 5);
        assertEquals("功能暂未开放", ShadowToast.getTextOfLatestToast());
        js(page, "shareWx", "邀请");
        assertEquals("com.tencent.mm", shadowOf(run.activity).getNextStartedActivity().getComponent().getPackageName());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        String link = PlatformServer.BASE + "/web/customer.html?from=side";
        shadowOf(run.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        js(page, "openUrl", link);
        Intent chooser = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // account page: the side page closes, and comes back when the account page is closed
        js(sidePage(run.activity), "showItem", 1);
        assertNull(side(run.activity));
        ContactDialog contact = shown(ContactDialog.class);
        assertTrue(loaded(contact, "web_dia_container").startsWith(PlatformServer.BASE + "/web/account.html?token="));
        click(contact, "web_dia_close");
        assertEquals(SIDE + "&happy=1&roleId=20001&serverId=1", shadowOf(sidePage(run.activity)).getLastLoadedUrl());

        js(sidePage(run.activity), "showItem", 4);
        assertNull(side(run.activity));
        assertTrue(loaded(shown(ContactDialog.class), "web_dia_container").endsWith("&sdkVersion=5.3.9"));
        shown(ContactDialog.class).dismiss();
        ball.showPopByWin("");
        js(sidePage(run.activity), "showItem", 2);
        assertNull(side(run.activity));
        assertTrue(shown(SettingDialog.class) != null);
        shown(SettingDialog.class).dismiss();

        ball.showPopByWin("");
        js(sidePage(run.activity), "close");
        assertNull(side(run.activity));
        assertEquals(View.VISIBLE, ball.mParentView.getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void floatSideViewShowsTheServersGifAndTheSidePageReloadsAfterAnError() throws Exception {
        enterGame(run, 1);
        FloatSideView ball = (FloatSideView) ball();
        GifImageView gif = (GifImageView) child(ball.mParentView, "game_float_wv");
        // the server's image is 48 px wide, the bundled one 96
        assertEquals(48, (int) until(() -> gif.getDrawable() == null ? null : gif.getDrawable().getIntrinsicWidth()));

        tap(gif);
        SideFragment side = side(run.activity);
        WebView page = (WebView) get(side, "webView");
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(SIDE); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        shadowOf(page).getWebViewClient().onReceivedError(page, request, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        View root = side.getView();
        assertEquals(View.VISIBLE, child(root, "ll_tips").getVisibility());
        assertEquals(View.GONE, child(root, "rl_web").getVisibility());
        child(root, "bt_reload").performClick();
        assertEquals(View.GONE, child(root, "ll_tips").getVisibility());
        assertEquals(SIDE + "&happy=1&roleId=20001&serverId=1", shadowOf(page).getLastLoadedUrl());
        click(side.getDialog(), "rl_float_close");
        assertNull(side(run.activity));

        sdk().showAccountCenter("&page=gift");
        assertEquals(SIDE + "&page=gift&happy=1&roleId=20001&serverId=1",
                shadowOf(sidePage(run.activity)).getLastLoadedUrl());
    }

    @Test
    public void awardPopupsOpenUntilTheServerSaysStop() throws Exception {
        run.server.settings().put("award", 1).put("queryAwardStrategy", 0).put("sleepSeconds", 1);
        enterGame(run, 0);
        Thread poll = (Thread) get(Floating.getInstance(), "sThread");

        // the first query is a minute after entering the game, then every sleepSeconds
        FullScreenWebDialog award = null;
        for (long end = System.currentTimeMillis() + 90_000; award == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            shadowOf(Looper.getMainLooper()).idle();
            award = shown(FullScreenWebDialog.class);
        }
        assertEquals(PlatformServer.BASE + "/web/award.html?serverId=1&roleId=20001", loaded(award, "full_web_container"));
        run.server.settings().put("queryAwardStrategy", 1);
        poll.join(10_000);
        assertFalse(poll.isAlive());
        assertTrue(run.server.received("/red-envelope/sdk/tips").size() >= 2);
    }
}
