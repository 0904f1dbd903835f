/*
 * Keeps the home-screen widget text in step with battery and power broadcasts. In onStart the
 * service registers two receivers. BatteryDiffStatusC redraws the widget on every battery change,
 * showing "Charging" or the stored "text", and records whether the phone is charging.
 * BatteryDiffStatusD clears the DiffWidgetPrefs readings when power is connected or disconnected,
 * and on disconnect shows "Wait". The TimePref "batt" flag adds the battery percentage on a second
 * line, and Carica starts the service.
 */
package com.pellalia.diffwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.widget.RemoteViews;

public class BattDiffStatus extends Service{
	
	public static final String PREFS_NAME = "DiffWidgetPrefs"; //Preferences for checked state
	public static final String PREFS_NAME2 = "TimePref";//Preferences for checked state
	/**
	 * Last level seen by BatteryDiffStatusC; BatteryDiffStatusD reads it, so it stays 0 until the
	 * first battery broadcast arrives.
	 */
	public static int currentBatteryLevel;
	public static int carica = 0;
	private BroadcastReceiver mBatteryReceiver, mPowerReceiver;
	
	public void onStart(Intent intent, int startId){
     // ACTION_BATTERY_CHANGED can only be received by a receiver registered in code, so it is
     // registered here. Each start swaps in new receivers, which get the sticky battery broadcast
     // and so refresh the widget; the old ones are unregistered first, so none pile up.
     if (mBatteryReceiver != null) {
       this.unregisterReceiver(mBatteryReceiver);
       this.unregisterReceiver(mPowerReceiver);
     }
     mBatteryReceiver = new BatteryDiffStatusC();
      IntentFilter mIntentFilter = new IntentFilter();
      mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
      this.registerReceiver(mBatteryReceiver, mIntentFilter);
      
      mPowerReceiver = new BatteryDiffStatusD();
      IntentFilter mIntentFilterD = new IntentFilter();
      mIntentFilterD.addAction(Intent.ACTION_POWER_DISCONNECTED);
      mIntentFilterD.addAction(Intent.ACTION_POWER_CONNECTED);
      this.registerReceiver(mPowerReceiver, mIntentFilterD);
    }
	
	public IBinder onBind(Intent intent){
		return null;
		
	}
	
	
	
	/**
	 * BatteryDiffReceiver calls this on each alarm; a running service gets onStart again rather
	 * than a new instance.
	 */
	public static void Carica(Context context){  
		Intent intent = new Intent(context, BattDiffStatus.class);
		context.startService(intent);
	}
	
	public static class BatteryDiffStatusC extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent){
			// The "status" and "level" extras default to 0 when absent; this local carica hides
			// the static field of the same name.
			int carica = intent.getIntExtra("status", 0);
			currentBatteryLevel = intent.getIntExtra("level", 0);
			String battcarica ="";
			// Example: with "batt" on and level 57 the widget reads "Charging\n57%". Setting
			// incarica true makes About and BatteryNotification use charging wording.
			if (carica==BatteryManager.BATTERY_STATUS_CHARGING){
				SharedPreferences settings2 = context.getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
				boolean batt =settings2.getBoolean("batt", false);
				if(batt==true){
				    battcarica="\n"+String.valueOf(currentBatteryLevel)+"%";
				}
				RemoteViews views = BatteryDiffWidget.buildView(context, "Charging"+battcarica);

				ComponentName widget = new ComponentName(context, BatteryDiffWidget.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				// Updating by ComponentName redraws every placed instance of the widget.
				manager.updateAppWidget(widget, views);
				SharedPreferences settings = context.getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("incarica", true);
				editor.commit();
				}else{
					SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences settings2 = context.getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
					String text =settings.getString("text", "Wait");
					boolean batt =settings2.getBoolean("batt", false);
					if(batt==true){
					    battcarica="\n"+String.valueOf(currentBatteryLevel)+"%";
					}
					RemoteViews views = BatteryDiffWidget.buildView(context, text+battcarica);

					ComponentName widget = new ComponentName(context, BatteryDiffWidget.class);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(widget, views);
				}
		 }
		}
		public static class BatteryDiffStatusD extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Clearing the readings starts the measurement over. incarica is not set here;
				// BatteryDiffStatusC sets it once the status reports charging.
				if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
					SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.clear();
					editor.commit();
				}

				// On unplugging, the widget shows "Wait" and the readings are cleared. incarica is
				// reset, so About and the notification go back to usage wording.
				if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
					String battcarica ="";
					SharedPreferences settings2 = context.getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
					boolean batt =settings2.getBoolean("batt", false);
					if(batt==true){
					    battcarica="\n"+String.valueOf(currentBatteryLevel)+"%";
					}
					RemoteViews views = BatteryDiffWidget.buildView(context, "Wait"+battcarica);

					ComponentName widget = new ComponentName(context, BatteryDiffWidget.class);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(widget, views);
					SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.clear();
					editor.commit();
					SharedPreferences.Editor editor2 = settings2.edit();
					editor2.putBoolean("incarica", false);
					editor2.commit();
				}

			}
			
		}
}
