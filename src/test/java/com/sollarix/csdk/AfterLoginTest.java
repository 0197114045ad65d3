package com.sollarix.csdk;

import static com.sollarix.psdk.GameRun.click;
import static com.sollarix.psdk.GameRun.shown;
import static com.sollarix.psdk.GameRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.PhoneBindDialog;
import com.sollarix.csdk.ui.RealNameDialog;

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
        assertEquals(string("ffunc_hint_num"), toast());
        type(bind, "et_code", "000000");
        bindButton.performClick();
        until(() -> "验证码错误".equals(toast()));
        assertNull(run.last("onLogin"));

        send.performClick();
        until(() -> string("ffunc_send_success").equals(toast()));
        type(bind, "et_code", run.server.smsCode("13900139000"));
        bindButton.performClick();
        assertLoggedIn(until(() -> run.last("onLogin")));
        assertTrue(ShadowToast.showedToast(string("ffunc_bind_success")));
        assertEquals("86+13900139000", DBHelper.getInstance().getLastLoginUser().getPhone());
    }

    /** A resident id with its check character. */
    private static String idCard(String first17) {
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
        type(real, "et_id_card", "11010120000101");
        verify.performClick();
        assertEquals(string("ffunc_real_id_error"), toast());
        String id = idCard("11010120000101001");
        type(real, "et_id_card", id.substring(0, 17) + (id.charAt(17) == '1' ? '2' : '1'));
        verify.performClick();
        until(() -> "身份证信息有误".equals(toast()));
        assertTrue(real.isShowing());

        type(real, "et_id_card", id);
        verify.performClick();
        assertLoggedIn(until(() -> run.last("onLogin")));
        int age = Calendar.getInstance().get(Calendar.YEAR) - 2000;
        sdk().queryAntiAddiction();
        assertEquals("onAntiAddiction " + age, run.last("onAntiAddiction"));
        assertEquals(age, DBHelper.getInstance().getLastLoginUser().getAge());
    }

    @Test
    public void closingRealNameSkipsItUnlessItIsForced() throws Exception {
        run.server.settings().put("isOpenedVerify", 1);
        visitorLogin();
        click(until(() -> shown(RealNameDialog.class)), "title_right");
        assertLoggedIn(until(() -> run.last("onLogin")));

        run.server.settings().put("antiAddicationMode", 2);
        assertEquals("onLogin 1001 " + string("ffunc_real_unfinished"), loginBy(() -> {
            sdk().login();
            click(until(() -> shown(RealNameDialog.class)), "title_right");
        }));
        assertNull(shown(RealNameDialog.class));
    }
}
