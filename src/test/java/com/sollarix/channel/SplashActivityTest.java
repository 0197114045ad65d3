/*
 * Tests SplashActivity's consent step. On a first start it shows a dialog and starts nothing until
 * the player agrees; agreeing then starts GYMainActivity and finishes the splash, and refusing
 * finishes it without starting the game. The second start happens inside the same test, so
 * whatever agreeing stored is still in place, and the splash then goes straight to the game
 * without a dialog.
 */
package com.sollarix.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.pelvero.jz3d.GYMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Activity startSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idles the main looper 5 s ahead, so the splash's delayed work has run before any check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return splash;
    }

    private static void click(Dialog dialog, String id) {
        // The button ids are looked up by name in the app's resources at runtime.
        dialog.findViewById(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(id, "id", RuntimeEnvironment.getApplication().getPackageName())).performClick();
    }

    @Test
    public void firstStartAsksConsentThenGoesToTheGameAndSecondStartGoesStraight() {
        Activity splash = startSplash();
        assertNull(shadowOf(splash).getNextStartedActivity());
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());

        click(consent, "btn_agree");
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(GYMainActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Clearing the dialog record lets the assertNull below show that the second start opened
        // no dialog at all.
        ShadowDialog.reset();
        Activity second = startSplash();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(GYMainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingConsentLeavesWithoutTheGame() {
        Activity splash = startSplash();
        click(ShadowDialog.getLatestDialog(), "btn_denial");
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
