package com.melrilio.se;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import it.partytrack.sdk.ReferrerReceiver;

import java.util.List;

//alarm manager
@SuppressWarnings("deprecation")
public class TimeAlarm extends BroadcastReceiver 
{      
	NotificationManager nm;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The same broadcast is first passed to the partytrack referrer receiver, so that receiver
		// sees every intent this one gets.
		ReferrerReceiver referrer = new ReferrerReceiver();
		referrer.onReceive(context, intent);

		
		
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// Stops here if this app's own process is in the foreground, so a notification is only
		// posted while the app is not in front.
		for(RunningAppProcessInfo appProcess : appProcesses)
		{
		  if(appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
		  {
		    continue;
		  }

		  Log.i("Foreground App", appProcess.processName);
		  if(appProcess.processName.equals("com.melrilio.se"))
		  {
			  return;
		  }
		}
		
		//Notification Manger 세팅
        nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Assumes the intent carries extras; with none, getExtras returns null and the next line
        // throws.
        Bundle notificationdata = intent.getExtras();
        CharSequence contentTitle = notificationdata.getString("Title");
        CharSequence contentText = notificationdata.getString("Msg");
        //현재 상태바에 등록될 Notification Intent 설정
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context,SecondEarth.class), PendingIntent.FLAG_UPDATE_CURRENT);
        //Notification Manager에게 등록될 Notification 
        Notification notif = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setTicker("Second Earth").setWhen(System.currentTimeMillis())
        //Notification 세팅
                .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).getNotification();
        
        // Each alarm gets a fresh notification id, so several alarms stack instead of replacing
        // one another. The counter is static and resets to 0 when the process restarts.
        //Notification Manager에 등록
        nm.notify(nextNotificationId++,notif);
    }
	
    static  int nextNotificationId = 0;
}
