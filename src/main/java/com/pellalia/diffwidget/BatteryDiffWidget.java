/*
 * Drives a home-screen battery widget that estimates time left from a rolling history of battery
 * level samples. onUpdate and onDelete reset the sample store in DiffWidgetPrefs, and onUpdate
 * starts BatteryDiffService once the settings screen has set the config flag in TimePref. text()
 * does the core work: each call stores the given level as a numbered sample, measures the drop
 * across the newest window, trims the history through flush() when recent drain outpaces the older
 * half, and returns a string such as "05h 00m", or "Wait" while no drop has been seen. The static
 * fields carry the last computed values between calls.
 */
package com.pellalia.diffwidget;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.andreabaccega.analyticsbridge.AnalyticsBridge;

public class BatteryDiffWidget extends AppWidgetProvider {

public static final String PREFS_NAME = "DiffWidgetPrefs";
public static final String PREFS_NAME2 = "TimePref";

/**
 * refresh holds the interval code read from TimePref (1, 2 or 3) and iter the number of intervals
 * in one window; both stay set between calls to text().
 */
public static int refresh=0;
public static int iter=0;
public static String hours = "";
public static String minutes = "";
/**
 * Drop over the first half of the window and over the rest; they are static, so battdiff1 keeps
 * its value from an earlier call until the loop sets it again.
 */
public static double battdiff1;
public static double battdiff2;
public boolean config=false;


@Override
public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	int[] appWidgetIds) {

	
    // Clearing the samples makes each estimate start over after an update.
    SharedPreferences settings3 = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor3 = settings3.edit();
    editor3.clear();
    editor3.commit();

    
    SharedPreferences settings4 = context.getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
    boolean config = settings4.getBoolean("config", false);

	
	// The service is started only after Page has saved settings; before that no interval has been
	// chosen.
	if (config==true) {
		Intent intent = new Intent(context, BatteryDiffService.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.startService(intent);
	}
	
	new AnalyticsBridge(context,"UA-XXXXXXXX-X","analytics.example");
	AnalyticsBridge._trackPageview(getClass().getName());

	final int N = appWidgetIds.length;

	for (int i=0; i<N; i++) {
		int appWidgetId = appWidgetIds[i];
		RemoteViews views = buildView(context, "Wait");
		
		appWidgetManager.updateAppWidget(appWidgetId, views);


	}
}

@Override
public void onReceive(Context context, Intent intent) {
final String action = intent.getAction();
if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	// Handles the delete broadcast here and passes the widget ids, which the platform sends as
	// EXTRA_APPWIDGET_IDS, to onDelete. An intent without the ids is ignored.
	final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (appWidgetIds != null) {
			this.onDelete(context, appWidgetIds);
	}
} else {
		super.onReceive(context, intent);
	}
}


/**
 * Wipes both the sample history and the saved settings, so a widget added later goes through
 * configuration again. It then stops the periodic alarm and clears all of this app's
 * notifications.
 */
public void onDelete(Context context, int[] appWidgetIds) {

    SharedPreferences settings3 = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor3 = settings3.edit();
    editor3.clear();
    editor3.commit();
    
    SharedPreferences settings4 = context.getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor4 = settings4.edit();
    editor4.clear();
    editor4.commit();
    
    BatteryDiffService.cancelAlarm(context);
    
    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancelAll();
}




public static RemoteViews buildView(Context context, String answer) {
	

	RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.main);
	updateViews.setTextViewText(R.id.condition, answer);


	Intent defineIntent2  = new Intent(context,  About.class);
	// Tapping the widget root opens the About activity.
	PendingIntent result2 = PendingIntent.getActivity(context, 0, defineIntent2, 0);
	updateViews.setOnClickPendingIntent(R.id.widget, result2);

	return updateViews;
}

/**
 * Returns an empty string and stores nothing when currentBatteryLevel is 0.
 */
