/*
 * Shows two rows of four text fields. Save joins the first row into one string and stores it as
 * "password_save" in the private "Save_settings" preferences. Send joins the second row, prefixes
 * it with "$" and broadcasts it only to receivers inside this app's package. In both rows an empty
 * field counts as "0", so fields 1, empty, 3, 4 become "1034". The cpassword strings keep the last
 * values read for each row, and Close just finishes the screen.
 */
package com.gardeno.jojo.smartstart;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class PasswordSettingActivity extends Activity {
	private static final String TAG = "Auto connect";
	private static final boolean D = true;
	
	//Widgets
	private EditText password1_1;
	private EditText password1_2;
	private EditText password1_3;
	private EditText password1_4;
	
	private EditText password2_1;
	private EditText password2_2;
	private EditText password2_3;
	private EditText password2_4;
	
	/**
	 * These hold the first row's values from the most recent Save click, one string per field.
	 */
	private String cpassword1_1;
	private String cpassword1_2;
	private String cpassword1_3;
	private String cpassword1_4;
	
	/**
	 * These hold the second row's values from the most recent Send click, in the same way.
	 */
	private String cpassword2_1;
	private String cpassword2_2;
	private String cpassword2_3;
	private String cpassword2_4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        if(D) Log.e(TAG, "+++ bluetoothsetting activate on CREATE +++");
 
        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // This follows requestWindowFeature, which Android requires to come before the content is
        // set.
        setContentView(R.layout.passwordsetting_menu);
        
        //Text fields
        password1_1 = findViewById(R.id.txtPassword1_1);
        password1_2 = findViewById(R.id.txtPassword1_2);
        password1_3 = findViewById(R.id.txtPassword1_3);
        password1_4 = findViewById(R.id.txtPassword1_4);
        
        password2_1 = findViewById(R.id.txtPassword2_1);
        password2_2 = findViewById(R.id.txtPassword2_2);
        password2_3 = findViewById(R.id.txtPassword2_3);
        password2_4 = findViewById(R.id.txtPassword2_4);
        
        // Each cached value starts as "0", the same value a blank field is given later.
        cpassword1_1 = "0";
        cpassword1_2 = "0";
        cpassword1_3 = "0";
        cpassword1_4 = "0";
        
        cpassword2_1 = "0";
        cpassword2_2 = "0";
        cpassword2_3 = "0";
        cpassword2_4 = "0";
        
        // Initialize the button
        Button password_save_button = findViewById(R.id.pass_save_button);
        Button password_send_button = findViewById(R.id.pass_send_button);
        Button closeButton = findViewById(R.id.pass_close_button);
		
        password_save_button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				// Get the passwords first:
				cpassword1_1 = password1_1.getText().toString();
				cpassword1_2 = password1_2.getText().toString();
				cpassword1_3 = password1_3.getText().toString();
				cpassword1_4 = password1_4.getText().toString();
				// A blank field becomes "0" so that each position still adds a character; entered
				// text is kept as typed.
				if( cpassword1_1.equals("") ) {
					cpassword1_1 = "0";
				}
				if( cpassword1_2.equals("") ) {
					cpassword1_2 = "0";
				}
				if( cpassword1_3.equals("") ) {
					cpassword1_3 = "0";
				}
				if( cpassword1_4.equals("") ) {
					cpassword1_4 = "0";
				}
				
				// The values are joined in field order with no separator, so 9, 8, 7, 6 is stored
				// as "9876".
				String Password_save = cpassword1_1;
				Password_save = Password_save + cpassword1_2;
				Password_save = Password_save + cpassword1_3;
				Password_save = Password_save + cpassword1_4;
    			
				SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
	  			SharedPreferences.Editor editor = settings.edit();
	  			// This overwrites any earlier saved value under the same key, and commit writes it
	  			// before the log line runs.
	  			editor.putString("password_save", Password_save);
	  			editor.commit();

				if(D) Log.e(TAG, "+++ save password");
				
        	}
        });
        
        password_send_button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				// Get the passwords first:
				cpassword2_1 = password2_1.getText().toString();
				cpassword2_2 = password2_2.getText().toString();
				cpassword2_3 = password2_3.getText().toString();
				cpassword2_4 = password2_4.getText().toString();
				// This applies the same blank-to-"0" rule as the Save handler, but to the second
				// row.
				if( cpassword2_1.equals("") ) {
					cpassword2_1 = "0";
				}
				if( cpassword2_2.equals("") ) {
					cpassword2_2 = "0";
				}
				if( cpassword2_3.equals("") ) {
					cpassword2_3 = "0";
				}
				if( cpassword2_4.equals("") ) {
					cpassword2_4 = "0";
				}
				
				// Build the message from the four digits
				String startmessage = cpassword2_1;
				startmessage = startmessage + cpassword2_2;
				startmessage = startmessage + cpassword2_3;
				startmessage = startmessage + cpassword2_4;
				
				// Broadcast the message
				Intent intent = new Intent("android.intent.action.broadcast");
				intent.setPackage(getPackageName());
				// The extra is read under the key "broadcast"; digits 5, 6, blank, 8 give "$5608".
				intent.putExtra("broadcast",  "$"+startmessage);	// prefixed with $
				sendBroadcast(intent);

				if(D) Log.e(TAG, "+++ sends password to car");
			}
		});

		// Close only finishes the screen, so text typed but never saved or sent is lost.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
