/*
 * Hosts a camera screen that takes either a single photo or several, driven by handler messages
 * and button clicks. onCreate reads the "param" extra, publishes mHandler through the static
 * sHandler, and adds a Preview to the layout; it also wires sensor and orientation listeners,
 * which onResume registers and onPause releases. A MESSAGE_START_CAMERA message either finishes
 * the activity or calls FuncShot, which focuses or shoots through Preview; MainEndAutoFocus
 * retries focus a bounded number of times, and MainPictureTaken saves the picture and registers it
 * with the media scanner. mess_param, start_param and CountFocus carry the state shared across
 * these callbacks, and orientation changes re-run layoutUI to move and rotate the buttons.
 */
package com.garrobex.serialmagickeys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

public class CameraStart extends Activity {
		/**
		 * 1 while a requested shot is pending; set to 0 when a picture is taken or a finish
		 * message arrives, after which MainEndAutoFocus ignores focus results.
		 */
		int mess_param=1;
		/**
		 * Copied from the "param" extra in onCreate, with a default of 1. A value of 1 makes
		 * MainPictureTaken finish after saving; any other value keeps the screen open for more
		 * photos.
		 */
		int start_param=1;
	    Preview preview;
	    RelativeLayout mainLayout;
	    ImageView image;
	    private int current_orientation = 0;
	    private OrientationEventListener orientationEventListener = null;
	    
	    /**
	     * Counts failed autofocus results since the last FuncShot; it is reset to 0 there and
	     * whenever a picture is taken.
	     */
	    private int CountFocus;
	    /**
	     * 1 between onResume and onPause, 0 otherwise; being static, it reads the same without an
	     * instance.
	     */
	    public  static int isActivate=0;
	    
	    private SensorManager mSensorManager = null; 
	    private Sensor mSensorAccelerometer = null;
	    private Sensor mSensorMagnetic = null;
	    private SensorEventListener accelerometerListener;
	    private SensorEventListener magneticListener;
	    private PictureSaver pPictureSaver;
	    
	    public static final int MESSAGE_START_CAMERA = 1;
	    
	    /**
	     * Set to mHandler in onCreate so code without a reference to this activity can post
	     * MESSAGE_START_CAMERA through getHandler; it points at the most recently created
	     * instance.
	     */
	    public static Handler sHandler;
	    
