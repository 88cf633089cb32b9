/*
 * Lets the user switch four options on or off: auto-start, auto-unlock, auto-lamp and
 * auto-connection. When the screen opens, each check box is filled from the private
 * "Save_settings" preferences. Save writes all four boxes back under the same keys and closes the
 * screen, while Cancel closes it without writing. The key strings in onCreate and in the save
 * handler must stay identical, or a saved choice will not show up the next time the screen opens.
 */
package com.gardeno.jojo.smartstart;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

public class ExtraSettingActivity extends Activity {
	private static final String TAG = "Auto connect";
	private static final boolean D = true;
	
	// Widgets
	private CheckBox CheckAutoconnection;
	private CheckBox CheckAutolamp;
	private CheckBox CheckAutounlock;
	private CheckBox Checkautostart;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        if(D) Log.e(TAG, "+++ extrasetting activate on CREATE +++");
 
        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // requestWindowFeature above must run before setContentView, because Android rejects
        // window features requested after the content is set.
        setContentView(R.layout.extrasetting_menu);
        
        // Load SharedPreferences settings
        final SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
        
        // Initialize the check buttons presets
        Checkautostart = findViewById(R.id.check_autostart);
       	// An absent key falls back to false, so on first launch every box starts unchecked.
       	Checkautostart.setChecked(settings.getBoolean("auto_start_enabled", false));
       	
       	CheckAutounlock = findViewById(R.id.check_autounlock);
       	CheckAutounlock.setChecked(settings.getBoolean("auto_unlock_enabled", false));
       	
       	CheckAutolamp = findViewById(R.id.check_autolamp);
       	CheckAutolamp.setChecked(settings.getBoolean("auto_lamp_enabled", false));
       	
       	CheckAutoconnection = findViewById(R.id.check_autoconnection);
       	CheckAutoconnection.setChecked(settings.getBoolean("auto_connection_enabled", false));
       	
        
        // Initialize the save and cancel buttons
        Button SettingSaveButton = findViewById(R.id.btn_extrasettingsave);
        Button CancelButton = findViewById(R.id.btn_extracancel);
        
        SettingSaveButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				// The handler reads each box's state at the moment of the click, so only the final
				// toggles are stored.
				SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
	  			SharedPreferences.Editor editor = settings.edit();
				
	  			editor.putBoolean("auto_start_enabled", Checkautostart.isChecked());
	  			editor.putBoolean("auto_unlock_enabled", CheckAutounlock.isChecked());
	  			editor.putBoolean("auto_lamp_enabled", CheckAutolamp.isChecked());
	  			editor.putBoolean("auto_connection_enabled", CheckAutoconnection.isChecked());
	  			// commit writes synchronously, so the values are persisted before finish() closes
	  			// the screen.
	  			editor.commit();				
				
				finish();
        	}
        });
        
        // Nothing is written here, so any toggling since the screen opened is discarded.
        CancelButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				finish();
        	}
        });
    } 
}
