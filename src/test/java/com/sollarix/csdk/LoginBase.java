package com.sollarix.csdk;

import static com.sollarix.psdk.GameRun.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.ThirdLoginController;
import com.sollarix.csdk.ui.AFloatView;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.psdk.GameRun;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A game run (GameRun) for the tests of the platform's own login SDK, and what a player does on
 * its screens: type into a field, read the tip shown, start the game again on the same device.
 */
public abstract class LoginBase {

    protected GameRun run;

    @Before
    public void setUp() throws Exception {
        run = GameRun.start();
        // Static state from an earlier test in this JVM would otherwise carry into this one, so
        // each test begins as a new process.
        newProcessState();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
        // Cleared again so that no other test class in this JVM inherits the state this test left
        // behind.
        newProcessState();
    }

    /** The one-click and visitor state these classes keep for the process, as a new process has it. */
    private static void newProcessState() throws Exception {
        for (Class<?> type : new Class<?>[]{ThirdLoginController.class, MainLoginDialog.class, PhoneNumberAuthHelper.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only non-final statics are reset, because Field.set on a static final field
                // throws IllegalAccessException.
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                // Booleans become false, longs 0 and everything else null. A static of any other
                // primitive type, such as int, would make set(null, null) throw
                // IllegalArgumentException.
                field.set(null, field.getType() == boolean.class ? false : field.getType() == long.class ? 0L : null);
            }
        }
    }

    private static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the package's own mutable meta-data, so a putString here is seen by the SDK's
        // later reads of it within this test.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    private static String serverHost;

    /**
     * The network fails: the app's server address names a port nothing listens on. (Stopping the
     * server is not enough: another run on the machine may take its port at once.)
     */
    protected static void serverUnreachable() throws IOException {
        // The real host is kept for serverReachable. Calling this twice without serverReachable in
        // between would overwrite it with the dead address.
        serverHost = metaData().getString("FFP_API_HOST");
        // Port 0 lets the system choose a free port. Once the socket closes at the end of the try,
        // nothing listens there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            metaData().putString("FFP_API_HOST", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** The network is back. */
    protected static void serverReachable() {
        // Before any serverUnreachable call serverHost is null, and null is what gets written.
        metaData().putString("FFP_API_HOST", serverHost);
    }

    protected static SollaRix sdk() {
        return SollaRix.getInstance();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Dialog dialog, String idName) {
        // The id is resolved by name at runtime. A wrong T only fails at the caller's assignment,
        // as a ClassCastException.
        return (T) dialog.findViewById(ResourceHelper.getIdByName(dialog.getContext(), "id", idName));
    }

    protected static void type(Dialog dialog, String idName, String text) {
        ((TextView) view(dialog, idName)).setText(text);
    }

    protected String string(String name) {
        return ResourceHelper.getStringById(run.activity, name);
    }

    /** The text of the last plain toast (ToastUtil.showToast). */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first view of that class under root, or null. */
    protected static <T> T find(View root, Class<T> type) {
        // Depth-first and in child order, with root itself checked first.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the floating ball of Floating is on the screen. */
    protected static boolean floatingBallShown() throws Exception {
        Field field = Floating.class.getDeclaredField("mFloatView");
        field.setAccessible(true);
        AFloatView ball = (AFloatView) field.get(Floating.getInstance());
        // A null field means no ball was made. A ball that was made counts only while its parent
        // view is in a window.
        return ball != null && ball.mParentView.isAttachedToWindow();
    }

    /** The game starts again on the same device, against the same server, and inits the SDK. */
    protected void restart() throws Exception {
        // Order matters here. The statics are reset after the process is renewed, the activity is
        // created and resumed before init, and the calls are cleared so that run.last sees only
        // this init's callbacks.
        GameRun.freshProcess();
        newProcessState();
        sdk().onCreate(run.activity);
        sdk().onResume(run.activity);
        run.calls.clear();
        run.init();
    }

    /** The game's login until its next onLogin callback. */
    protected String login() {
        return loginBy(() -> sdk().login());
    }

    /** The game was told of a login with the platform's token. */
    protected static void assertLoggedIn(String onLogin) {
        // Expects result code 1000 and the token the SDK holds once the login is done.
        assertEquals("onLogin 1000 " + sdk().getToken(), onLogin);
    }

    /** Until the onLogin callback that follows the action (a tap). */
    protected String loginBy(Runnable action) {
        // Cleared before the action, so the wait ends on this action's onLogin and not on an
        // earlier one.
        run.calls.clear();
        action.run();
        return until(() -> run.last("onLogin"));
    }
}
