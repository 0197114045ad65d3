/*
 * Tests the steps the server can ask for after a visitor login, turned on through
 * run.server.settings(): binding a phone, real-name verification, the age then given to the game,
 * and the single-payment limit for a minor. visitorLogin stops at the visitor button, so each test
 * waits for the dialog that the server's reply opens. onLogin reaches the game only once the step
 * is done, or skipped where the settings allow it. Input is checked on the device first, where the
 * toasts come at once, and only then by the server, whose answers are awaited with until.
 */
package com.sollarix.csdk;

import static com.sollarix.psdk.GameRun.click;
import static com.sollarix.psdk.GameRun.shown;
import static com.sollarix.psdk.GameRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.AntiTipsDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.PhoneBindDialog;
import com.sollarix.csdk.ui.RealNameDialog;
import com.sollarix.csdk.ui.WebActivity;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.ui.WebDialog;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the server asks after the login: a phone to bind, the player's real name. */
@RunWith(RobolectricTestRunner.class)
public class AfterLoginTest extends LoginBase {

    /** The visitor login of the login dialog, stopping where the server's next step shows. */
    private void visitorLogin() {
        run.init();
        sdk().login();
        click(until(() -> shown(MainLoginDialog.class)), "tv_other_bt");
    }

    @Test
    public void phoneBindIsAskedWhenTheServerSaysSo() throws Exception {
        run.server.settings().put("bindPhone", 1);
        visitorLogin();
        PhoneBindDialog bind = until(() -> shown(PhoneBindDialog.class));
        String desc = ((TextView) view(bind, "tv_bind_desc")).getText().toString();
        // The bind dialog's text shows the generated visitor name and password.
        assertTrue(desc.contains(LoginController.getInstance().getCurrUser().getUName()));
        assertTrue(desc.contains(LoginController.getInstance().getCurrUser().getPwd()));

        View send = view(bind, "tv_vcode");
        View bindButton = view(bind, "btn_bind");
        bindButton.performClick();
        assertEquals(string("ffunc_hint_phone"), toast());
        type(bind, "et_phone", "2390013900");
        send.performClick();
        assertEquals(string("ffunc_phone_error"), toast());
        type(bind, "et_phone", "13900139000");
        bindButton.performClick();
        // The device checks come in this order: no phone, a phone that fails the format check,
        // then no code. Their toasts show at once, without waiting.
        assertEquals(string("ffunc_hint_num"), toast());
        type(bind, "et_code", "000000");
        bindButton.performClick();
        until(() -> "验证码错误".equals(toast()));
        // The server refuses the wrong code, and the login is not finished.
        assertNull(run.last("onLogin"));

        send.performClick();
        until(() -> string("ffunc_send_success").equals(toast()));
        // The code the server issued for that number.
        type(bind, "et_code", run.server.smsCode("13900139000"));
        bindButton.performClick();
        assertLoggedIn(until(() -> run.last("onLogin")));
        assertTrue(ShadowToast.showedToast(string("ffunc_bind_success")));
        // The bound phone is saved with the "86+" prefix.
        assertEquals("86+13900139000", DBHelper.getInstance().getLastLoginUser().getPhone());
    }

    /** A resident id with its check character. */
    private static String idCard(String first17) {
        // Weights for the first 17 digits; the weighted sum mod 11 picks the check character from
        // "10X98765432", so a remainder of 2 gives 'X'.
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (first17.charAt(i) - '0') * w[i];
        return first17 + "10X98765432".charAt(sum % 11);
    }

