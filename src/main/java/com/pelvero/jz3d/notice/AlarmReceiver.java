/*
 * Receives the broadcasts NoticeUtil schedules through AlarmManager and posts a notification built
 * from the Intent's title, content and noticeCode extras; tapping it brings the app's launcher
 * activity forward. When the "nextInfo" extra is not empty, it hands that remaining schedule back
 * to NoticeUtil, which arms the next alarm, so a chain of alarms walks through the schedule one
 * entry at a time.
 */
package com.pelvero.jz3d.notice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelvero.jz3d.utils.LogUtil;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogUtil.LOGD("有收到广播吗 action:"+intent.getAction());
        LogUtil.LOGD("有收到广播吗 时间:"+System.currentTimeMillis());

        // The app info is read only for its icon; if the lookup fails, no small icon is set on the
        // notification.
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            appInfo = null;
            LogUtil.LOGE("Bleach: onReceive failed, reason: get appInfo failed.");
        }


        // noticeCode is both the PendingIntent request code and the notification id, so a new
        // alarm with the same code replaces the notification shown before.
        int noticeCode = intent.getIntExtra("noticeCode",0);
        String title = intent.getStringExtra("title");
        String content= intent.getStringExtra("content");
        LogUtil.LOGD("收到的数据:"+noticeCode+" "+title+" "+content);
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launcher activity forward
        // instead of stacking a new one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, noticeCode, mainIntent, 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel; creating the "default" channel again on each
        // alarm does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default",
                    "jz3d", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
        if (appInfo != null) {
            builder.setSmallIcon(appInfo.icon);
        }
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        manager.notify(noticeCode,notification);

        // SendNormalNotice stores an empty string here, so its alarms end the chain; SendNotice
        // stores the entries that remain.
        String NextInfo = intent.getStringExtra("nextInfo");
        LogUtil.LOGD("下一次的数据:"+NextInfo);
        if(!NextInfo.isEmpty())
        {
            // The process may have been started for this alarm alone, with NoticeUtil never given
            // the game's activity, so it schedules with the application context.
            NoticeUtil.getInstance().init(context.getApplicationContext());
            NoticeUtil.getInstance().ParseStringSetNotice(NextInfo,intent.getStringExtra("nextTitle"),content,noticeCode);
        }
    }
}