	    public Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case MESSAGE_START_CAMERA:
	            	// An arg1 of 0 finishes the activity; any other value marks a shot as
	            	// requested and starts it.
	            	if(msg.arg1==0){
	            		mess_param=0;
	            		finish();
	            		return;
	            	}
	            	else{
	            		mess_param=1;
	            		FuncShot();
	            		return;
	            	}
	            	
	            }
	        }
	    };
	    
	    /**
	     * Issues three scan requests: a broadcast for the path itself, a SingleMediaScanner for
	     * the file, and a broadcast for the external storage root.
	     */
	    private void galleryAddPic(String img) {
	    	// Tell the media scanner about the new file so that it is
	    	// immediately available to the user.
	    	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    	Uri contentUri = Uri.parse(img);
	    	mediaScanIntent.setData(contentUri);
	    	this.getApplicationContext().sendBroadcast(mediaScanIntent);
	    	new SingleMediaScanner(this, new File(img));
	    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}

	    
	    public static Handler getHandler() {
	        return sHandler;
	    }
	    
	    public CameraStart() {
			
			mSensorManager = null; 
		    mSensorAccelerometer = null;
		    mSensorMagnetic = null;
			
		    // The listeners are built in the constructor but registered only in onResume, which
		    // runs after onCreate has assigned preview, so onSensorChanged can dereference it.
		    accelerometerListener = new SensorEventListener () {

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					preview.onAccelerometerSensorChanged(event);
				}
		    };
		    
		    // Magnetic field readings are received while the activity is resumed but are not used.
		    magneticListener = new SensorEventListener () {

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					
				}
		    };
			
	    }
	    
	    // Track the device orientation and re-layout the UI accordingly
	    private void onOrientationChanged(int orientation) {
	        if( orientation == OrientationEventListener.ORIENTATION_UNKNOWN ) return;
	        // Measures the angle the short way round the circle: at current 0 and a reading of
	        // 350, diff is 350, then 360 - 350 = 10, so nothing changes.
	        int diff = Math.abs(orientation - current_orientation);
	        if( diff > 180 ) 
	            diff = 360 - diff;
	        // only change orientation when sufficiently changed
	        if( diff > 60 ) {
	            // A reading moves the layout only when it is more than 60 degrees from the current
	            // value, and it then snaps to the nearest multiple of 90. At current 0, a reading
	            // of 75 gives (75 + 45) / 90 * 90 = 90; at current 90, a reading of 330 gives 375
	            // / 90 * 90 = 360, which the modulo reduces to 0.
	            orientation = (orientation + 45) / 90 * 90;
	            orientation = orientation % 360;
	            if( orientation != current_orientation ) {
	                current_orientation = orientation;
	                SoftKeyboard.gLogger.putt("current_orientation is now: " + current_orientation+"\n");
	            }
	            layoutUI();
	        }
	    }
	    
	    public void FuncShot(){
			// Ignored while an autofocus (FOCUS_WAITING), a photo or a timer is in progress.
			if(preview.focus_success!=Preview.FOCUS_WAITING&&!preview.isTakingPhotoOrOnTimer()){
				SoftKeyboard.gLogger.putt("CameraStart *** FuncShot (mess_param=%d  current_cycle_focus=%d)\n", mess_param, preview.current_cycle_focus);
				CountFocus=0;
				// With a shot requested and current_cycle_focus at 0, the picture is taken without
				// a separate autofocus; otherwise autofocus runs first and its outcome comes back
				// through MainEndAutoFocus.
				if(mess_param==1 && preview.current_cycle_focus==0){
					preview.takePictureWhenFocused();
				}
				else{
		    		preview.tryAutoFocus();
				}
			}
		}
		
		public void MainEndAutoFocus(boolean val){
			SoftKeyboard.gLogger.putt("CameraStart *** MainEndAutoFocus (mess_param=%d)\n", mess_param);
			// Focus results that arrive when no shot is pending return here without retrying or
			// shooting.
			if(mess_param!=1) 
			{
				return;
			}
			// Stops retrying after two failed results. FuncShot's attempt fails (CountFocus goes 0
			// to 1), the retry fails (1 to 2), and the third result meets CountFocus >= 2, so the
			// picture is taken; at most three autofocus runs precede the shot. Clearing mess_param
			// first makes any later focus result return early.
			if(val||CountFocus>=2){
				CountFocus=0;
				mess_param=0;
				SoftKeyboard.gLogger.putt("CameraStart *** takePictureWhenFocused\n");
				preview.takePictureWhenFocused();
			}
			else{
				CountFocus++;
				SoftKeyboard.gLogger.putt("CameraStart *** tryAutoFocus\n");
	    		preview.tryAutoFocus();
			}
		}
	    
		public void MainPictureTaken(byte[] val){
			CountFocus=0;
			mess_param=0;
			
			// Saved under the "SMKamera" name. A null file skips the gallery step and the toast,
			// but the activity still finishes when start_param is 1.
			File picFile=PictureSaver.savePicture(val,"SMKamera");
			
			if(picFile!=null) 
			{
				galleryAddPic(picFile.toString());
			}
			
			if(start_param==1){
				if(picFile!=null)
					Toast.makeText(getApplicationContext(), picFile.toString(), Toast.LENGTH_LONG).show();
				finish();
			}
			else{
				if(picFile!=null)
					preview.showToast(preview.take_photo_toast, picFile.toString());
			}
		}
		
		public void ScreenShots(){
		    mainLayout=(RelativeLayout) findViewById(R.id.RR_Main);
		    View v=mainLayout.getRootView();
		    v.setDrawingCacheEnabled(true);
		    // Copies the root view's drawing cache into a bitmap that becomes the background of
		    // ivBackground.
		    Bitmap bi=v.getDrawingCache();
		    BitmapDrawable bd = new BitmapDrawable(bi);
	        image=(ImageView) findViewById(R.id.ivBackground);
	        image.setBackgroundDrawable(bd);
	       
	    }
	    
	    
	    // Called when the user clicks on the flash button
	    public void clickedFlash(View view) {
	    	SoftKeyboard.gLogger.putt("clickedFlash\n");
	        preview.cycleFlash();
	    }


	    public void clickedFocusCycle(View view) {
	    	SoftKeyboard.gLogger.putt("clickedFocusCycle\n");
	        preview.cycleFocusCycle();
	    }
	    
	    // Called when the user clicks on the focus mode button
	    public void clickedFocusMode(View view) {
	    	SoftKeyboard.gLogger.putt("clickedFocusMode\n");
	        preview.cycleFocusMode();
	    }
	    
	    // Called when the user clicks on the take picture button
	    public void clickedTakePhoto(View view) {
	    	SoftKeyboard.gLogger.putt("clickedTakePhoto\n");        
	        preview.takePicturePressed();
	    }

	  
	    
	  /**
	   * Suppresses lint's API-level check, which the View.setRotation calls below would otherwise
	   * raise for older minimum SDK levels.
	   */
	  @SuppressLint("NewApi")
	  public void layoutUI(){
		  
		SoftKeyboard.gLogger.putt("layoutUI\n");
	    SharedPreferences spp = PreferenceManager.getDefaultSharedPreferences(this);
		// Any stored value other than "ui_right" puts the buttons on the left; a missing
		// preference counts as right.
		boolean ui_placement_right = spp.getString("preference_ui_placement", "ui_right").equals("ui_right");
		
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break; 
        }
		
        // Combines device orientation with display rotation; for example, a device at 90 with the
        // display at ROTATION_270 gives (90 + 270) % 360 = 0.
        int relative_orientation = (current_orientation + degrees) % 360;
        SoftKeyboard.gLogger.putt("    current_orientation = "+current_orientation+"\n");
        SoftKeyboard.gLogger.putt("    degrees = "+degrees+"\n");
        SoftKeyboard.gLogger.putt("    relative_orientation = "+relative_orientation+"\n");
        // Buttons turn the opposite way to counter the relative orientation: 90 gives 270, 0 gives
        // 0, and 180 gives 180.
        int ui_rotation = (360 - relative_orientation) % 360;
        preview.setUIRotation(ui_rotation);
	    /*Orientation top */
        int align_top = RelativeLayout.ALIGN_PARENT_TOP;
        int align_bottom = RelativeLayout.ALIGN_PARENT_BOTTOM;
        // Uses the right-hand chain for right placement or for any sideways orientation; the else
        // branch runs only for left placement at 0 or 180.
        if( (relative_orientation == 0 && ui_placement_right) || (relative_orientation == 180 && ui_placement_right) || relative_orientation == 90 || relative_orientation == 270 ){
            // With left placement turned sideways, the buttons keep the right-hand chain but move
            // from the top edge to the bottom.
            if( !ui_placement_right && (relative_orientation == 90 || relative_orientation == 270) ) {
           		align_top=RelativeLayout.ALIGN_PARENT_BOTTOM;
                align_bottom=RelativeLayout.ALIGN_PARENT_TOP;	
            }
            View focusModeButton = findViewById(R.id.focus_mode);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)focusModeButton.getLayoutParams();
            // The same LayoutParams object is reused across calls, so each rule the other branch
            // may have set is cleared with 0 first; otherwise both parent-left and parent-right,
            // or both top and bottom, could stay set at once.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(align_top, RelativeLayout.TRUE);
            layoutParams.addRule(align_bottom, 0);
            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            focusModeButton.setLayoutParams(layoutParams); // have to update layout when changing orientation
            focusModeButton.setRotation(ui_rotation);

            View flashButton = findViewById(R.id.flash);
            layoutParams = (RelativeLayout.LayoutParams)flashButton.getLayoutParams();
            layoutParams.addRule(align_top, RelativeLayout.TRUE);
            layoutParams.addRule(align_bottom, 0);
            // Flash sits left of focus_mode and focus_cycle sits left of flash, so the three chain
            // inward from the right edge.
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.focus_mode);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            flashButton.setLayoutParams(layoutParams); // have to update layout when changing orientation
            flashButton.setRotation(ui_rotation);

            View focusCycleButton = findViewById(R.id.focus_cycle);
            layoutParams = (RelativeLayout.LayoutParams)focusCycleButton.getLayoutParams();
            layoutParams.addRule(align_top, RelativeLayout.TRUE);
            layoutParams.addRule(align_bottom, 0);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.flash);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            focusCycleButton.setLayoutParams(layoutParams); // have to update layout when changing orientation
            focusCycleButton.setRotation(ui_rotation);
            
            View takePhotoButton = findViewById(R.id.take_photo);
            layoutParams = (RelativeLayout.LayoutParams)takePhotoButton.getLayoutParams();
            // The shutter changes side only; its vertical rules are not touched here.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            takePhotoButton.setLayoutParams(layoutParams); // have to update layout when changing orientation
            takePhotoButton.setRotation(ui_rotation);
            
        }
	        else{
	        	// Mirrors the right-hand chain: flash sits at the left edge, then focus_mode and
	        	// focus_cycle follow to its right.
	        	View flashButton = findViewById(R.id.flash);
	            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)flashButton.getLayoutParams();
	            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
	            layoutParams.addRule(align_top, RelativeLayout.TRUE);
	            layoutParams.addRule(align_bottom, 0);
	            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
	            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
	            flashButton.setLayoutParams(layoutParams); // have to update layout when changing orientation
	            flashButton.setRotation(ui_rotation);

	            View focusModeButton = findViewById(R.id.focus_mode);
	            layoutParams = (RelativeLayout.LayoutParams)focusModeButton.getLayoutParams();
	            layoutParams.addRule(align_top, RelativeLayout.TRUE);
	            layoutParams.addRule(align_bottom, 0);
	            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
	            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.flash);
	            focusModeButton.setLayoutParams(layoutParams); // have to update layout when changing orientation
	            focusModeButton.setRotation(ui_rotation);

	            View focusCycleButton = findViewById(R.id.focus_cycle);
	            layoutParams = (RelativeLayout.LayoutParams)focusCycleButton.getLayoutParams();
	            layoutParams.addRule(align_top, RelativeLayout.TRUE);
	            layoutParams.addRule(align_bottom, 0);
	            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
	            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.focus_mode);
	            focusCycleButton.setLayoutParams(layoutParams); // have to update layout when changing orientation
	            focusCycleButton.setRotation(ui_rotation);
	            
	            View takePhotoButton = findViewById(R.id.take_photo);
	            layoutParams = (RelativeLayout.LayoutParams)takePhotoButton.getLayoutParams();
	            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
	            takePhotoButton.setLayoutParams(layoutParams); // have to update layout when changing orientation
	            takePhotoButton.setRotation(ui_rotation);
	        }
	        
	        ImageButton view = (ImageButton)findViewById(R.id.take_photo);
	        {
	            if( preview != null ) {
	                view.setImageResource(R.drawable.take_photo);
	            }
	        }
	   }  
	       
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        // requestWindowFeature has to run before setContentView, or the framework throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.activity_start_camera);
	        
	        Intent intent = getIntent();
	        // start_param keeps the launch mode for the life of the activity, while mess_param is
	        // also changed per shot and per new intent.
	        start_param=intent.getIntExtra("param", 1);
	        mess_param=start_param;
	        sHandler=mHandler;
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
	        // Sets the window to maximum brightness, applied together with keep-screen-on while
	        // this window is shown.
	        lp.screenBrightness = 1.0f;
	        getWindow().setAttributes(lp);
	        
	        
	        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	        
			if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
				SoftKeyboard.gLogger.putt("found accelerometer\n");
				mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			} else
				SoftKeyboard.gLogger.putt("no support for accelerometer\n");
			if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
				SoftKeyboard.gLogger.putt("found magnetic sensor\n");
				mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			} else
				SoftKeyboard.gLogger.putt("no support for magnetic sensor\n");		
			
	        // Preview is created here, before onResume and orientation callbacks use it.
	        preview = new Preview(this, savedInstanceState);
	        ((ViewGroup) findViewById(R.id.preview)).addView(preview);

	        // Created here but enabled only in onResume and disabled in onPause, so orientation
	        // changes reach layoutUI only while the activity is in the foreground.
	        orientationEventListener = new OrientationEventListener(this) {
	            @Override
	            public void onOrientationChanged(int orientation) {
	                CameraStart.this.onOrientationChanged(orientation);
	            }
	        };
	      
	    }

	    @Override
	    public void onNewIntent(Intent intent) {
	    	super.onNewIntent(intent);
	    	setIntent(intent);
	    	SoftKeyboard.gLogger.putt("CameraStart: onNewIntent\n");
	    	Intent inst = getIntent();
	    	// A new launch request re-arms mess_param from its "param" extra but leaves
	    	// start_param as the first launch set it.
	    	mess_param=inst.getIntExtra("param", 1);
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        // Sensor and orientation callbacks are stopped before preview.onPause runs.
	        mSensorManager.unregisterListener(accelerometerListener);
	        mSensorManager.unregisterListener(magneticListener);
	        orientationEventListener.disable();
	        isActivate=0;
	        preview.onPause();
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();

	        mSensorManager.registerListener(accelerometerListener,
	        			mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	        mSensorManager.registerListener(magneticListener,
        			mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);

	        orientationEventListener.enable();
	        isActivate=1;
	        preview.onResume();
	        // Runs after preview.onResume so that button placement and rotation match the current
	        // orientation on every return to the foreground.
	        layoutUI(); 
	    }
	 
}
