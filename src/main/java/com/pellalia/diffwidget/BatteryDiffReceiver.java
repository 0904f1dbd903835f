/*
 * Runs each time the repeating alarm set by BatteryDiffService fires. onReceive starts three
 * services. BatteryMonitorReceiver keeps currentBatteryLevel up to date, BatteryNotification posts
 * or refreshes the ongoing notification, and BattDiffStatus redraws the widget. It then passes the
 * level to BatteryDiffWidget.text, and because that level is shared through a static field, the
 * value passed is whatever the monitor last recorded.
 */
package com.pellalia.diffwidget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

public class BatteryDiffReceiver extends BroadcastReceiver
{ 
	public static final String PREFS_NAME = "DiffWidgetPrefs"; //Preferences for checked state
	public static final String PREFS_NAME2 = "TimePref";//Preferences for checked state
     /**
      * Written by BatteryMonitorReceiver's receiver and read in onReceive; it stays 0 until the
      * first battery broadcast.
      */
     public static int currentBatteryLevel = 0;
     public String text;

    private static final String LOG_TAG = "BatteryDiff";

    @Override
    public void onReceive( Context context, Intent intent)
    {   
    	
    
		// startService only queues the start, so the level passed to BatteryDiffWidget.text below
		// comes from an earlier broadcast, not from this round.
		Intent battcap = new Intent(context, BatteryMonitorReceiver.class);                           
    	   context.startService(battcap);
    
        
		Intent notification = new Intent(context, BatteryNotification.class);                           
    	   context.startService(notification);
    	   

    	
    	BattDiffStatus.Carica(context);
    	// Runs after the three starts are queued; the widget gets the level recorded so far.
    	BatteryDiffWidget.text(context, currentBatteryLevel);
        Log.i(LOG_TAG,"Update");
    }
    public static class BatteryMonitorReceiver extends Service
    { 
        private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
        {
            public void onReceive( Context context, Intent intent )
            {   
                // Registration delivers the sticky battery broadcast first and each later change
                // after it; a missing extra gives 0.
                currentBatteryLevel = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );

            }
        };
        private boolean registered;
        public void onStart(Intent intent, int startId)
        {
            // Registered on the first start only: it then gets every battery broadcast.
            if (!registered) registerReceiver( batteryReceiver, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ));
            registered = true;
        }
        public IBinder onBind(Intent arg0){
        	return null;
        }
    }
    public static class BatteryNotification extends Service
    { 
    	public static Notification notification;
    	private static final int NOTIFICATION_ID = 1;
    	public static NotificationManager mNotificationManager;
    	String text = "";
    	CharSequence contentText = ""; 

        /**
         * Builds the notification only when the "notification" flag in TimePref is on; otherwise
         * nothing is posted and an existing notification is left as it is.
         */
        public void onStart(Intent intent, int startId)
        {
        	
             SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
             String minuti = settings.getString("minuti", "");
             String ore = settings.getString("ore", "");
             SharedPreferences settings2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
             boolean incarica = settings2.getBoolean("incarica", false); 
             boolean checked = settings2.getBoolean("notification", false);
             if (checked){ 
                 
                 // When charging the text is "Charging"; otherwise "ore" and "minuti" are joined,
                 // so "1" and "25" give "1:25", with "Wait" for the empty case.
                 if(incarica!=true){
                 if(minuti=="" && ore==""){
                       text ="Wait";}else{
                       text = ore+":"+minuti;}}else{
                       // Put the message into a notification and post it.
                        text = "Charging";   
                             }
                       String ns = Context.NOTIFICATION_SERVICE;
                       mNotificationManager = (NotificationManager) getSystemService(ns);

                       int icon = R.drawable.icon;        // icon from resources
                       CharSequence tickerText = "BatteryDiff Started";              // ticker-text
                       long when = System.currentTimeMillis();         // notification time
                       Context context = getApplicationContext();      // application Context
                       CharSequence contentTitle = "BatteryDiff:";  // message title

                       // Tapping the notification opens About with the latest reading.
                       Intent notificationIntent = new Intent(this, About.class);
                       PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                       
                       
                       // The same NOTIFICATION_ID is used every time, so notify replaces the
                       // earlier notification instead of adding one.
                       BatteryNotification.notification = new Notification(icon, tickerText, when);
                       // The ongoing and no-clear flags keep the user from dismissing it.
                       BatteryNotification.notification.flags |= Notification.FLAG_ONGOING_EVENT;
                       BatteryNotification.notification.flags |= Notification.FLAG_NO_CLEAR;
                       contentText = text;
                       // the next two lines initialize the Notification, using the configurations above
                       BatteryNotification.notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                       mNotificationManager.notify(NOTIFICATION_ID, BatteryNotification.notification);

             }
             }
     public IBinder onBind(Intent arg0){
     	return null;
     }
    }

}
