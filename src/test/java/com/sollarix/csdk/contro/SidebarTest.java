/*
 * Tests the floating sidebar balls, FloatView2 and FloatSideView, and the side panel web page they
 * open while a player is logged in and in game. Each test builds its ball in hold and puts it into
 * Floating.mFloatView, then drives it with FloatingTest's helpers: taps on the ball, JavaScript
 * bridge calls on the panel's WebView, and touch events. Assertions follow the panel's URL,
 * whether the panel and the ball are showing, and the dialogs, intents, clipboard contents and
 * toasts that bridge calls cause. closeFloat runs before and after each test because Floating
 * keeps its ball and chat fields in static state.
 */
package com.sollarix.csdk.contro;

import static com.sollarix.csdk.ui.FloatingTest.SIDE;
import static com.sollarix.csdk.ui.FloatingTest.child;
import static com.sollarix.csdk.ui.FloatingTest.get;
import static com.sollarix.csdk.ui.FloatingTest.js;
import static com.sollarix.csdk.ui.FloatingTest.loaded;
import static com.sollarix.csdk.ui.FloatingTest.side;
import static com.sollarix.csdk.ui.FloatingTest.sidePage;
import static com.sollarix.csdk.ui.FloatingTest.tap;
import static com.sollarix.csdk.ui.FloatingTest.touch;
import static com.sollarix.psdk.GameRun.click;
import static com.sollarix.psdk.GameRun.shown;
import static com.sollarix.psdk.GameRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollarix.csdk.LoginBase;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.FloatSideView;
import com.sollarix.csdk.ui.FloatView2;
import com.sollarix.csdk.ui.FloatingTest;
import com.sollarix.csdk.ui.GifImageView;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.SettingDialog;
import com.sollarix.csdk.ui.SideFragment;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.server.PlatformServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The sidebar balls and their side panel. Floating.createFloat keeps them behind the package
 * signature check, which a test run's package does not pass; each test begins behind it, making
 * the ball as createFloat does after the check, of the login's floatInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class SidebarTest extends LoginBase {

    private static final String PANEL = SIDE + "&happy=1&roleId=20001&serverId=1";

    /** A chat closed in another test is none of this run's (the fields outlive a test in the JVM). */
    @Before
    @After
    public void closeFloat() {
        // Destroying the ball and clearing the static chat fields keeps each test from seeing a
        // ball or chat time left over from the previous one.
        Floating.getInstance().destroyFloat();
        Floating.qiyuChatUrl = "";
        Floating.qiyuCloseTime = 0;
    }

    /** Logs in, enters the game and holds the sidebar ball of that type where Floating holds it. */
    private <T> T enterGameWith(int type) throws Exception {
        FloatingTest.enterGame(run, type);
        return hold(type);
    }

    /** The sidebar ball of that type of the logged-in player's floatInfo, where Floating holds it. */
    private <T> T hold(int type) {
        // The account and customer URLs carry the current user's token, so hold must come after a
        // login.
        String token = LoginController.getInstance().getCurrUser().getToken();
        String account = PlatformServer.BASE + "/web/account.html?token=" + token;
        String customer = PlatformServer.BASE + "/web/customer.html?token=" + token + "&sdkVersion=5.3.9";
        Floating floating = Floating.getInstance();
        // The previous ball is destroyed first so that it is detached before the new one replaces
        // it.
        floating.destroyFloat();
        // Type 2 makes a FloatView2; any other type makes a FloatSideView, which also takes the
        // server's gif URL.
        floating.mFloatView = type == 2 ? new FloatView2(run.activity, "", account, customer, SIDE)
                : new FloatSideView(run.activity, "", PlatformServer.BASE + "/web/float.gif", account, customer, SIDE);
        // Idling the main looper lets the new ball's views attach before the tests check them.
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked") T ball = (T) floating.mFloatView;
        return ball;
    }

    @Test
    public void floatView2OpensThePanelWithTheRoleAndAnswersItsCalls() throws Exception {
        FloatView2 ball = enterGameWith(2);
        assertTrue(ball.mParentView.isAttachedToWindow());
        tap(child(ball.mParentView, "game_float_iv2"));
        WebView page = sidePage(run.activity);
        // The tap hides the ball (INVISIBLE, still attached) and opens the panel on PANEL.
        assertEquals(View.INVISIBLE, ball.mParentView.getVisibility());
        assertEquals(PANEL, shadowOf(page).getLastLoadedUrl());

        ClipboardManager cm = (ClipboardManager) run.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, "兑换码\"A1\""));
        // showItem 0 hands the clipboard text to the page through icCallBack, with each quote
        // escaped by a backslash in the JavaScript string.
        js(page, "showItem", 0);
        assertEquals("icCallBack(\"兑换码\\\"A1\\\"\")", shadowOf(page).getLastEvaluatedJavascript());
        // showItem 3 copies the wxOfficeNo value from init to the clipboard and shows a
        // NormalDialog; showItem 5 only shows a toast.
        js(page, "showItem", 3);
        assertEquals("游戏公众号", cm.getPrimaryClip().getItemAt(0).getText().toString());
        shown(NormalDialog.class).dismiss();
        js(page, "showItem", 5);
        assertEquals("功能暂未开放", ShadowToast.getTextOfLatestToast());
        js(page, "shareWx", "邀请");
        // shareWx starts an activity in the com.tencent.mm package.
        assertEquals("com.tencent.mm", shadowOf(run.activity).getNextStartedActivity().getComponent().getPackageName());
        // A browser is registered for the link so openUrl can resolve it; the started intent
        // carries the VIEW intent as EXTRA_INTENT.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        String link = PlatformServer.BASE + "/web/customer.html?from=side";
        shadowOf(run.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        js(page, "openUrl", link);
        assertEquals(link, ((Intent) shadowOf(run.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // the account page closes the panel, which comes back when the account page is closed
        js(page, "showItem", 1);
        assertNull(side(run.activity));
        ContactDialog contact = shown(ContactDialog.class);
        // loaded gives the URL of the web view in that container; the token varies, so only the
        // prefix is checked.
        assertTrue(loaded(contact, "web_dia_container").startsWith(PlatformServer.BASE + "/web/account.html?token="));
        click(contact, "web_dia_close");
        assertEquals(PANEL, shadowOf(sidePage(run.activity)).getLastLoadedUrl());

        // showItem 4 opens the customer page, whose URL ends with the version set in hold, and
        // showItem 2 opens the SettingDialog; each closes the panel, so showPopByWin reopens it
        // before the next call.
        js(sidePage(run.activity), "showItem", 4);
        assertNull(side(run.activity));
        assertTrue(loaded(shown(ContactDialog.class), "web_dia_container").endsWith("&sdkVersion=5.3.9"));
        shown(ContactDialog.class).dismiss();
        ball.showPopByWin("");
        js(sidePage(run.activity), "showItem", 2);
        assertNull(side(run.activity));
        shown(SettingDialog.class).dismiss();

        ball.showPopByWin("");
        // The bridge's close removes the panel and makes the ball visible again.
        js(sidePage(run.activity), "close");
        assertNull(side(run.activity));
        assertEquals(View.VISIBLE, ball.mParentView.getVisibility());
    }

    @Test
    public void thePanelComesBackToItsOwnPageAfterALinkToAnotherApp() throws Exception {
        FloatView2 ball = enterGameWith(2);
        tap(child(ball.mParentView, "game_float_iv2"));
        WebView page = sidePage(run.activity);
        // A non-http scheme link is intercepted (true), so the panel never loads it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mqqwpa://im/chat?chat_type=wpa&uin=800000000"));
        // another site opens in the browser, away from the panel's bridge
        String site = "https://www.example.org/news";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, site));
        assertEquals(site, shadowOf(run.activity).getNextStartedActivity().getDataString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        js(page, "showItem", 4);
        assertNull(side(run.activity));
        click(shown(ContactDialog.class), "web_dia_close");
        page = sidePage(run.activity);
        assertEquals(PANEL, shadowOf(page).getLastLoadedUrl());
        // After the customer page is closed the panel is a fresh WebView on PANEL, and a page on
        // the platform's own host is left to the WebView (false).
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, PlatformServer.BASE + "/web/gift.html"));
    }

    @Test
    @Config(qualifiers = "land")
    public void floatSideViewShowsTheServersGifAndThePanelReloadsAfterAnError() throws Exception {
        FloatSideView ball = enterGameWith(1);
        // until polls until the GifImageView has a drawable, null meaning the image has not loaded
        // yet.
        GifImageView gif = (GifImageView) child(ball.mParentView, "game_float_wv");
        // the server's image is 48 px wide, the bundled one 96
        assertEquals(48, (int) until(() -> gif.getDrawable() == null ? null : gif.getDrawable().getIntrinsicWidth()));

        tap(gif);
        SideFragment side = side(run.activity);
        WebView page = (WebView) get(side, "webView");
        // A main-frame request for PANEL, so the error counts as a failure of the panel page
        // itself.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PANEL); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // The error (code -2, connection refused) makes the fragment show ll_tips and hide rl_web;
        // bt_reload hides the tips and loads PANEL again.
        shadowOf(page).getWebViewClient().onReceivedError(page, request, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        View root = side.getView();
        assertEquals(View.VISIBLE, child(root, "ll_tips").getVisibility());
        assertEquals(View.GONE, child(root, "rl_web").getVisibility());
        child(root, "bt_reload").performClick();
        assertEquals(View.GONE, child(root, "ll_tips").getVisibility());
        assertEquals(PANEL, shadowOf(page).getLastLoadedUrl());
        // rl_float_close on the fragment's dialog removes the panel.
        click(side.getDialog(), "rl_float_close");
        assertNull(side(run.activity));

        // showAccountCenter puts its extra parameter after SIDE and before the role parameters.
        sdk().showAccountCenter("&page=gift");
        assertEquals(SIDE + "&page=gift&happy=1&roleId=20001&serverId=1", shadowOf(sidePage(run.activity)).getLastLoadedUrl());
    }

    @Test
    public void theBallLeavesWithAFinishingGame() throws Exception {
        View ball = ((FloatSideView) enterGameWith(1)).mParentView;
        // Finishing the game's activity and logging out detach the ball from the window.
        run.activity.finish();
        sdk().logout();
        assertFalse(ball.isAttachedToWindow());
    }

    @Test
    public void theCashierGoesToThePanelsRechargePage() throws Exception {
        enterGameWith(2);
        sdk().pay(new Payment("cp-1", "gem60", "60钻石", "", 10, 600, ""));
        WebDialog cashier = until(() -> shown(WebDialog.class));
        // The cashier's web view is the first child of web_dia_container; its toFloatWin call
        // closes the cashier and opens the panel on the recharge page.
        js((WebView) ((ViewGroup) child(cashier.getWindow().getDecorView(), "web_dia_container")).getChildAt(0), "toFloatWin", "&page=recharge");
        assertFalse(cashier.isShowing());
        assertEquals(SIDE + "&page=recharge&happy=1&roleId=20001&serverId=1", shadowOf(sidePage(run.activity)).getLastLoadedUrl());
    }

    @Test
    public void theRedPointAndTheBubbleShowUntilThePanelOpens() throws Exception {
        FloatView2 ball = enterGameWith(2);
        // createRedPoint shows float_red_point2 until a tap opens the panel.
        ball.createRedPoint();
        View point = child(ball.mParentView, "float_red_point2");
        assertEquals(View.VISIBLE, point.getVisibility());
        tap(child(ball.mParentView, "game_float_iv2"));
        assertEquals(View.GONE, point.getVisibility());

        // hold(1) replaces the FloatView2 with a FloatSideView; createBubble(3) shows the bubble
        // with the text 3.
        FloatSideView side = hold(1);
        side.createBubble(3);
        TextView bubble = (TextView) child(side.mParentView, "float_bubble");
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("3", bubble.getText().toString());
        // each drag to an edge pulses the bubble again, in place of the last pulse
        int pulses = AnimationHandler.getAnimationCount();
        View gif = child(side.mParentView, "game_float_wv");
        for (int i = 0; i < 2; i++) {
            // Each drag goes down at x 5 on the gif, moves and lifts at x 300 on the same y.
            touch(gif, MotionEvent.ACTION_DOWN, 5, 100);
            touch(gif, MotionEvent.ACTION_MOVE, 300, 100);
            touch(gif, MotionEvent.ACTION_UP, 300, 100);
        }
        assertEquals(pulses, AnimationHandler.getAnimationCount());
        // Opening the panel with showPopByWin hides the bubble.
        side.showPopByWin("&page=mail");
        assertEquals(View.GONE, bubble.getVisibility());
    }
}
