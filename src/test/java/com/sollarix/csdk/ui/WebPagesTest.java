/*
 * Robolectric tests of the SDK's web pages. WebActivity is built from an intent carrying "url" and
 * driven through its chrome client, view client and buttons. The pay cashier WebDialog is driven
 * through calls made directly on its JavaScript bridge. Both parts run a logged-in GameRun from
 * LoginBase and reuse FloatingTest's helpers.
 */
package com.sollarix.csdk.ui;

import static com.sollarix.csdk.ui.FloatingTest.child;
import static com.sollarix.csdk.ui.FloatingTest.get;
import static com.sollarix.csdk.ui.FloatingTest.js;
import static com.sollarix.psdk.GameRun.shown;
import static com.sollarix.psdk.GameRun.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollarix.csdk.LoginBase;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.server.PlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends LoginBase {

    /**
     * The ball that login or enterGame creates would otherwise stay in the Floating singleton for
     * the next test.
     */
    @After
    public void closeFloat() throws Exception {
        Floating.getInstance().destroyFloat();
    }

    private WebActivity page(String url) {
        // Builds the activity through its whole setup lifecycle, so its WebView has already loaded
        // the URL when this returns.
        return Robolectric.buildActivity(WebActivity.class, new Intent(run.activity, WebActivity.class).putExtra("url", url)).setup().get();
    }

    @Test
    public void webActivityGoesBackClosesShowsTheTitleTakesAFileAndLogsOut() throws Exception {
        run.init();
        run.login();
        String first = PlatformServer.BASE + "/web/customer.html?from=act";
        WebActivity act = page(first);
        WebView web = (WebView) get(act, "mWeb");
        assertEquals(first, shadowOf(web).getLastLoadedUrl());
        // A title reported by the page is shown in the activity's own title view.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "客服中心");
        assertEquals("客服中心", ((TextView) child(act.getWindow().getDecorView(), "web_act_title")).getText().toString());

        // Holds whatever the file chooser callback receives.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // Handling the file chooser starts an activity for a result; answering it with RESULT_OK
        // and a data URI passes a one-element array to the callback.
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/images/7")}, chosen[0]);

        // the player follows a link of the page
        shadowOf(web).pushEntryToHistory(first);
        // With two history entries, the first back press goes back inside the WebView and leaves
        // the activity open. The second one finishes it.
        shadowOf(web).pushEntryToHistory(PlatformServer.BASE + "/web/customer.html?from=faq");
        child(act.getWindow().getDecorView(), "web_act_back").performClick();
        assertFalse(act.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        child(act.getWindow().getDecorView(), "web_act_back").performClick();
        assertTrue(act.isFinishing());
        // another site opens in the browser, away from the page's bridge
        String site = "https://www.example.org/news";
        // A URL on another host returns true and is opened by an intent. A page on the platform's
        // own host returns false and stays in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site));
        assertEquals(site, shadowOf(act).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PlatformServer.BASE + "/web/faq.html"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        WebActivity other = page(first);
        // The bridge's logout reaches the game as onLogout; the close button then finishes the
        // activity.
        js((WebView) get(other, "mWeb"), "logout");
        assertEquals("onLogout", run.last("onLogout"));
        child(other.getWindow().getDecorView(), "web_act_close").performClick();
        assertTrue(other.isFinishing());
    }

    private WebDialog pay() {
        // A fresh order id from nanoTime keeps the two pays of one test apart.
        sdk().pay(new Payment("cp-" + System.nanoTime(), "gem60", "60钻石", "", 10, 600, ""));
        return until(() -> shown(WebDialog.class));
    }

    @Test
    public void payPageSetsItsTitleGoesBackToTheGameOrToTheSidePage() throws Exception {
        FloatingTest.enterGame(run, 0);
        WebDialog cashier = pay();
        WebView web = (WebView) ((android.view.ViewGroup) child(cashier.getWindow().getDecorView(), "web_dia_container")).getChildAt(0);
        TextView title = (TextView) child(cashier.getWindow().getDecorView(), "web_dia_title");
        // setTitle fills the dialog's title, and inBackPage empties it.
        js(web, "setTitle", "收银台");
        assertEquals("收银台", title.getText().toString());
        js(web, "inBackPage");
        assertEquals("", title.getText().toString());
        // Going back to the game closes the cashier and reports the order as cancelled with code
        // 1001.
        js(web, "backGame");
        assertFalse(cashier.isShowing());
        assertEquals("onPay 1001 订单已取消", until(() -> run.last("onPay")));

        cashier = pay();
        web = (WebView) ((android.view.ViewGroup) child(cashier.getWindow().getDecorView(), "web_dia_container")).getChildAt(0);
        // toFloatWin also closes the cashier, but with the plain ball type 0 no side page opens.
        js(web, "toFloatWin", "&page=recharge");
        assertFalse(cashier.isShowing());
        // the plain ball opens no page by URL (the sidebar balls stay behind the signature check)
        assertNull(FloatingTest.side(run.activity));
    }
}
