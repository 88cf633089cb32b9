/*
 * Runs a Bluetooth remote-control screen that turns button clicks and incoming broadcasts into
 * password-prefixed command strings and sends them through a BluetoothChatService. It reads the
 * device's replies in check_input to update status images, the voltage text and a persisted
 * "beenworking1" flag. mHandler receives the service's state changes. In the listening state, if
 * auto connection is enabled, connecting_start begins a loop that reposts runnable every 5 seconds
 * to call keep_connection, and the connected state stops that loop. The "Save_settings"
 * preferences (password, last address, auto flags) and the static connected/doorlock fields are
 * shared state read throughout. image_settings_start must bind the image views before any method
 * swaps their drawables, and setupChat must create mChatService before onResume, keep_connection
 * or sendMessage can reach the device.
 */
package com.gardeno.jojo.smartstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class BluetoothChat extends Activity {
    // Debugging
    private static final String TAG = "Auto connect";
    /**
     * Because D is a constant true, every "if(D)" log call below always runs.
     */
    private static final boolean D = true;

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * mHandler switches on msg.what against these values, so they must match what the service
     * posts.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    
    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Reloaded from the "password_save" preference before sends and prefixed to every outgoing
     * command; the current value is the default when the key is absent.
     */
    public String password;
    /**
     * Address of the last device picked in the device list, stored as "Last_address"; while null,
     * no reconnect attempt is made and the service only listens.
     */
    public String last_address;
    /**
     * Set true in onStart just before setupChat and false at the end of onDestroy.
     */
    public static boolean inprocess;
	private AdView mAdView;
    /**
     * Updated from "dl"/"du" replies in check_input; Start asks for auto-unlock only while it is
     * 0.
     */
    public static int doorlock =0;
 
    /**
     * Registered in onCreate and unregistered in onDestroy; it forwards each received "broadcast"
     * extra to the device as a command.
     */
    BroadcastReceiver rcvIncomming = null;
    // held while the activity lives, released in onDestroy
    private PowerManager.WakeLock wakeLock;

    /**
     * Igon, Acc and igstart record the last ignition status reply; each "i" token in check_input
     * sets all three, leaving at most one of them at 1.
     */
    private int Igon =0;
    private int Acc = 0;
    private int igstart = 0;
    /**
     * Scratch slot for the command suffix chosen in process; it is reset to null after each send.
     */
    private String message = null;   
    private TextView voltage_display;
    /**
     * Last decoded reply, set in the MESSAGE_READ branch just before check_input reads it.
     */
    public String checkmessage;
    /**
     * When started is true, runnable reposts itself; connecting_stop clears it so a run already in
     * progress does not schedule another.
     */
    private boolean started = false;
    /**
     * Created with the activity, so the reconnect runnable runs on the main thread, where it may
     * touch views and the service state.
     */
    private Handler handler = new Handler();
    /**
     * While true, a listening-state message does not call connecting_start again, so only one
     * reconnect loop is scheduled at a time.
     */
    private boolean connectionstart = false;
    /**
     * Set once in onDestroy so that state messages arriving during teardown cannot restart the
     * reconnect loop.
     */
    private boolean ondestroy = false;
    /**
     * True between onStop and the next onCreate, onResume or Start; while it is set, mHandler
     * leaves the status images unchanged.
     */
    private boolean screenoff = false;
    
    /**
     * 1 only after the service reports state 3; button clicks highlight their target image only
     * when it is 1.
     */
    public static int connected = 0;

 
    /**
     * Each run tries to reconnect once and then, if started is still set, posts itself again 5
     * seconds later through connecting_start; the loop ends when connecting_stop clears started
     * and removes the pending post.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
        	keep_connection();
        	Log.e(TAG,"-- keep connecting on STOP --");
         	if (started) connecting_start();        		
            }
        };

    /**
     * Called when the link reaches state 3, when auto connection is off in the listening state,
     * and from onDestroy.
     */
    public void connecting_stop(){
	    	connectionstart = false;
	    	started = false;
	    	handler.removeCallbacks(runnable); 
    }
    
    /**
     * Each call queues one more run, so it is only called when no loop is already running (guarded
     * by connectionstart) or from inside the runnable itself.
     */
    public void connecting_start(){

	    	connectionstart = true;
	    	started = true;
	    	handler.postDelayed(runnable, 5000); // schedule the next reconnect attempt
    } 

    
    // Buttons for Control
    private Button mbtn_lock;
    private Button mbtn_igup;
    private Button mbtn_igdown;
    private Button mbtn_trunk;
    private Button mbtn_lamp;
    private Button mbtn_extrafunction;
    
    
    
    /**
     * Status image grid of rows 1–5 and columns 1–3, bound in image_settings_start; rows 3–5 get
     * their drawables swapped as the connection and device state change.
     */
    public ImageView image1_1;
    public ImageView image1_2;
    public ImageView image1_3;
    public ImageView image2_1;
    public ImageView image2_2;
    public ImageView image2_3;
    public ImageView image3_1;
    public ImageView image3_2;
    public ImageView image3_3;
    public ImageView image4_1;
    public ImageView image4_2;
    public ImageView image4_3;
    public ImageView image5_1;
    public ImageView image5_2;
    public ImageView image5_3;
   
    // Name of the connected device
    private String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
	
    
    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(D) Log.e(TAG, "+++ ON CREATE +++");
        screenoff = false;
        // Set up the window layout - for hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.main);

        Toolbar tb =  findViewById(R.id.toolbar);
        setActionBar(tb);

        // screenoff was cleared just above, so the image views are always bound here.
        if (!screenoff){
	        if(D) Log.i(TAG,"image set off: ");
	        image_settings_start();  
        }
        
		// Create a Wake Lock
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);      
            // The partial wake lock keeps the CPU running while the screen is off, so the handler
            // and the reconnect loop keep working; onDestroy releases it.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            wakeLock.acquire();

		//-----------AD
		MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
		// Loads a banner ad into the adView from the layout through the Mobile Ads SDK.
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		     
       voltage_display = findViewById(R.id.voltage_display);
        
        
      //--------Receive signal from auto
		   IntentFilter commandFilter =new IntentFilter();
        	// The receiver below listens only for this custom action.
        	commandFilter.addAction("android.intent.action.broadcast");
        
        	
		rcvIncomming = new BroadcastReceiver() {
		   	@Override
		   	public void onReceive(Context context, Intent intent) {
		   	Log.e(TAG, "+++ successfully receives auto broadcast signal"); 
		   	
		   	// do something with the message
		   	String text = intent.getExtras().getString("broadcast");
		      sendMessage(password+text); 	
		   	}
		   	};
        
        // only senders that hold this app's signature permission, that is this app itself
        registerReceiver(rcvIncomming, commandFilter, "com.gardeno.jojo.smartstart.permission.COMMAND", null);
        

         // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // finish() here still leads to onDestroy, so the wake lock and receiver are set up
            // above this check and onDestroy has them to release.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        } 

 
    //----------------------On Start
    public void Start(){
        Log.e(TAG, "+++ start");
        SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
    	screenoff = false;
    	// for when BT connected and screen off and on again and disconnect 
    	if (connected == 0 && !screenoff) {
            Log.i(TAG,"image set off: ");
            image_settings_off();  
    	}
        
    	if (settings.getInt("beenworking1", 1) == 0){
    		  // Positions 0–2 flag unlock, start and lamp, and 'x' closes the request. For
    		  // example, auto-unlock on with the door unlocked, auto-start off and lamp on gives
    		  // "101x", which is sent as password + "%101x".
    		  char startmessage[] = {'0','0','0','x'};
    		  // doorlock==0: unlocked, doorlock==1: locked
    		  if (settings.getBoolean("auto_unlock_enabled", false) && doorlock==0){startmessage[0]='1';} 
    		  if (settings.getBoolean("auto_start_enabled", false)) {startmessage[1]='1';}
    		  if (settings.getBoolean("auto_lamp_enabled", false)) {startmessage[2]='1';}
    		  sendMessage(password + "%" + new String(startmessage));      		    	
    	}
    }



    /**
     * Scans checkmessage for tokens with contains(), so one reply can trigger several branches.
     * The "i" branches run in order i0 to i3, and a later match overwrites the earlier flags; a
     * reply containing both "i1" and "i3" ends with igstart = 1. checkmessage must be non-null,
     * and only the MESSAGE_READ branch sets it before calling.
     */
    public void check_input(){
    	Log.e(TAG, "check_input entered");
    	
        // check if there is any problem
        if(checkmessage.contains("wr")){
        	Toast.makeText(this, "password not match!! ", Toast.LENGTH_LONG).show();	
        }  
        
        
        // "i0" means everything is off. Saving beenworking1 = 0 makes the next Start send the
        // automatic request; commit writes synchronously, so the value is stored before Start can
        // read it.
        if(checkmessage.contains("i0")) {
           	SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("beenworking1",0);
            editor.commit();
        	Acc = 0;
          	Igon = 0;
           	igstart = 0;
  }


        // "i1" marks accessory-only, and beenworking1 = 1 suppresses the automatic request on the
        // next connect.
        if(checkmessage.contains("i1")){
           	SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("beenworking1",1);
            editor.commit();
        	Acc = 1;
          	Igon = 0;
           	igstart = 0;
        	}
        
        
         // "i2" marks the engine as running.
         if(checkmessage.contains("i2")){
           	SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("beenworking1",1);
            editor.commit();
            Acc = 0;
            Igon = 1;
            igstart = 0;
            }
         
         // "i3" marks an engine start and also alerts the user.
         if(checkmessage.contains("i3")){     	
            	SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("beenworking1",1);
                editor.commit();
                Acc = 0;
     	        Igon = 0;
                igstart = 1; 
         	  Toast.makeText(this, "Start Engine!! ", Toast.LENGTH_LONG).show();}
         
         if(checkmessage.contains("sa")){
        	Toast.makeText(this, "Save is success!! ", Toast.LENGTH_LONG).show();	
        }
         
         // door lock state reported by the device
         if(checkmessage.contains("dl")){
        	  // Record lock state so Start won't request auto-unlock while locked, then show it on
        	  // image3_1.
        	  doorlock = 1;
        	  image3_1.setImageResource(R.drawable.doorlocked);
        }
         
         if(checkmessage.contains("du")){
        	  doorlock = 0;
        	  image3_1.setImageResource(R.drawable.doorunlocked);
        }

         
		// At most one flag is 1, so at most one of the first three lines applies, and the all-zero
		// case shows engine off. If the reply had no "i" token, the flags keep their earlier
		// values and the same image is set again.
		if (Acc == 1){image3_3.setImageResource(R.drawable.acc_only);	 }	
		if (Igon == 1){image3_3.setImageResource(R.drawable.engine_on);}
		if (igstart == 1){image3_3.setImageResource(R.drawable.engine_start);	}
		if (Acc == 0 & Igon == 0 & igstart == 0){image3_3.setImageResource(R.drawable.engine_off);}        
	
		// reply with Voltage, that could help me to dicide whether the voltage drop on the battery
        if(checkmessage.contains("V")){
        	voltage_display.setText(checkmessage);
        }
          
    }


    
    /**
     * Maps a button key to a command suffix, reloads the password and sends password + suffix; for
     * example, password "abc" with "lamp" sends "abc%light". An unrecognised key leaves the suffix
     * empty, so only the password is sent.
     */
    void process(String receiveorder) {
    	SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
        password = settings.getString("password_save", password);
    	message = "";

        // These == checks match because setupChat passes string literals, and Java interns
        // identical literals as the same object.
        if (receiveorder == "lock"){message = "%door";}
        if (receiveorder == "igup"){message = "%igup";}
        if (receiveorder == "igdown") {message = "%igdown";}
        if (receiveorder == "lamp"){message = "%light";}
        if (receiveorder == "trunk"){message = "%trunk";}
        if (receiveorder == "extrafunction"){message = "%extra";}
       
        
        // send message to be sent via bluetooth 
        Log.e(TAG, message);
        sendMessage(password+message);
        message = null;

    }    
    
    
    @Override
    public void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the chat session
        } else {
            if (mChatService == null) {
            	inprocess = true;
                Log.d(TAG, "inprocess true to start listening!!");
            	setupChat();
            	}
        }
    }
    
    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");
        screenoff = false;
    	SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
        password = settings.getString("password_save", password);
       // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService != null) {
            // Only if the service state is none (0), do we know that we haven't started already
            if (mChatService.getState() == 0) {
              // Start the Bluetooth chat services
              mChatService.start();
            }
            last_address = settings.getString("Last_address", last_address);
            // No device has been chosen yet, so the service is left listening.
            if (last_address == null) { }
            else {
            // state 1: listening
            while (mChatService.getState() == 1) {
                              BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(last_address);
                              mChatService.connect(device);
                        }
          }
        }
    }

    /**
     * Wires the six command buttons and then creates the service with mHandler as its callback.
     * Each click sends its command through process and, only while connected, marks that command's
     * target image in row 4. It runs once, from onStart or from onActivityResult after Bluetooth
     * is enabled.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        mbtn_lock = findViewById(R.id.btn_lock); 
                mbtn_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "lock clicked");
                process("lock");
            	if (connected == 1){
            		// Lock marks the door target in column 1 and resets the other two row-4 images
            		// to their plain "on" drawables.
            		image4_1.setImageResource(R.drawable.door_tartget);
            		image4_2.setImageResource(R.drawable.a04_02_on);
            		image4_3.setImageResource(R.drawable.a04_03_on);
            	}      	
                }
            });
        
        mbtn_igup = findViewById(R.id.btn_igup); 
                mbtn_igup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "igup clicked");
                process("igup");
            	if (connected == 1){
            		image4_1.setImageResource(R.drawable.a04_01_on);
            		image4_2.setImageResource(R.drawable.a04_02_on);
            		// igup and igdown both mark the same engine target in column 3.
            		image4_3.setImageResource(R.drawable.engine_target);
                    	}  
                }
            });
        
        mbtn_igdown = findViewById(R.id.btn_igdown); 
                mbtn_igdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "igdown clicked");
                process("igdown");
           	if (connected == 1){
        		image4_1.setImageResource(R.drawable.a04_01_on);
        		image4_2.setImageResource(R.drawable.a04_02_on);
        		image4_3.setImageResource(R.drawable.engine_target);
                }
            }
            });
        
        mbtn_trunk = findViewById(R.id.btn_trunk); 
                mbtn_trunk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "trunk clicked");
                process("trunk");
           	if (connected == 1){
        		image4_1.setImageResource(R.drawable.trunk_target);
        		image4_2.setImageResource(R.drawable.a04_02_on);
        		image4_3.setImageResource(R.drawable.a04_03_on);
                }            	
                }
            });
 
         mbtn_lamp = findViewById(R.id.btn_lamp); 
                mbtn_lamp.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                Log.e(TAG, "lamp clicked");
                process("lamp");
           	if (connected == 1){
        		image4_1.setImageResource(R.drawable.a04_01_on);
        		image4_2.setImageResource(R.drawable.lamp_target);
        		image4_3.setImageResource(R.drawable.a04_03_on);
                }
                }
            });
         
         mbtn_extrafunction = findViewById(R.id.btn_extrafunction); 
                mbtn_extrafunction.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                Log.e(TAG, "extrafunction clicked");
                process("extrafunction");
           	if (connected == 1){
        		image4_1.setImageResource(R.drawable.a04_01_on);
        		image4_2.setImageResource(R.drawable.a04_02_on);
        		image4_3.setImageResource(R.drawable.a04_03_on);
                }    
                }
            });
          
    

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);
        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }
    
    /**
     * Shows the inactive drawables for rows 3–5; used while not connected and for the connecting,
     * listening and none states.
     */
    void image_settings_off(){
            image3_1.setImageResource(R.drawable.a03_01);
            image3_2.setImageResource(R.drawable.a03_02);
            image3_3.setImageResource(R.drawable.a03_03);
            
            image4_1.setImageResource(R.drawable.a04_01);
            image4_2.setImageResource(R.drawable.a04_02);
            image4_3.setImageResource(R.drawable.a04_03);
            
            image5_1.setImageResource(R.drawable.a05_01);
            image5_2.setImageResource(R.drawable.a05_02);
            image5_3.setImageResource(R.drawable.a05_03);
    }   
    
    /**
     * Shows the active drawables when the link is up; image3_3 is left for check_input to set from
     * the reported ignition status.
     */
    void image_settings_on(){
            image3_1.setImageResource(R.drawable.door);
            image3_2.setImageResource(R.drawable.connectover);
                      
            image4_1.setImageResource(R.drawable.a04_01_on);
            image4_2.setImageResource(R.drawable.a04_02_on);
            image4_3.setImageResource(R.drawable.a04_03_on);
            
            image5_1.setImageResource(R.drawable.a05_01_on);
            image5_2.setImageResource(R.drawable.a05_02_on);
            image5_3.setImageResource(R.drawable.a05_03_on);
    } 
    
    /**
     * Binds every image field; it must run after setContentView, or findViewById returns null and
     * later setImageResource calls fail.
     */
    void image_settings_start(){

    	
            image1_1 = findViewById(R.id.a01_01);
            image1_2 = findViewById(R.id.a01_02);
            image1_3 = findViewById(R.id.a01_03);
            image2_1 = findViewById(R.id.a02_01);
            image2_2 = findViewById(R.id.a02_02);
            image2_3 = findViewById(R.id.a02_03);
            image3_1 = findViewById(R.id.a03_01);
            image3_2 = findViewById(R.id.a03_02);
            image3_3 = findViewById(R.id.a03_03);
            image4_1 = findViewById(R.id.a04_01);
            image4_2 = findViewById(R.id.a04_02);
            image4_3 = findViewById(R.id.a04_03);
            image5_1 = findViewById(R.id.a05_01);
            image5_2 = findViewById(R.id.a05_02);
            image5_3 = findViewById(R.id.a05_03);
    }

    
    /**
     * Same reconnect step as in onResume, without touching screenoff. It is called by the
     * reconnect runnable and by sendMessage when no link is up, and it repeats connect to the
     * saved address while the service reports state 1.
     */
    void keep_connection(){

        	 SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
             password = settings.getString("password_save", password);
	       
	        if (mChatService != null) {
	            // Only if the service state is none (0), do we know that we haven't started already
	            if (mChatService.getState() == 0) {
	              // Start the Bluetooth chat services
	              mChatService.start();
	              Log.e(TAG,"-- mChatService.start()!! --");
	            }
	            last_address = settings.getString("Last_address", last_address);
	            // With no saved address, it only makes sure the service is started.
	            if (last_address == null) { }
	            else {
	            // state 1: listening
	            while (mChatService.getState() == 1) {
	                              BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(last_address);
	                              mChatService.connect(device);
	                              Log.e(TAG,"-- mChatService.connect()!! --");
	                              
	                        }
	          }
	        }
    }
   
    


    @Override
    public synchronized void onPause() {
        super.onPause();
        if(D) Log.e(TAG, "- ON PAUSE -");
     }

    
    @Override
    public void onStop() {
        super.onStop();
        if (D) Log.e(TAG, "-- ON STOP --");
    	screenoff = true;
    }

    @Override
        public void onBackPressed() {
           Intent startMain = new Intent(Intent.ACTION_MAIN);
           startMain.addCategory(Intent.CATEGORY_HOME);
           startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           startActivity(startMain);
    }

    @Override
    public void onDestroy() {
    	ondestroy = true;
    	connecting_stop();
        super.onDestroy();
        if (mChatService != null) mChatService.stop();
        wakeLock.release();
        unregisterReceiver(rcvIncomming);
        if(D) Log.e(TAG, "--- ON DESTROY ---");
        inprocess = false;
        Log.d(TAG, "inprocess false to stop listening!!");
    }

 
   

    /**
     * Writes only in state 3 (connected). Otherwise the message is dropped rather than queued, the
     * user is told, and one reconnect attempt runs immediately. An empty message is not written.
     */
    void sendMessage(String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (mChatService == null || mChatService.getState() != 3) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            keep_connection();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            mChatService.write(send);
            // the message carries the password, so only its size is logged
            Log.e(TAG, "sent " + send.length + " bytes");
            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }
    

    // The Handler that gets information back from the BluetoothChatService

    private final Handler mHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {

        	
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                	
                if (!screenoff){
                	if(D) Log.i(TAG, "screenoff == false : " + msg.arg1);
                }
                if (screenoff){
                	if(D) Log.i(TAG, "screenoff == true : " + msg.arg1);
                }
                // arg1 carries the service state: 3 connected, 2 connecting, 1 listening, 0 none.
                switch (msg.arg1) {

                // Once connected, any running reconnect loop is cancelled, since keep_connection
                // would have nothing more to do.
                case 3: // connected
                	  if (!screenoff) {
                		 image_settings_on(); 
                         }
                	  
                      connected = 1;
                      
              		if (connectionstart)
              		{
	                	 	connecting_stop();    	             	
              		} 
                      break;
                // While connecting, the link is not yet usable, so the images show the inactive
                // set and connected is cleared.
                case 2: // connecting
                	

                      Toast.makeText(getApplicationContext(), "Connecting....", Toast.LENGTH_SHORT).show();
                      if (!screenoff) {
                      Log.i(TAG,"image set off: " + msg.arg1);
                      image_settings_off();	 
                      }
                      
                      connected = 0;
                      
                      break;
                      
                      
                // Listening means the link is down. If auto connection is enabled and no loop is
                // running or being torn down, a loop starts; if it is disabled, any running loop
                // is stopped. For example, with the preference on and connectionstart false,
                // connecting_start schedules keep_connection every 5 seconds until state 3
                // arrives.
                case 1: // listening

                     
                	if (!screenoff) {
                     image_settings_off(); 
                     }
                	
                	connected = 0;
                     
                	 SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
 
                	 if(!connectionstart && !ondestroy){
                		 if (settings.getBoolean("auto_connection_enabled", false) ) {
                			 
                			 connecting_start(); 
                		 }
                	 }
                	 
                	 if (!settings.getBoolean("auto_connection_enabled", false) ) {
                  	 connecting_stop();
               		 }

                     break;

                // State 0 is handled like listening, except that no reconnect loop is started or
                // stopped here.
                case 0: // none
                	if (!screenoff) {
                     image_settings_off(); 
                     }
                	
                	connected = 0;
                     break;
                }
  
            break;              		                
                	
            case MESSAGE_WRITE:
                break;
            case MESSAGE_READ:
            	// arg1 is the byte count read, so only that prefix of the buffer is decoded; the
            	// bytes after it are not part of this reply.
            	byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
            	checkmessage = new String(readBuf, 0, msg.arg1);
                Log.e(TAG, "receives : " + checkmessage);
               check_input();
                break;
            // Arrives once a link is up, so Start can send the automatic request right after the
            // user is told which device is connected.
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "You are connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
        		
        		Start();
        		
                break;
                
                
                
            // Shows text the service supplies under the TOAST key.
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            }
           
        }


    };


	    
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                SharedPreferences settings = getSharedPreferences("Save_settings", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("Last_address", address);
                editor.commit();
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mChatService.connect(device);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                setupChat();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                // Without Bluetooth the activity has nothing to do, so it closes.
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    //------------- Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // The menu is inflated into the toolbar set in onCreate, and its clicks are routed to
	    // onOptionsItemSelected; returning true keeps the options menu enabled.
	    Toolbar tb =  findViewById(R.id.toolbar);
	    tb.inflateMenu(R.menu.option_menu);
	    tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
	    	@Override
	    	public boolean onMenuItemClick(MenuItem item) {
	    		return onOptionsItemSelected(item);
	    	}
	    });
    	return true;
    }

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


        case R.id.scan:
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            // The picked address comes back through onActivityResult under REQUEST_CONNECT_DEVICE.
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return true;

        case R.id.passwordsetting:
        	Intent settingsActivity = new Intent(this,
                    PasswordSettingActivity.class);
            startActivity(settingsActivity);
            return true;
        case R.id.extrasetting:
        	Intent extrasettingsActivity = new Intent(this,
                    ExtraSettingActivity.class);
            startActivity(extrasettingsActivity);
            return true;
            
        case R.id.note:
        	// Shows a fixed about-and-disclaimer dialog with no actions.
        	new AlertDialog.Builder(this)
            .setTitle("Bluetooth Remote Control")
            .setMessage    ("12.2012 by Alex Sample \n\nNo responsibility is taken for the mobile malfunction.\nUse at your own risk!\n\n Thankyou for using!\n\n\nContact : contact@mail.example")
            .show();
        	
        	return true;
        case R.id.exit_app:
            // Unlike Back, this really ends the activity, so onDestroy stops the service and
            // releases the wake lock.
            finish();
            return true;
			
        }
        return false;
    }
    }

    // END menu