    @Test
    public void realNameVerificationGivesTheAgeToTheGame() throws Exception {
        run.server.settings().put("isOpenedVerify", 1).put("idVerifyReward", new org.json.JSONObject().put("desc", "实名送100金币"));
        visitorLogin();
        RealNameDialog real = until(() -> shown(RealNameDialog.class));
        assertEquals("实名送100金币", ((TextView) view(real, "tv_real_reward")).getText().toString());

        View verify = view(real, "btn_verify");
        verify.performClick();
        assertEquals(string("ffunc_real_name_null"), toast());
        type(real, "et_real_name", "张三");
        // 14 digits fail the device check on the id.
        type(real, "et_id_card", "11010120000101");
        verify.performClick();
        assertEquals(string("ffunc_real_id_error"), toast());
        String id = idCard("11010120000101001");
        // A changed check character passes the device check but is refused by the server, and the
        // dialog stays open.
        type(real, "et_id_card", id.substring(0, 17) + (id.charAt(17) == '1' ? '2' : '1'));
        verify.performClick();
        until(() -> "身份证信息有误".equals(toast()));
        assertTrue(real.isShowing());

        type(real, "et_id_card", id);
        verify.performClick();
        assertLoggedIn(until(() -> run.last("onLogin")));
        // The id's birth date is 1 January 2000, so the age is the current year minus 2000.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 2000;
        sdk().queryAntiAddiction();
        assertEquals("onAntiAddiction " + age, run.last("onAntiAddiction"));
        assertEquals(age, DBHelper.getInstance().getLastLoginUser().getAge());

        // an adult's order has no limit
        enterGameAndPay(20000);
        until(() -> shown(WebDialog.class));
    }

    private void enterGameAndPay(int price) {
        sdk().submitRoleData(new RoleInfo(RoleInfo.ENTER_GAME, "1", "一区", "20001", "勇者", 12, "", "0", 1, 0));
        // The role report reaches the server before the payment starts.
        until(() -> run.server.received("/report/c/r").size() == 1);
        sdk().pay(new Payment("cp-1", "gem", "钻石", "", 10, price, ""));
    }

    @Test
    public void aMinorsOrderOverTheSinglePaymentLimitIsRefused() throws Exception {
        run.server.settings().put("isOpenedVerify", 1);
        visitorLogin();
        RealNameDialog real = until(() -> shown(RealNameDialog.class));
        type(real, "et_real_name", "李四");
        // Born on 1 January fourteen years ago, so the player is 14 now.
        type(real, "et_id_card", idCard("110101" + (Calendar.getInstance().get(Calendar.YEAR) - 14) + "0101001"));
        loginBy(() -> click(real, "btn_verify"));

        enterGameAndPay(6000);
        String refused = "根据国家规定，未满16周岁的用户单次充值不得超过50元";
        // The 6000 order is refused; onPay carries 1001 with the same tip that the AntiTipsDialog
        // shows.
        assertEquals("onPay 1001 " + refused, until(() -> run.last("onPay")));
        AntiTipsDialog tips = shown(AntiTipsDialog.class);
        assertEquals(refused, ((TextView) view(tips, "tv_msg")).getText().toString());
        click(tips, "tv_read_anti");
        assertEquals(WebActivity.class.getName(), shadowOf(run.activity).getNextStartedActivity().getComponent().getClassName());
        // tv_read_anti opens WebActivity, and no payment WebDialog is shown.
        assertNull(shown(WebDialog.class));
    }

    @Test
    public void closingRealNameSkipsItUnlessItIsForced() throws Exception {
        run.server.settings().put("isOpenedVerify", 1);
        visitorLogin();
        // title_right closes the dialog without verifying, and the login still completes.
        click(until(() -> shown(RealNameDialog.class)), "title_right");
        assertLoggedIn(until(() -> run.last("onLogin")));

        // With antiAddicationMode 2, closing the dialog ends the login with 1001 and the
        // ffunc_real_unfinished message instead.
        run.server.settings().put("antiAddicationMode", 2);
        assertEquals("onLogin 1001 " + string("ffunc_real_unfinished"), loginBy(() -> {
            sdk().login();
            click(until(() -> shown(RealNameDialog.class)), "title_right");
        }));
        assertNull(shown(RealNameDialog.class));
    }
}
