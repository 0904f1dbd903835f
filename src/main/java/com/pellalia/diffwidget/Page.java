/*
 * Shows the configuration screen when the widget is placed. It reads the widget id, lets the user
 * pick a sampling interval and two checkbox options, and on OK writes them to TimePref with the
 * config flag, clears the sample history in DiffWidgetPrefs and starts BatteryDiffService.
 * Returning RESULT_OK with the widget id confirms placement; leaving any other way keeps the
 * RESULT_CANCELED set at the start. The About button only shows a dialog.
 */
package com.pellalia.diffwidget;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

public class Page extends Activity implements DialogInterface.OnClickListener {
	public static final String PREFS_NAME = "DiffWidgetPrefs";
	/**
	 * Stays INVALID when the launching intent carries no id, which ends the activity.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Interval code saved as "time"; it is preloaded from the stored value, so pressing OK with no
	 * radio selected keeps the old choice, or 0 if none was ever saved.
	 */
	public int time=0;
	public static final String PREFS_NAME2 = "TimePref";
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		 
		super.onCreate(savedInstanceState);


	    // Set first so that backing out before OK reports the placement as cancelled.
	    setResult(RESULT_CANCELED);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
				              WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		setContentView(R.layout.page);
		
		final RadioGroup radiogroup1 = (RadioGroup) findViewById(R.id.group1);
		View AboutButton = findViewById(R.id.About);
		final CheckBox checkbox=(CheckBox) findViewById(R.id.checkbox);
		final CheckBox batt=(CheckBox) findViewById(R.id.batt);
		
		

		SharedPreferences settings2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
		time = settings2.getInt("time", 0);
		
        AboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	Dialog dialog = new Dialog(Page.this);
    			dialog.setContentView(R.layout.aboutdialog);
    			dialog.setTitle("About");
    			
    			dialog.show();
            	
            }
        });
		
        View okButton = findViewById(R.id.Button01);
      	okButton.setOnClickListener(new View.OnClickListener() {
      	public void onClick(View v) {
      		int radioButtonID = radiogroup1.getCheckedRadioButtonId();

      		// BatteryDiffWidget.text() maps these codes to windows of 60, 30 or 20 intervals.
      		if(radioButtonID == R.id.Radio01) time=1;
      		if(radioButtonID == R.id.Radio02) time=2;
      		if(radioButtonID == R.id.Radio03) time=3;
      		
      	
	      	boolean notification = checkbox.isChecked();
	      	boolean showLevel = batt.isChecked();

    		SharedPreferences settings2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
    	    SharedPreferences.Editor editor4 = settings2.edit();
    	    
   		 	editor4.putBoolean("notification", notification);
   		 	editor4.putBoolean("batt", showLevel);
   		 	
   		 	editor4.putInt("time", time);
  		 	// This flag is what lets BatteryDiffWidget.onUpdate start the service on later
  		 	// updates.
  		 	editor4.putBoolean("config", true);
  		 	
  		 	editor4.commit();

  		 	// Old samples were taken under the previous interval, so the history is cleared before
  		 	// sampling resumes.
  		 	SharedPreferences settings3 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  		    SharedPreferences.Editor editor3 = settings3.edit();
  		    editor3.clear();
  		    editor3.commit();
  		    
		
			Intent intent = new Intent(Page.this, BatteryDiffService.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			startService(intent);

			 // Create the return intent
	        Intent resultValue = new Intent();
	        // The host needs the same widget id back with RESULT_OK to keep the widget.
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	        setResult(RESULT_OK, resultValue);
	        
	        finish();
	        
        } //FINE ONCLICK
        });   	
  	
	}


}
