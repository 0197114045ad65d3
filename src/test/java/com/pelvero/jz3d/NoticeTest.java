package com.pelvero.jz3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelvero.jz3d.notice.NoticeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class NoticeTest extends ShellTestBase {
    private static final long DAY = 24 * 3600_000L;
    private TimeZone zone;

    /** Runs in a time zone where it is now about 09:30, so the day's times below are all ahead. */
    @Before
    public void morning() {
        zone = TimeZone.getDefault();
        long offset = Math.floorMod(570 * 60_000L - System.currentTimeMillis() % DAY, DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "morning"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static long todayAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String title(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("title");
    }

    @Test
    public void normalNoticeKeepsQuietHoursPostsAndClears() {
        sdk.saveNotDisturbTime("11:30", "12:30");
        sdk.sendNormalNotice("体力已满", "快来冒险", todayAt(12, 0) - System.currentTimeMillis(), 7);
        assertNull(alarms().peekNextScheduledAlarm());

        sdk.saveNotDisturbTime("0:00", "8:00");
        sdk.sendNormalNotice("体力已满", "快来冒险", todayAt(12, 0) - System.currentTimeMillis(), 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(todayAt(12, 0), alarm.triggerAtTime, 1000);
        alarms().fireAlarm(alarm);
        idle();
        Notification posted = notifications().getNotification(7);
        assertEquals("体力已满", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快来冒险", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(posted.getChannelId()));

        sdk.sendNormalNotice("体力已满", "快来冒险", todayAt(12, 0) - System.currentTimeMillis(), 7);
        sdk.clearNotice(7);
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(notifications().getNotification(7));
    }

    @Test
    public void actNoticeFollowsTodaysScheduleAndChains() {
        sdk.saveNotDisturbTime("0:00", "8:00");
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Yesterday's, one in the quiet hours and one already past are passed over.
        sdk.sendActNotice((today - 1) + ",12:00,昨场|" + today + ",7:00,晨场|" + today + ",9:00,早场|"
                + today + ",12:00,午场|" + today + ",15:00,晚场", "世界BOSS", "快来", 9);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(todayAt(11, 57), alarm.triggerAtTime, 1000);
        assertEquals("世界BOSS将在午场（3分钟后）开启", title(alarm));

        alarms().fireAlarm(alarm);
        idle();
        assertEquals("世界BOSS将在午场（3分钟后）开启", notifications().getNotification(9).extras.getString(Notification.EXTRA_TITLE));
        alarm = alarms().peekNextScheduledAlarm();
        assertEquals(todayAt(14, 57), alarm.triggerAtTime, 1000);
        assertEquals("世界BOSS将在晚场（3分钟后）开启", title(alarm));
    }

    @Test
    public void chainGoesOnWhenTheAlarmStartsAFreshProcess() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        sdk.sendActNotice(today + ",12:00,午场|" + today + ",15:00,晚场", "世界BOSS", "快来", 9);
        // The process was killed and is started again by the alarm alone.
        Field instance = NoticeUtil.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertEquals(todayAt(14, 57), alarms().peekNextScheduledAlarm().triggerAtTime, 1000);
    }

    @Test
    public void onlyTimesInsideTheQuietWindowAreHeldBack() {
        sdk.saveNotDisturbTime("13:00", "15:00");
        sdk.sendNormalNotice("体力已满", "快来冒险", todayAt(12, 0) - System.currentTimeMillis(), 1);
        sdk.sendNormalNotice("体力已满", "快来冒险", todayAt(14, 0) - System.currentTimeMillis(), 2);
        sdk.sendNormalNotice("体力已满", "快来冒险", todayAt(17, 0) - System.currentTimeMillis(), 3);
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(todayAt(12, 0), alarms().peekNextScheduledAlarm().triggerAtTime, 1000);
        alarms().getScheduledAlarms().clear();

        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        sdk.sendActNotice(today + ",12:00,午场|" + today + ",14:00,下午场|" + today + ",17:00,晚场", "世界BOSS", "快来", 9);
        assertEquals("世界BOSS将在午场（3分钟后）开启", title(alarms().peekNextScheduledAlarm()));
    }
}
