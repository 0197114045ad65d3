/*
 * Tests the accounts the SDK saves after a login. On the next start a saved token logs in by
 * itself unless automatic login is off, and a refused token falls back to the password form. The
 * account list dialog picks, adds and deletes accounts, and logout, exit and switchLogin show or
 * hide the floating ball. Each test first calls run.init and run.login to create one saved
 * account, then drives the dialogs by view id name, waiting with until and shown. Results are read
 * from the server's received requests, from toasts and from DBHelper.
 */
package com.sollarix.csdk;

import static com.sollarix.psdk.GameRun.shown;
import static com.sollarix.psdk.GameRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.AccountsDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A device with saved accounts: token login, the account list, logout, switch and exit. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends LoginBase {

    @Test
    public void savedAccountLogsInByItselfAtTheNextStart() throws Exception {
        run.init();
        run.login();
        // The token of the last saved user, which the next start must send to the token login.
        String saved = DBHelper.getInstance().getLastLoginUser().getToken();

        restart();
        assertLoggedIn(login());
        assertEquals(saved, run.server.received("/user/sdk/login/token").get(0).optString("token"));
        // The token login happens without showing the account list.
        assertNull(shown(AccountsDialog.class));

        // with automatic login turned off in the settings, the account list is shown instead
        SDKUtils.saveSP(run.activity, "isAutoLogin", false);
        restart();
        sdk().login();
        until(() -> shown(AccountsDialog.class));
        // Still a single token request, so the list appeared without a new token login.
        assertEquals(1, run.server.received("/user/sdk/login/token").size());
    }

    @Test
    public void refusedTokenOpensThePasswordLoginWithTheTip() throws Exception {
        run.init();
        run.login();
        UserBean user = DBHelper.getInstance().getLastLoginUser();
        user.setToken("expired");
        // The bad token is saved back, so the next start's token login is refused.
        DBHelper.getInstance().saveUser(user);

        restart();
        sdk().login();
        MainLoginDialog dialog = until(() -> shown(MainLoginDialog.class));
        until(() -> "身份验证失败，请重新登录".equals(toast()));
        // The refused token opens the login dialog at its password form, with the saved account
        // name already filled in.
        assertEquals(View.VISIBLE, view(dialog, "ll_pwd_login").getVisibility());
        assertEquals(user.getUName(), ((TextView) view(dialog, "et_name")).getText().toString());
        type(dialog, "et_pwd", "wrong-pwd");
        ((CheckBox) view(dialog, "check_protocol")).setChecked(true);
        view(dialog, "btn_login").performClick();
        until(() -> "账号或密码错误".equals(toast()));

        // server unreachable: the network tip, in the dialog and for the token login
        serverUnreachable();
        ShadowToast.reset();
        type(dialog, "et_pwd", user.getPwd());
        view(dialog, "btn_login").performClick();
        until(() -> string("ffunc_http_error").equals(toast()));
        ShadowToast.reset();
        view(dialog, "tv_other_bt").performClick();
        until(() -> string("ffunc_http_error").equals(toast()));
        ShadowToast.reset();
        sdk().login();
        // A fresh login opens a new MainLoginDialog, not the one already open.
        until(() -> shown(MainLoginDialog.class) != dialog);
        until(() -> string("ffunc_http_error").equals(toast()));
        // None of these failures reached the game as an onLogin.
        assertNull(run.last("onLogin"));
    }

    /** A new row of the list (as the list makes it) showing that name. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built new through getView with no view to reuse, so the search doesn't
            // depend on which rows the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(ResourceHelper.getIdByName(list.getContext(), "id", "ffunc_tv_phone_num"));
            if (name.equals(text.getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static void tap(View row, String idName) {
        row.findViewById(ResourceHelper.getIdByName(row.getContext(), "id", idName)).performClick();
    }

    @Test
    public void accountListPicksAddsAndDeletesAccounts() {
        run.init();
        run.login();
        // The first login is a visitor account; its name is kept to find its row in the list
        // later.
        String visitor = LoginController.getInstance().getCurrUser().getUName();
        sdk().logout();

        // add another account
        sdk().login();
        view(until(() -> shown(AccountsDialog.class)), "ll_add_user").performClick();
        MainLoginDialog add = until(() -> shown(MainLoginDialog.class));
        view(add, "tv_left").performClick();
        type(add, "et_name", "player02");
        type(add, "et_pwd", "secret2");
        ((CheckBox) view(add, "check_protocol")).setChecked(true);
        loginBy(() -> view(add, "btn_login").performClick());
        sdk().logout();

        // pick the visitor from the list and log in
        sdk().login();
        AccountsDialog list = until(() -> shown(AccountsDialog.class));
        view(list, "rl_show_list").performClick();
        assertEquals(View.VISIBLE, view(list, "ll_list").getVisibility());
        ListView users = view(list, "lv_users");
        // Picking a row puts its name in tv_uname and folds the list (ll_list gone).
        tap(row(users, visitor), "ffunc_rl_item");
        assertEquals(visitor, ((TextView) view(list, "tv_uname")).getText().toString());
        assertEquals(View.GONE, view(list, "ll_list").getVisibility());
        assertLoggedIn(loginBy(() -> view(list, "btn_login").performClick()));
        assertEquals(visitor, LoginController.getInstance().getCurrUser().getUName());
        sdk().logout();

        // delete the top one (the current account), then the last
        sdk().login();
        AccountsDialog edit = until(() -> shown(AccountsDialog.class));
        view(edit, "rl_show_list").performClick();
        view(edit, "ll_del_user").performClick();
        // Delete mode shows tv_done.
        assertEquals(View.VISIBLE, view(edit, "tv_done").getVisibility());
        ListView rows = view(edit, "lv_users");
        tap(row(rows, visitor), "ffunc_iv_del_user");
        // Each delete is confirmed in a NormalDialog, where btn_right confirms.
        view(shown(NormalDialog.class), "btn_right").performClick();
        // Idling lets the list's update run before the rows and saved users are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DBHelper.getInstance().getAllUsers().size());
        assertEquals(1, rows.getCount());
        assertEquals("player02", ((TextView) rows.getChildAt(0).findViewById(ResourceHelper.getIdByName(rows.getContext(), "id", "ffunc_tv_phone_num"))).getText().toString());
        // After the visitor is deleted, player02 is the only row and also becomes the selected
        // name.
        assertEquals("player02", ((TextView) view(edit, "tv_uname")).getText().toString());
        tap(row(rows, "player02"), "ffunc_iv_del_user");
        view(shown(NormalDialog.class), "btn_right").performClick();
        // Deleting the last account closes the list with the ffunc_del_users_tip toast and opens
        // the login dialog, and getAllUsers then returns null rather than an empty list.
        assertFalse(edit.isShowing());
        assertEquals(string("ffunc_del_users_tip"), toast());
        assertTrue(shown(MainLoginDialog.class).isShowing());
        assertNull(DBHelper.getInstance().getAllUsers());
    }

    @Test
    public void logoutSwitchAndExit() throws Exception {
        run.init();
        run.login();
        // The floating ball shows only while a player is logged in and in the game.
        assertTrue(floatingBallShown());

        sdk().logout();
        assertEquals("onLogout", run.last("onLogout"));
        assertFalse(floatingBallShown());
        sdk().login();
        AccountsDialog list = until(() -> shown(AccountsDialog.class));
        loginBy(() -> view(list, "btn_login").performClick());
        assertTrue(floatingBallShown());

        // exit asks first: cancel stays in the game
        sdk().exit();
        // btn_left cancels the exit question and btn_right confirms it.
        view(shown(NormalDialog.class), "btn_left").performClick();
        assertNull(run.last("onExit"));
        assertTrue(floatingBallShown());
        sdk().exit();
        view(shown(NormalDialog.class), "btn_right").performClick();
        assertEquals("onExit", run.last("onExit"));
        assertFalse(floatingBallShown());

        // switch account: the list again; its other account opens the login dialog, back returns
        run.calls.clear();
        sdk().switchLogin();
        assertEquals("onLogout", run.last("onLogout"));
        sdk().login();
        view(until(() -> shown(AccountsDialog.class)), "tv_other_user").performClick();
        // title_left goes back from the login dialog to the account list.
        view(until(() -> shown(MainLoginDialog.class)), "title_left").performClick();
        AccountsDialog again = until(() -> shown(AccountsDialog.class));
        // server unreachable: the list stays with the network tip
        serverUnreachable();
        view(again, "btn_login").performClick();
        until(() -> string("ffunc_http_error").equals(toast()));
        // With no server, the list stays open instead of closing.
        assertTrue(again.isShowing());
    }
}
