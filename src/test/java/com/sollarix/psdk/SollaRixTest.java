/*
 * Robolectric tests of the SollaRix entry points: init, login, role reports with the heartbeat,
 * pay, exit, behavior reports, reward ads and the crash report. Each test gets a fresh GameRun,
 * which resets the SDK's static state and starts the platform server. The tests then check the
 * GameListener callbacks collected by the run together with the requests the server received.
 * openCashier and leaveForPaymentAppAndClose chain init, login, enter-game and pay so that the pay
 * tests can start from an open cashier page.
 */
package com.sollarix.psdk;

import static com.sollarix.psdk.GameRun.click;
import static com.sollarix.psdk.GameRun.clickText;
import static com.sollarix.psdk.GameRun.shown;
import static com.sollarix.psdk.GameRun.until;
import static com.sollarix.psdk.GameRun.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.psdk.adapter.ChannelAdapter;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.FunImpl;
import com.sollarix.psdk.task.PeriodicThread;
import com.sollarix.psdk.ui.CustomAlertDialog;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.server.PlatformServer;
import com.sollarix.utils.CrashHandler;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SollaRixTest {

    private GameRun run;

    @Before
    public void setUp() throws Exception {
        // GameRun.start first clears the threads and singletons left by earlier tests.
        run = GameRun.start();
    }

    @After
    public void tearDown() {
        // Stopping the server frees it for the next test's start.
        run.stop();
    }

    private static SollaRix sdk() {
        return SollaRix.getInstance();
    }

    private static RoleInfo role(int type, String serverId, String roleId) {
        // Only the type, server and role vary; the name, level and other fields stay fixed.
        return new RoleInfo(type, serverId, "一区", roleId, "勇者", 12, "", "0", 1, 0);
    }

    /** A channel other than the platform's own, without an exit screen of its own. */
    private static class OtherChannel extends ChannelAdapter {
        boolean exited;

        @Override
        protected void payByChannel(RoleInfo roleInfo, Payment payment) {
        }

        @Override
        public boolean hasExitUI() {
            return false;
        }

        @Override
        public void exit() {
            exited = true;
        }
    }

    @Test
    public void initAppliesServerSwitchesThenInitsTheChannel() throws Exception {
        // The server switches, the channel params and the channel are all set before init, so init
        // is the step that applies them.
        run.server.settings().put("crash", 0).put("version", 1);
        sdk().setChannelParams(new JSONObject().put("ffpSDKId", 1003));
        sdk().setChannelPlugin(new OtherChannel());

        run.init();

        assertEquals("onInit 1000", run.last("onInit"));
        // After init the channel is a FunImpl in place of the OtherChannel set above, and the
        // crash handler's switch is off as the server's crash 0 asked.
        assertTrue(sdk().getChannelPlugin() instanceof FunImpl);
        assertFalse(flag(CrashHandler.getInstance(), "isOpen"));
    }

    @Test
    public void initFailsWhenTheServerIsUnreachable() {
        // With the server stopped before init, init answers with failure code 1001.
        run.server.stop();
        run.init();
        assertEquals("onInit 1001", run.last("onInit"));
    }

    @Test
    public void loginVerifiesTheChannelTokenWithThePlatform() {
        run.init();
        String login = run.login();

        // The first verify request carries the channel login's token as channelInfo. The platform
        // token then reaches the game in onLogin and is known to the server.
        JSONObject verify = run.server.received("/fuser/sdk/login").get(0);
        assertEquals(LoginController.getInstance().getToken(), verify.optString("channelInfo"));
        assertEquals("onLogin 1000 " + sdk().getToken(), login);
        assertTrue(run.server.knows(sdk().getToken()));
    }

    @Test
    public void loginPopupMessageIsShownBeforeOnLogin() throws Exception {
        run.server.settings().put("popupMessage", "新服今日开启");
        run.init();
        sdk().login();
        click(until(() -> shown(com.sollarix.csdk.ui.MainLoginDialog.class)), "tv_other_bt");

        // The popup comes first and onLogin is still absent. Only the button whose text is the
        // string resource ffunc_over lets the login through.
        CustomAlertDialog popup = until(() -> shown(CustomAlertDialog.class));
        assertNotNull(withText(popup.getWindow().getDecorView(), "新服今日开启"));
        assertNull(run.last("onLogin"));
        clickText(popup, ResourceHelper.getStringById(run.activity, "ffunc_over"));
        assertEquals("onLogin 1000 " + sdk().getToken(), until(() -> run.last("onLogin")));
    }

    @Test
    public void loginRestrictedByThePlatformShowsItsMessage() throws Exception {
        run.server.settings().put("loginLimitMsg", "当前时段暂停登录");
        run.init();

        // The limit message is both the text of the failed onLogin and the text of an alert
        // dialog.
        assertEquals("onLogin 1001 当前时段暂停登录", run.login());
        assertNotNull(withText(shown(CustomAlertDialog.class).getWindow().getDecorView(), "当前时段暂停登录"));
    }

    @Test
    public void submitRoleDataReportsAndRunsTheHeartbeatWhileInGame() throws Exception {
        run.init();
        run.login();
        // Threads alive before the role enters, so that the new heartbeat can be told apart from
        // the others.
        Set<Thread> before = heartbeats();

        // The report with an empty server id is not sent; only the second submission yields the
        // single report, with dataType 2.
        sdk().submitRoleData(role(RoleInfo.ENTER_GAME, "", "20001"));
        sdk().submitRoleData(role(RoleInfo.ENTER_GAME, "1", "20001"));
        until(() -> run.server.received("/report/c/r").size() == 1);
        JSONObject report = run.server.received("/report/c/r").get(0);
        assertEquals("20001", report.optString("roleId"));
        assertEquals(2, report.optInt("dataType"));
        Set<Thread> started = heartbeats();
        started.removeAll(before);
        // Exactly one new live PeriodicThread appears, and its own isAlive field is true.
        assertEquals(1, started.size());
        assertTrue(flag(started.iterator().next(), "isAlive"));

        // Leaving the game sends a second report and turns that field off.
        sdk().submitRoleData(role(RoleInfo.EXIT_GAME, "1", "20001"));
        until(() -> run.server.received("/report/c/r").size() == 2);
        assertFalse(flag(started.iterator().next(), "isAlive"));
    }

    @Test
    public void levelUpBeforeAnyOtherRoleReportIsSent() {
        run.init();
        sdk().submitRoleData(role(RoleInfo.LEVEL_UP, "1", "20001"));
        until(() -> run.server.received("/report/c/r").size() == 1);
        // A level-up sent before any other role report is still reported, with dataType 3.
        assertEquals(3, run.server.received("/report/c/r").get(0).optInt("dataType"));
    }

    @Test
    public void heartbeatErrorHandlerDoesNotStartItsThreadAgain() throws Exception {
        PeriodicThread beat = new PeriodicThread(new HashMap<>(), null);
        // The handler is taken before start. After the thread has ended, calling it must not
        // throw: starting a finished Thread again would raise IllegalThreadStateException and fail
        // the test.
        Thread.UncaughtExceptionHandler onError = beat.getUncaughtExceptionHandler();
        beat.start();
        beat.interrupt();
        beat.join();
        onError.uncaughtException(beat, new IllegalStateException("boom"));
    }

    /** A switch the object keeps to itself (the crash handler's, the heartbeat's). */
    private static boolean flag(Object o, String name) throws Exception {
        // Looks only at fields declared on the runtime class itself, so a field inherited from a
        // superclass or from Thread, such as a method of the same name, is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(o);
    }

    private static Set<Thread> heartbeats() {
        Set<Thread> set = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Every live PeriodicThread in the JVM, including ones from other tests.
            if (t instanceof PeriodicThread && t.isAlive()) set.add(t);
        }
        return set;
    }

    @Test
    public void payChecksItsArgumentsLocally() {
        run.init();
        Payment payment = new Payment("cp-1", "gem60", "60钻石", "", 10, 600, "");
        // Without a role entered, pay fails at once with "pay params is null".
        sdk().pay(payment);
        assertEquals("onPay 1001 pay params is null", run.last("onPay"));

        sdk().submitRoleData(role(RoleInfo.ENTER_GAME, "1", "20001"));
        // An empty order id and then an amount of 0 are each refused without any request; the last
        // assertion checks that the server got no create call.
        sdk().pay(new Payment("", "gem60", "60钻石", "", 10, 600, ""));
        assertEquals("onPay 1001 order id or product name is empty", run.last("onPay"));
        sdk().pay(new Payment("cp-1", "gem60", "60钻石", "", 10, 0, ""));
        assertEquals("onPay 1001 order amount error!", run.last("onPay"));
        assertTrue(run.server.received("/forder/sdk/create").isEmpty());
    }

    /** Enters the game and pays: the cashier page of the created order opens. */
    private WebDialog openCashier() {
        run.init();
        run.login();
        sdk().submitRoleData(role(RoleInfo.ENTER_GAME, "1", "20001"));
        until(() -> run.server.received("/report/c/r").size() == 1);
        sdk().pay(new Payment("cp-1", "gem60", "60钻石", "", 10, 600, ""));
        // until waits for the cashier dialog, which opens after the order is created.
        return until(() -> shown(WebDialog.class));
    }

    private static WebView page(WebDialog cashier) {
        // The dialog's WebView is child 0 of its web_dia_container.
        return (WebView) ((ViewGroup) cashier.findViewById(ResourceHelper.getIdByName(cashier.getContext(), "id", "web_dia_container"))).getChildAt(0);
    }

    /** The player follows the page's pay button to the payment app, then closes the page. */
    private static void leaveForPaymentAppAndClose(WebDialog cashier) throws Exception {
        WebView page = page(cashier);
        // Fetches the page HTML from the server and takes its first href. The view client must
        // intercept that link (return true), which is how the player leaves for the payment app.
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, m.group(1)));
        }
        // Closing after leaving for the payment app makes the SDK check the order.
        click(cashier, "web_dia_close");
    }

    @Test
    public void payCreatesTheOrderAndReportsItUnpaid() throws Exception {
        WebDialog cashier = openCashier();
        JSONObject create = run.server.received("/forder/sdk/create").get(0);
        assertEquals("cp-1", create.optString("orderId"));
        assertEquals(600, create.optInt("amount"));
        String orderNo = orderNo(cashier);
        // The cashier loads pay.html for the order number the server assigned, and mixed content
        // is never allowed.
        assertEquals(PlatformServer.BASE + "/web/pay.html?orderNo=" + orderNo, shadowOf(page(cashier)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page(cashier).getSettings().getMixedContentMode());

        leaveForPaymentAppAndClose(cashier);
        // The check carries the same order number and, since nothing was paid, reports it unpaid
        // with code 1001.
        assertEquals("onPay 1001 订单未支付", until(() -> run.last("onPay")));
        assertEquals(orderNo, run.server.received("/forder/sdk/check").get(0).optString("orderNo"));
    }

    private static String orderNo(WebDialog cashier) {
        // The greedy .* strips everything through the last "orderNo=", so
        // ".../pay.html?orderNo=123" gives "123".
        return shadowOf(page(cashier)).getLastLoadedUrl().replaceFirst(".*orderNo=", "");
    }

    @Test
    public void payReportsAnOrderThePlayerPaid() throws Exception {
        WebDialog cashier = openCashier();
        String orderNo = orderNo(cashier);
        // Marks the order paid on the server, so the check after closing reports 1000 with the
        // order number.
        assertTrue(PlatformServer.pay(orderNo));

        leaveForPaymentAppAndClose(cashier);
        assertEquals("onPay 1000 " + orderNo, until(() -> run.last("onPay")));
    }

    @Test
    public void payClosedWithoutGoingToPayIsCancelled() {
        // Closing without following the pay link cancels the order, and no check request is sent.
        click(openCashier(), "web_dia_close");
        assertEquals("onPay 1001 订单已取消", until(() -> run.last("onPay")));
        assertTrue(run.server.received("/forder/sdk/check").isEmpty());
    }

    @Test
    public void exitUsesTheChannelsOwnExitScreen() {
        run.init();
        sdk().exit();
        // The platform channel's own exit screen is a NormalDialog, and its right button ends the
        // game with onExit.
        click(until(() -> shown(NormalDialog.class)), "btn_right");
        assertEquals("onExit", run.last("onExit"));
    }

    @Test
    public void exitAsksFirstWhenTheChannelHasNoExitScreen() {
        OtherChannel channel = new OtherChannel();
        sdk().setChannelPlugin(channel);

        sdk().exit();
        // "再玩玩" leaves the channel's exit uncalled; a second exit followed by "退出" calls it.
        clickText(shown(CustomAlertDialog.class), "再玩玩");
        assertFalse(channel.exited);
        sdk().exit();
        clickText(shown(CustomAlertDialog.class), "退出");
        assertTrue(channel.exited);
    }

    @Test
    public void behaviorReportIsSentUntilARoleIsCreated() {
        run.init();
        // The arguments are the data type, the status and the message, as the assertions below
        // read them.
        sdk().callMethod("behaviorReport", 3, 2, "opened");
        until(() -> run.server.received("/user/sdk/behavior/report").size() == 1);

        sdk().submitRoleData(role(RoleInfo.CREATE_ROLE, "1", "20001"));
        // Once a role exists, the type-3 report is dropped but the type-101 one is still sent, so
        // the second report received has dataType 101.
        sdk().callMethod("behaviorReport", 3, 2, "again");
        sdk().callMethod("behaviorReport", 101, 0, "pay page");
        until(() -> run.server.received("/user/sdk/behavior/report").size() == 2);
        List<JSONObject> reports = run.server.received("/user/sdk/behavior/report");
        assertEquals("opened", reports.get(0).optString("message"));
        assertEquals(2, reports.get(0).optInt("status"));
        assertEquals(101, reports.get(1).optInt("dataType"));
    }

    @Test
    public void rewardAdFailsWithoutAnAdsPlugin() {
        String[] failed = new String[1];
        // The failure reaches the callback before showRewardAd returns.
        sdk().showRewardAd(msg -> failed[0] = msg);
        assertEquals("Ads plugin unsupported!", failed[0]);
    }

    @Test
    public void crashSavedByTheLastRunIsReportedOnTheNextStart() throws Exception {
        // A crash text saved in preferences stands for the one left by the previous run.
        SDKUtils.saveSP(run.activity, "ffp_game_crash", "java.lang.IllegalStateException: boom");

        // Starting the application again makes it find the saved crash and send it to /report/h.
        GameRun.freshProcess();

        JSONObject report = until(() -> run.server.received("/report/h").isEmpty() ? null : run.server.received("/report/h").get(0));
        assertEquals(2, report.optInt("dataType"));
        assertEquals("java.lang.IllegalStateException: boom", report.optString("exCause"));
        // The saved text is cleared once the report has been sent, so it is reported only once.
        until(() -> SDKUtils.getSP(run.activity, "ffp_game_crash", "").isEmpty());
    }
}
