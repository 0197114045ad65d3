package com.pelvero.jz3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

public class GameShellTest extends ShellTestBase {

    @Test
    public void splashFadesWhenGameLaunched() {
        assertTrue(activity.mSplashView.isShown());
        sdk.onGameLaunched();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.mSplashView);
        assertEquals(0, activity.mUnityPlayer.getChildCount());
    }

    @Test
    public void launchErrorAsksForQuickFixThenFailQuits() {
        sdk.onLaunchError();
        idle();
        clickPositive("快速修复");
        assertEquals(List.of("QuickFixClient()"), received());

        sdk.onLaunchFail();
        idle();
        clickPositive("退出游戏");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartErrorRelaunchesThroughAlarm() {
        sdk.onRestartError();
        idle();
        long before = System.currentTimeMillis();
        assertEquals(0, exitStatusOf(() -> clickPositive("强制重启")));

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 500 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 500);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.sollarix.channel.SplashActivity", launch.getComponent().getClassName());
    }
}
