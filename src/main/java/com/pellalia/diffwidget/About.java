/*
 * Shows how much battery was used, or charged, over how many minutes. It reads "battdiff" and
 * "tempo" from DiffWidgetPrefs and picks the wording from the "incarica" flag in TimePref; the
 * About button opens a dialog.
 */
package com.pellalia.diffwidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class About extends Activity implements DialogInterface.OnClickListener{
	public static final String PREFS_NAME = "DiffWidgetPrefs"; //Preferences for checked state
	public static final String PREFS_NAME2 = "TimePref";//Preferences for checked state


	/** Called when the activity is first created. */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.about);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Both default to 0 when missing, as they are after the power receiver or
		// BatteryDiffService clears DiffWidgetPrefs.
		float tempo = settings.getFloat("tempo", 0);
		float battdiff = settings.getFloat("battdiff", 0);
		SharedPreferences settings2 = getSharedPreferences(PREFS_NAME2, MODE_PRIVATE);
		boolean incarica = settings2.getBoolean("incarica", false); 
		if(incarica==false){
			TextView info = (TextView) findViewById(R.id.info);
			info.setText("You have used "+(int)battdiff+"% of battery in "+(int)tempo+" minutes");
		}else{
			TextView info = (TextView) findViewById(R.id.info);
			// The cast applies before the negation: battdiff -12.7 becomes -12 and then 12, so a
			// negative battdiff shows as a positive amount.
			info.setText("You have charged "+(int)battdiff*(-1)+"% of battery in "+(int)tempo+" minutes");
		}
		
		View aboutButton = findViewById(R.id.About);
		aboutButton.setOnClickListener( new View.OnClickListener(){
			public void onClick(View arg0) {
				Dialog dialog = new Dialog(About.this);
				dialog.setContentView(R.layout.aboutdialog);
				dialog.setTitle("About");
				
				dialog.show();
				
			}
		});
	}


	public void onClick(DialogInterface arg0, int arg1) {
		
	}

}
