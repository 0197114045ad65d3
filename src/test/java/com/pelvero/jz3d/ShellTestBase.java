package com.pelvero.jz3d;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.pelvero.jz3d.sdk.api.SdkApiBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game activity as the launcher does and gives its sdkApi, as the game holds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase {
    protected GYMainActivity activity;
    protected SdkApiBase sdk;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GYMainActivity.class).setup().get();
        idle();
        sdk = GYBaseActivity.sdkApi;
        UnityPlayer.clearMessages();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button, which must read label, of the dialog on top. */
    protected static void clickPositive(String label) {
        click(DialogInterface.BUTTON_POSITIVE, label);
    }

    /** Presses the button which, reading label, of the dialog on top. */
    protected static void click(int which, String label) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button button = dialog.getButton(which);
        assertEquals(label, button.getText().toString());
        button.performClick();
        idle();
    }

    /** What the game has received since the start, each "Method(param)". */
    protected static List<String> received() {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.getMessages()) {
            out.add(m[1] + "(" + m[2] + ")");
        }
        return out;
    }

    /** Runs code that ends the process; returns the exit status instead of ending the test JVM. */
    @SuppressWarnings("removal")
    protected static int exitStatusOf(Runnable code) {
        final int[] status = {Integer.MIN_VALUE};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            code.run();
        } catch (SecurityException e) {
            // the exit, stopped
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }
}
