/*
 * Shows a live preview from a camera opened elsewhere on this view's surface. The camera is
 * attached and preview started when the surface is created, and again when it changes. Portrait
 * configuration rotates the preview 90 degrees, and a single autofocus pass starts when auto focus
 * is supported. Any exception from these camera calls is caught and ignored. surfaceDestroyed does
 * nothing, so stopping and releasing the camera is left to the owner.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvedex.core.GameConfig;

import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder holder;
	private Camera camera;
	
	public CameraView(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		holder = getHolder();
		holder.addCallback(this);
		// Push-buffer surfaces are required for camera preview on old Android versions; newer ones
		// ignore this setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Reports the device camera feature through PackageManager and does not consult this view's
	 * camera.
	 */
	public boolean checkCameraHardware(Context context){
	    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        // this device has a camera
	        return true;
	    } else {
	        // no camera on this device
	        return false;
	    }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (this.holder.getSurface() == null){
		      // preview surface does not exist
		      return;
		}
		
		try {
		    // Re-attaches the surface and restarts preview after a size or format change.
		    camera.setPreviewDisplay(this.holder);
		    // adjust orientation
		    if (GameConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		    	camera.setDisplayOrientation(90);
		    }
		    camera.startPreview();
		} catch (Exception e){
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			if (GameConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		    	camera.setDisplayOrientation(90);
		    }
			camera.startPreview();
		    Camera.Parameters parameters = camera.getParameters();
		    // Lists the supported focus modes, which are checked for auto focus before an
		    // autofocus pass with no callback is started.
		    List<String> supportedFlashModes = parameters.getSupportedFocusModes();
		    for (String mode: supportedFlashModes) {
		    	if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
		    		camera.autoFocus(null);
		    	}
		    }
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