public static String text(Context context, int currentBatteryLevel) {

		

	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    int check = settings.getInt("check", -1);

	SharedPreferences settings2 = context.getSharedPreferences(PREFS_NAME2, Context.MODE_PRIVATE);
	refresh=settings2.getInt("time", 0);

    // Intervals per window are 60, 30 or 20, so iter*refresh is 60 for every setting; any other
    // stored value leaves iter at its last value, which is 0 at first.
    if (refresh==1) iter=60;
    if (refresh==2) iter=30;
    if (refresh==3) iter=20;

	
    // Holds at most iter+1 samples, which give iter drops.
    int[] lastBatterycheck1 = new int[iter+1];
    StringBuilder text = new StringBuilder();

    
if (currentBatteryLevel != 0) {
	SharedPreferences.Editor editor = settings.edit();
	// Samples are keyed "0", "1", and so on, with "check" holding the newest key; starting from
	// -1, the first sample goes to key 0.
	check = check + 1;
	editor.putInt(String.valueOf(check), currentBatteryLevel);
	editor.putInt("check", check);
	editor.commit();

  	int start = 0;
  	int x=0;
  	int i=0;
  	int n=0;
  	int battdiff=0;

  	if (check >0) {
  		
  		// Only the newest iter+1 samples are read; for example, iter 20 and check 35 read keys 15
  		// to 35.
  		if (check<iter+1) start=0;
  			else start=(check-iter);
  		
  		
  		for (int z=start; z<=check; z++) {
  			
    		lastBatterycheck1[i] = settings.getInt(String.valueOf(z), 0);
    		i++;
    	}
    		
  		for (x=1; x<i; x++) {
    			
  			// Summing each step's drop telescopes to the first sample minus the current one, so a
  			// rise inside the window offsets earlier drops.
  			battdiff=battdiff+lastBatterycheck1[x-1];
  			battdiff=battdiff-lastBatterycheck1[x];
  			
  			// With iter 60 this fires at x 31, recording the drop across the first 31 steps.
  			if (n==iter/2) battdiff1=battdiff;
  			n++;
  		}
  		
  		// Only a full window, where n equals iter, is compared; battdiff2 is the drop after the
  		// midpoint.
  		if (n==iter){
  			
  			battdiff2=battdiff-battdiff1;
  			// If the older part drained less than a third of the newer part, the older half of the
  			// history is dropped so the estimate follows recent use.
  			if (battdiff1<(battdiff2/3)) flush(check, iter,context);
  		}
  	}

  	
  	if (battdiff>0){
  			// Seconds left are the level divided by the drop, times n intervals of refresh
  			// minutes, times 60; the *1000 and /1000 cancel. For example, level 50 and drop 10
  			// over n 20 at refresh 3 give 50/10*20*3*60 = 18000 s, shown as 05h 00m.
  			float tempo=(((float)currentBatteryLevel/battdiff)*n*refresh*60*1000)/1000;
  	  		
  	  		minutes=Integer.toString((int)((tempo%3600)/60));
  	  		hours=Integer.toString((int)(tempo/3600));
  			
  			// Left-pads each part to two digits.
  			for (int s=0;s<2;s++){
  	  			if (minutes.length()<2) minutes = "0"+minutes;
  	  			if (hours.length()<2) hours = "0"+hours;
  			}

  	  	
  			
				text.append(hours);
		  	  		text.append("h ");   		
		  	  		text.append(minutes);
		  	  		text.append("m");
		  	  		
  				editor.putString("minuti", minutes);
  				editor.putString("ore", hours);

  	} else text.append("Wait");
  	
 	editor.putString("text", text.toString());

 	
 	// Stores the window length in minutes and the raw drop alongside the text.
 	editor.putFloat("tempo", refresh*n);
 	editor.putFloat("battdiff", battdiff); 
 	
 	editor.commit();
	
}

return text.toString();

}

	
/**
 * Keeps the newer half of the window by copying keys check-iter/2 up to check-1 onto keys 0
 * onward, then setting check to iter/2-1. With iter 60 and check 100, keys 70 to 99 become 0 to 29
 * and check becomes 29, so the next sample lands at 30. Higher keys stay in place and are
 * overwritten as sampling continues.
 */
public static void flush(int check, int iter, Context mContext) {
	
	int start=(check-(iter/2));
	int x=0;
		
	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	
	for (int i=start; i<check; i++){
    	if (x<(iter/2)) {
    			int b=settings.getInt(String.valueOf(i), 0);
    			editor.putInt(String.valueOf(x), b);
    			x++;
    	}
    	
	}
	
	editor.putInt("check", iter/2-1);
	
	editor.commit();
	
}


	}
