/*
 * Singleton that schedules local notifications as AlarmManager broadcasts to AlarmReceiver,
 * keeping a daily quiet window that defaults to 0:00-8:00 and is changed by SaveNotDisturbTime.
 * SendNormalNotice arms a single alarm after a delay from now. ParseStringSetNotice reads a
 * '|'-separated weekly schedule, picks the first upcoming entry and calls SendNotice with an alarm
 * three minutes early, passing on the entries after it; when the alarm fires, AlarmReceiver calls
 * ParseStringSetNotice with that remainder. init must supply a Context first. noticeCode keys the
 * PendingIntent and the notification, so each code has one pending alarm.
 */
package com.pelvero.jz3d.notice;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class NoticeUtil {

    private static NoticeUtil sInstance;

    //免打扰时间
    int startHour = 0;
    int startMin = 0;
    int endHour = 8;
    int endMin = 0;

    /**
     * Any Context works; AlarmReceiver passes the application context.
     */
    private Context curAct = null;

    public static NoticeUtil getInstance() {
        if (sInstance == null) {
            sInstance = new NoticeUtil();
        }
        return sInstance;
    }

    private NoticeUtil() {
    }

    public void init(Context activity) {
        curAct = activity;
    }





    //保存 免打扰时间
    public void SaveNotDisturbTime(String startTime,String endTime)
    {
        String[] startArray = startTime.split(":");

        startHour = Integer.valueOf(startArray[0]);

        startMin = Integer.valueOf(startArray[1]);

        String[] endArray = endTime.split(":");

        endHour = Integer.valueOf(endArray[0]);

        endMin = Integer.valueOf(endArray[1]);

        System.out.println( "免打扰时间： "+String.valueOf(startHour)+ ":" + String.valueOf(startMin)+"-"+String.valueOf(endHour)+":"+String.valueOf(endMin) );

    }

    //普通推送
    public void SendNormalNotice(String title,String content,long triggerTime,int noticeCode)
    {
        Log.e("SendNormalNotice",String.valueOf(triggerTime));

        //开始时间
        Calendar mCal = Calendar.getInstance();
        mCal.setTimeInMillis(triggerTime+System.currentTimeMillis());

        //免打扰开始时间  结束时间
        Calendar startCal =  Calendar.getInstance();
        startCal.set(mCal.get(Calendar.YEAR),mCal.get(Calendar.MONTH),mCal.get(Calendar.DAY_OF_MONTH),startHour,startMin,0);

        Calendar endCal =  Calendar.getInstance();
        endCal.set(mCal.get(Calendar.YEAR),mCal.get(Calendar.MONTH),mCal.get(Calendar.DAY_OF_MONTH),endHour,endMin,0);

        // The quiet window is tested on the trigger day only and assumes start <= end; a window
        // past midnight, e.g. 22:00-06:00, never matches.
        // Only times inside the quiet window are held back.
            if( mCal.getTimeInMillis()>= startCal.getTimeInMillis() && mCal.getTimeInMillis()<=endCal.getTimeInMillis() )
            {
                //在免打扰时间内

            }
            else {

                Log.e("没有下一次的信息","SendNormalNotice");
                Intent intent = new Intent(curAct, AlarmReceiver.class);
                intent.putExtra("title",title);
                intent.putExtra("content",content);
                intent.putExtra("noticeCode",noticeCode);
                intent.putExtra("nextInfo","");
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code;
                // matching ignores extras, so noticeCode alone tells alarms apart.
                PendingIntent pIntent = PendingIntent.getBroadcast(curAct, noticeCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager aManager = (AlarmManager)curAct.getSystemService(Context.ALARM_SERVICE);
                // 执行Intent所对应的动作
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    aManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime + System.currentTimeMillis(), pIntent);
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        aManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime + System.currentTimeMillis(), pIntent);
                    } else {
                        aManager.set(AlarmManager.RTC_WAKEUP, triggerTime + System.currentTimeMillis(), pIntent);
                    }
                }
            }

    }




    //推送 (nextTitle: the undecorated title, for the next entry of the chain)
    public void SendNotice(String title,String content,long triggerTime,int noticeCode,String NextInfo,String nextTitle)
    {

        Log.e("发送通知啦===",NextInfo);

        //开始时间
        Calendar mCal = Calendar.getInstance();
        mCal.setTimeInMillis(triggerTime);


        //免打扰开始时间  结束时间
        Calendar startCal =  Calendar.getInstance();
        startCal.set(mCal.get(Calendar.YEAR),mCal.get(Calendar.MONTH),mCal.get(Calendar.DAY_OF_MONTH),startHour,startMin,0);

        Calendar endCal =  Calendar.getInstance();
        endCal.set(mCal.get(Calendar.YEAR),mCal.get(Calendar.MONTH),mCal.get(Calendar.DAY_OF_MONTH),endHour,endMin,0);


        // Only times inside the quiet window are held back.
            // In the quiet window the alarm is skipped and the chain moves on to its next entry.
            if( mCal.getTimeInMillis()>= startCal.getTimeInMillis() && mCal.getTimeInMillis()<=endCal.getTimeInMillis() ) {

                  Log.e("1111222","在免打扰时间内");
                   //在免打扰时间内  解析下一次推送数据 然后再推送
                   if(!"".equals(NextInfo))
                   {
                       ParseStringSetNotice(NextInfo,nextTitle,content,noticeCode);
                   }
            }
          else {

            Log.e("没有下一次的信息","SendNotice");

                //超过免打扰时间
                Intent intent = new Intent(curAct, AlarmReceiver.class);
                intent.putExtra("title",title);
                intent.putExtra("content",content);
                intent.putExtra("noticeCode",noticeCode);
                intent.putExtra("nextInfo",NextInfo);
                intent.putExtra("nextTitle",nextTitle);

                PendingIntent pIntent = PendingIntent.getBroadcast(curAct, noticeCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager aManager = (AlarmManager)curAct.getSystemService(Context.ALARM_SERVICE);
                // A later set call with the same PendingIntent replaces this alarm, so the exact
                // call below decides the final schedule.
                aManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
// 执行Intent所对应的动作
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    aManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

                           aManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
                    } else {

                        aManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pIntent);
                    }
                }
            }
    }



    //取消通知
    public void ClearNotice(int noticeCode)
    {
        Log.e("NoticeUtil== ","取消啦"+String.valueOf(noticeCode));
        Intent intent = new Intent(curAct, AlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(curAct, noticeCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager aManager = (AlarmManager)curAct.getSystemService(Context.ALARM_SERVICE);
        aManager.cancel(pIntent);

        NotificationManager manager = (NotificationManager) curAct.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(noticeCode);

    }





    //解析通知字符串

    public void ParseStringSetNotice(String info,String title,String content,int noticeCode)
    {
        //拆分字符串
        String[] nextarray = info.split("\\|");

        //当前年月日时分
        Calendar mCal = Calendar.getInstance();
        mCal.setTimeInMillis(System.currentTimeMillis());

        // Calendar numbers Sunday as 1 and Saturday as 7, so subtracting 1 gives 0 to 6 to match
        // the entry format.
        int nWeekDay = mCal.get( Calendar.DAY_OF_WEEK ) - 1;

        int nHour =         mCal.get(Calendar.HOUR_OF_DAY);

        int nMin =          mCal.get(Calendar. MINUTE);

        Log.e("今天周几阿 ",String.valueOf(nWeekDay));

        Log.e("几点阿 ",String.valueOf(nHour));

        Log.e("几分阿 ",String.valueOf(nMin));

        int index =0;

        for(String entry:nextarray)
        {
            // After the increment, index points at the entry following this one, so the copy loops
            // below start there.
            index  = index+1;

            Log.e("index==",entry);

            Log.e("序号==",String.valueOf(index));

            String[] array = entry.split(",");

            //解析目标时间

            int targetweek = Integer.valueOf(array[0]);

            Log.e("targetweek====",String.valueOf(targetweek));

            String[] onlyTime = array[1].split(":");

            int targetHour  =  Integer.valueOf(onlyTime[0]);

            int targetMin   =  Integer.valueOf(onlyTime[1]);

            //目标时间
            Calendar dstCal =  Calendar.getInstance();
            dstCal.set(mCal.get(Calendar.YEAR),mCal.get(Calendar.MONTH),mCal.get(Calendar.DAY_OF_MONTH),targetHour,targetMin,0);
            // The alarm fires three minutes early, e.g. a target of 20:00 arms 19:57.
            dstCal.add(Calendar.MINUTE,-3);

            //免打扰开始时间  结束时间
            Calendar startCal =  Calendar.getInstance();
            // The quiet window is built on today's date even for entries on a later weekday.
            startCal.set(mCal.get(Calendar.YEAR),mCal.get(Calendar.MONTH),mCal.get(Calendar.DAY_OF_MONTH),startHour,startMin,0);

            Calendar endCal =  Calendar.getInstance();
            endCal.set(mCal.get(Calendar.YEAR),mCal.get(Calendar.MONTH),mCal.get(Calendar.DAY_OF_MONTH),endHour,endMin,0);


            // Only times inside the quiet window are held back.
                if( dstCal.getTimeInMillis()>= startCal.getTimeInMillis() && dstCal.getTimeInMillis()<=endCal.getTimeInMillis() ) {
                                //在免打扰时间内
                }
                else
                {
                     //超过免打扰时间的话
                     if(nWeekDay == targetweek )
                     {
                         long startTime = mCal.getTimeInMillis();

                         long endTime   = dstCal.getTimeInMillis();

                         Log.e("开始的时间=== ",String.valueOf(startTime));

                         Log.e("目标的时间=== ",String.valueOf(endTime));

                         System.out.println(mCal.getTimeInMillis());

                         System.out.println(endTime);

                         System.out.println(mCal.getTimeInMillis()<endTime);

                         System.out.println(nextarray.length);

                         if ( mCal.getTimeInMillis() < endTime ) {

                             String sendstr ="";

                             // The later entries are joined back with '|', e.g. a match on the
                             // first of "1,20:00,A|3,20:00,B" passes "3,20:00,B" along.
                             for(int i =index;i<nextarray.length;i++)
                             {
                                 String laterEntry = nextarray[i];

                                 Log.e("要拼接的===",laterEntry);

                                 if(sendstr!="")
                                 {
                                     sendstr+="|"+laterEntry;
                                 }
                                 else {
                                     sendstr+=laterEntry;
                                 }
                             }

                             System.out.println(sendstr);


                             //要开始设置通知了

                             SendNotice(title+"将在"+array[2]+"（3分钟后）开启",content,endTime,noticeCode,sendstr,title);
                             return;
                         }
                    }
                     else
                     {
                          // An entry with an earlier weekday than today is passed over, and when
                          // no entry qualifies the method ends with no alarm armed.
                          if(nWeekDay<targetweek)
                          {

                              // E.g. today 2 and target 5 moves the target date 3 days ahead.
                              int differentday = targetweek-nWeekDay;

                              dstCal.add(Calendar.DAY_OF_MONTH,differentday);

                              System.out.println(dstCal.getTime());

                              String sendstr ="";

                              for(int i =index;i<nextarray.length;i++)
                              {
                                  String laterEntry = nextarray[i];
                                  Log.e("要拼接的2222===",laterEntry);
                                  if(sendstr!="")
                                  {
                                      sendstr+="|"+laterEntry;
                                  }
                                  else {
                                      sendstr+=laterEntry;
                                  }
                              }
                              // Here the title uses the hour and minute numbers instead of the
                              // entry's label.
                              SendNotice(title + "将在"+String.valueOf(targetHour)+":"+String.valueOf(targetMin)+"（3分钟后）开启", content,dstCal.getTimeInMillis(),noticeCode, sendstr,title);

                              return;
                          }


                    }
                }
        }
    }
}
