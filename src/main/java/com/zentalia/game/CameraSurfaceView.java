/*
 * Shows a live preview from the older Camera API on a SurfaceView and saves still photos to a
 * fixed path. The surface callbacks drive the camera: creating the surface opens the first camera
 * with the chosen facing and starts the preview, and destroying it stops and releases the camera.
 * takePhoto writes the JPEG bytes to the save path and then sends message 1 to the caller's
 * handler. changeCamera flips the facing and reopens the camera.
 */
package com.zentalia.game;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;

@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = "Rios";

    private String _savePath;
    private Handler _handler;
    private boolean _isFrontCamera;
    private Camera _camera = null;

    public CameraSurfaceView(Context context, String savePath, Handler handler, boolean isDefaultUseFront) {
	super(context);
	_savePath = savePath;
	_handler = handler;
	_isFrontCamera = isDefaultUseFront;
	getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
	setupCameraAndHolder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
	releaseCamera();
    }

    public void setupCameraAndHolder() {
	int facing = _isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
	try {
	    // Opening happens only while no camera is held, so a repeated call reuses the open camera
	    // and only reattaches the preview.
	    if (_camera == null) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The `_camera == null` test ends the loop at the first camera whose facing matches.
		for (int i = 0; i < Camera.getNumberOfCameras() && _camera == null; i++) {
		    Camera.getCameraInfo(i, info);
		    if (info.facing == facing) {
			Log.d(LOG_TAG, "CameraSurfaceView open camera [" + i + "]");
			_camera = Camera.open(i);
		    }
		}
	    }
	    // If no camera faces the chosen way, `_camera` stays null, no preview starts, and
	    // takePhoto returns early.
	    if (_camera != null) {
		_camera.setPreviewDisplay(getHolder());
		_camera.startPreview();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void releaseCamera() {
	if (_camera != null) {
	    _camera.stopPreview();
	    _camera.release();
	    _camera = null;
	}
    }

    public void takePhoto() {
	if (_camera == null) {
	    return;
	}
	_camera.takePicture(null, null, new Camera.PictureCallback() {
	    @Override
	    public void onPictureTaken(byte[] data, Camera camera) {
		try {
		    // Each photo overwrites the same file, and message 1 is sent only if the write
		    // succeeds.
		    FileOutputStream fos = new FileOutputStream(_savePath);
		    fos.write(data);
		    fos.close();
		    _handler.sendEmptyMessage(1);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	});
    }

    public void changeCamera() {
	_isFrontCamera = !_isFrontCamera;
	// The release must come first, because setupCameraAndHolder skips opening while `_camera` is
	// non-null.
	releaseCamera();
	setupCameraAndHolder();
    }

    public boolean isFrontCamera() {
	return _isFrontCamera;
    }
}
