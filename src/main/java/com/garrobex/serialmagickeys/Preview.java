package com.garrobex.serialmagickeys;

import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Camera preview of CameraStart. The camera is opened in onResume and released in onPause.
 * Autofocus results go to CameraStart.MainEndAutoFocus and JPEG data to
 * CameraStart.MainPictureTaken.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	// Values of focus_success. Only FOCUS_WAITING, an autofocus in progress, holds back
	// CameraStart.FuncShot.
	static final int FOCUS_WAITING = 0;
	static final int FOCUS_SUCCESS = 1;
	static final int FOCUS_FAILED = 2;
	static final int FOCUS_IDLE = 3;

	int focus_success = FOCUS_IDLE;
	/**
	 * Index into focus_cycle_entries: 0 shoots at once, 1 autofocuses before each shot.
	 */
	int current_cycle_focus = 1;
	Toast take_photo_toast;
	private Toast mode_toast;

	private CameraStart main_activity;
	private Camera camera = null;
	private Camera.CameraInfo camera_info = new Camera.CameraInfo();
	private boolean has_surface = false;
	private boolean is_preview_started = false;
	private boolean is_taking_photo = false;
	private boolean take_photo_after_autofocus = false;
	/**
	 * Current modes, as in flash_values and focus_mode_values; null before the camera is first
	 * opened and when it supports none of them.
	 */
	private String flash_value = null;
	private String focus_value = null;
	private List<String> supported_flash_values = null;
	private List<String> supported_focus_values = null;
	/**
	 * Device orientation from the accelerometer, 0, 90, 180 or 270 clockwise from natural.
	 */
	private int current_orientation = 0;

	public Preview(Context context, Bundle savedInstanceState) {
		super(context);
		main_activity = (CameraStart)context;
		getHolder().addCallback(this);
		take_photo_toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		mode_toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SoftKeyboard.gLogger.putt("Preview: surfaceCreated\n");
		has_surface = true;
		if( camera != null && !is_preview_started )
			startCameraPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		SoftKeyboard.gLogger.putt("Preview: surfaceDestroyed\n");
		has_surface = false;
		if( camera != null ) {
			camera.stopPreview();
			is_preview_started = false;
		}
	}

	public void onResume() {
		SoftKeyboard.gLogger.putt("Preview: onResume\n");
		try {
			camera = Camera.open(0);
		}
		catch(RuntimeException e) {
			// In use by another app, or no permission.
			SoftKeyboard.gLogger.putt("Preview: failed to open camera: " + e.getMessage() + "\n");
			camera = null;
			return;
		}
		Camera.getCameraInfo(0, camera_info);
		Camera.Parameters parameters = camera.getParameters();
		supported_flash_values = parameters.getSupportedFlashModes();
		supported_focus_values = parameters.getSupportedFocusModes();
		// The modes chosen before a pause are kept; the first time, the first supported ones.
		flash_value = findSupported(R.array.flash_values, supported_flash_values, flash_value, 0);
		focus_value = findSupported(R.array.focus_mode_values, supported_focus_values, focus_value, 0);
		applyModes();
		if( has_surface )
			startCameraPreview();
	}

	public void onPause() {
		SoftKeyboard.gLogger.putt("Preview: onPause\n");
		if( camera != null ) {
			camera.release();
			camera = null;
		}
		is_preview_started = false;
		is_taking_photo = false;
		take_photo_after_autofocus = false;
		focus_success = FOCUS_IDLE;
	}

	private void startCameraPreview() {
		try {
			camera.setPreviewDisplay(getHolder());
		}
		catch(IOException e) {
			SoftKeyboard.gLogger.putt("Preview: setPreviewDisplay failed: " + e.getMessage() + "\n");
			return;
		}
		int degrees = 0;
		switch( main_activity.getWindowManager().getDefaultDisplay().getRotation() ) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default: break;
		}
		if( camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
			camera.setDisplayOrientation((360 - (camera_info.orientation + degrees) % 360) % 360);
		else
			camera.setDisplayOrientation((camera_info.orientation - degrees + 360) % 360);
		camera.startPreview();
		is_preview_started = true;
		// The first focus result lets CameraStart take the shot it was started for.
		tryAutoFocus();
	}

	/**
	 * Starts an autofocus, whose result goes to autoFocusCompleted. Returns false in the modes
	 * that cannot autofocus (fixed, infinity, edof).
	 */
	private boolean startAutoFocus() {
		if( focus_success == FOCUS_WAITING )
			return true;
		if( Camera.Parameters.FOCUS_MODE_FIXED.equals(focus_value) || Camera.Parameters.FOCUS_MODE_INFINITY.equals(focus_value) || Camera.Parameters.FOCUS_MODE_EDOF.equals(focus_value) )
			return false;
		focus_success = FOCUS_WAITING;
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera cam) {
				autoFocusCompleted(success);
			}
		});
		return true;
	}

	private void autoFocusCompleted(boolean success) {
		SoftKeyboard.gLogger.putt("Preview: autofocus " + (success ? "succeeded" : "failed") + "\n");
		focus_success = success ? FOCUS_SUCCESS : FOCUS_FAILED;
		if( take_photo_after_autofocus ) {
			take_photo_after_autofocus = false;
			takePicture();
		}
		main_activity.MainEndAutoFocus(success);
	}

	/**
	 * Autofocuses and reports to MainEndAutoFocus; a mode that cannot autofocus counts as
	 * focused at once.
	 */
	public void tryAutoFocus() {
		if( camera == null || !is_preview_started || is_taking_photo )
			return;
		if( !startAutoFocus() )
			main_activity.MainEndAutoFocus(true);
	}

	/**
	 * Shoots now, or as soon as the autofocus in progress ends.
	 */
	public void takePictureWhenFocused() {
		if( focus_success == FOCUS_WAITING )
			take_photo_after_autofocus = true;
		else
			takePicture();
	}

	public void takePicturePressed() {
		SoftKeyboard.gLogger.putt("Preview: takePicturePressed\n");
		if( camera == null || !is_preview_started || is_taking_photo )
			return;
		if( current_cycle_focus != 0 )
			startAutoFocus();
		takePictureWhenFocused();
	}

	public boolean isTakingPhotoOrOnTimer() {
		return is_taking_photo;
	}

	private void takePicture() {
		if( camera == null || !is_preview_started || is_taking_photo )
			return;
		SoftKeyboard.gLogger.putt("Preview: takePicture\n");
		is_taking_photo = true;
		Camera.Parameters parameters = camera.getParameters();
		// Stores the JPEG upright for the way the device is held.
		if( camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
			parameters.setRotation((camera_info.orientation - current_orientation + 360) % 360);
		else
			parameters.setRotation((camera_info.orientation + current_orientation) % 360);
		camera.setParameters(parameters);
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				// Taking a picture stops the preview.
				camera.startPreview();
				is_taking_photo = false;
				main_activity.MainPictureTaken(data);
			}
		});
	}

	public void showToast(Toast toast, String message) {
		toast.setText(message);
		toast.show();
	}

	public void cycleFlash() {
		if( camera == null || flash_value == null )
			return;
		flash_value = findSupported(R.array.flash_values, supported_flash_values, flash_value, 1);
		modeChanged("flash_value", flash_value, R.array.flash_values, R.array.flash_entries);
	}

	public void cycleFocusMode() {
		if( camera == null || focus_value == null )
			return;
		focus_value = findSupported(R.array.focus_mode_values, supported_focus_values, focus_value, 1);
		modeChanged("focus_value", focus_value, R.array.focus_mode_values, R.array.focus_mode_entries);
	}

	public void cycleFocusCycle() {
		String [] entries = getResources().getStringArray(R.array.focus_cycle_entries);
		current_cycle_focus = (current_cycle_focus + 1) % entries.length;
		setButtonIcon(R.id.focus_cycle, R.array.focus_cycle_icons, current_cycle_focus);
		showToast(mode_toast, entries[current_cycle_focus]);
	}

	/**
	 * CameraStart turns its buttons itself; the preview draws nothing of its own to turn, and
	 * the picture rotation comes from the accelerometer.
	 */
	public void setUIRotation(int ui_rotation) {
	}

	public void onAccelerometerSensorChanged(SensorEvent event) {
		// The same reckoning as OrientationEventListener: clockwise degrees from upright.
		float x = -event.values[0];
		float y = -event.values[1];
		float z = -event.values[2];
		// Lying nearly flat, the angle means nothing.
		if( (x * x + y * y) * 4 < z * z )
			return;
		int orientation = 90 - (int)Math.round(Math.toDegrees(Math.atan2(-y, x)));
		current_orientation = ((orientation + 360 + 45) / 90 * 90) % 360;
	}

	/**
	 * Returns the first value of the values_id array that the camera supports, starting at
	 * current (step 0) or after it (step 1) and wrapping round; null if it supports none.
	 */
	private String findSupported(int values_id, List<String> supported, String current, int step) {
		String [] values = getResources().getStringArray(values_id);
		int start = Math.max(0, Arrays.asList(values).indexOf(current)) + step;
		for(int i = 0; i < values.length && supported != null; i++) {
			String value = values[(start + i) % values.length];
			if( supported.contains(value) )
				return value;
		}
		return null;
	}

	private int indexOf(int values_id, String value) {
		return Arrays.asList(getResources().getStringArray(values_id)).indexOf(value);
	}

	/**
	 * Puts the flash and focus modes into the camera and their icons on the buttons.
	 */
	private void applyModes() {
		Camera.Parameters parameters = camera.getParameters();
		if( flash_value != null )
			parameters.setFlashMode(flash_value);
		if( focus_value != null )
			parameters.setFocusMode(focus_value);
		camera.setParameters(parameters);
		setButtonIcon(R.id.flash, R.array.flash_icons, indexOf(R.array.flash_values, flash_value));
		setButtonIcon(R.id.focus_mode, R.array.focus_mode_icons, indexOf(R.array.focus_mode_values, focus_value));
		setButtonIcon(R.id.focus_cycle, R.array.focus_cycle_icons, current_cycle_focus);
	}

	private void modeChanged(String key, String value, int values_id, int entries_id) {
		SoftKeyboard.gLogger.putt("Preview: " + key + " = " + value + "\n");
		applyModes();
		showToast(mode_toast, getResources().getStringArray(entries_id)[indexOf(values_id, value)]);
	}

	/**
	 * Shows icon number index on the button, or hides the button when index is -1 (no mode the
	 * camera supports).
	 */
	private void setButtonIcon(int button_id, int icons_id, int index) {
		ImageButton button = (ImageButton)main_activity.findViewById(button_id);
		button.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
		if( index < 0 )
			return;
		TypedArray icons = getResources().obtainTypedArray(icons_id);
		button.setImageResource(icons.getResourceId(index, 0));
		icons.recycle();
	}
}
