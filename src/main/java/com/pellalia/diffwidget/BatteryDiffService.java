/*
 * Schedules BatteryDiffReceiver to run every few minutes and cancels it on request. Each start
 * reads the interval in minutes from the TimePref "time" value and clears the DiffWidgetPrefs
 * readings. It then sets a repeating wake-up alarm that fires at once.
 */
package com.pellalia.diffwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class BatteryDiffService extends Service {
	public static final String PREFS_NAME = "DiffWidgetPrefs"; //Preferences for checked state
	public static final String PREFS_NAME2 = "TimePref";//Preferences for checked state
	
    
 
        @Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

        public void onStart(Intent intent, int startId){
                SharedPreferences settings = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
                // Minutes: for example 15 gives 15*60*1000 = 900000 ms. A missing value gives 0.
                int time = settings.getInt("time", 0);
                Intent intent2 = new Intent(this, BatteryDiffReceiver.class);
                // setRepeating with an equal PendingIntent replaces the earlier alarm, so each
                // start keeps a single schedule.
                PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent2, 0);
                
                SharedPreferences setting2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
   			 SharedPreferences.Editor editor2 = setting2.edit();
   	        editor2.clear();
   	        editor2.commit();
                
                AlarmManager alarm = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
                //Repeat for Alarm Service, every "time" minutes
                alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), time*60*1000, sender);
               
        }
          

        
        //Canceling a running Alarm
        public static void cancelAlarm(Context context) {

                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(context, BatteryDiffReceiver.class);

                // AlarmManager.cancel matches alarms by intent, so this intent must target the
                // same receiver as the one scheduled in onStart.
                PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                am.cancel(sender);
        }  

}
