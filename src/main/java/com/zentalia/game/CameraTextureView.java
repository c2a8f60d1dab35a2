/*
 * Shows a camera2 preview on a TextureView and captures single JPEG stills to a fixed path. When
 * the texture becomes available, openCamera picks the first camera with the requested facing,
 * makes a one-image JPEG ImageReader, and opens the device. onOpened then builds a session that
 * feeds both the texture and the reader, with a repeating preview request. takePhoto sends a still
 * request only to the reader, whose listener writes the bytes and posts message 2. close tears
 * down the session, the device and the reader in that order.
 */
package com.zentalia.game;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String LOG_TAG = "Rios";

    private String _savePath;
    private Handler _handler;
    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs the
     * view, so camera and image callbacks run on that thread.
     */
    private Handler _cameraHandler = new Handler();
    private boolean _useFront;
    private CameraManager _cameraManager;
    private CameraDevice _cameraDevice = null;
    private CameraCaptureSession _captureSession = null;
    private ImageReader _imageReader = null;

    public CameraTextureView(Context context, String savePath, Handler handler, boolean isDefaultUseFront) {
	super(context);
	_savePath = savePath;
	_handler = handler;
	_useFront = isDefaultUseFront;
	_cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
	setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	openCamera(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
	close();
	return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void openCamera(final int width, final int height) {
	try {
	    int facing = _useFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
	    for (String id : _cameraManager.getCameraIdList()) {
		CameraCharacteristics characteristics = _cameraManager.getCameraCharacteristics(id);
		Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
		// A camera that reports no lens facing is treated as a mismatch and skipped.
		if (lensFacing == null || lensFacing != facing) {
		    continue;
		}
		Size size = new Size(width, height);
		StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (map != null) {
		    // The first listed JPEG output size is used; the view's own size is kept only when the
		    // map is null.
		    size = map.getOutputSizes(ImageFormat.JPEG)[0];
		}
		// With maxImages set to 1, each image must be closed before another can be acquired, and
		// savePhoto does that.
		_imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
		_imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
		    @Override
		    public void onImageAvailable(ImageReader reader) {
			savePhoto(reader.acquireLatestImage());
		    }
		}, _cameraHandler);
		// Opening is asynchronous: `_cameraDevice` stays null until onOpened, so takePhoto returns
		// early until then.
		_cameraManager.openCamera(id, new CameraDevice.StateCallback() {
		    @Override
		    public void onOpened(CameraDevice camera) {
			Log.d(LOG_TAG, "CameraTextureView camera [" + camera.getId() + "] opened");
			_cameraDevice = camera;
			startPreview();
		    }

		    @Override
		    public void onDisconnected(CameraDevice camera) {
			camera.close();
			_cameraDevice = null;
		    }

		    @Override
		    public void onError(CameraDevice camera, int error) {
			Log.e(LOG_TAG, "CameraTextureView camera error [" + error + "]");
			camera.close();
			_cameraDevice = null;
		    }
		}, _cameraHandler);
		// Only the first matching camera is opened; reaching the log below means no camera had the
		// requested facing.
		return;
	    }
	    Log.e(LOG_TAG, "CameraTextureView no camera facing [" + facing + "]");
	} catch (CameraAccessException | SecurityException e) {
	    e.printStackTrace();
	}
    }

    private void startPreview() {
	try {
	    // The session lists the reader's surface as well, so `_imageReader` must already be set,
	    // which openCamera does before opening the device.
	    Surface surface = new Surface(getSurfaceTexture());
	    final CaptureRequest.Builder builder = _cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
	    builder.addTarget(surface);
	    _cameraDevice.createCaptureSession(Arrays.asList(surface, _imageReader.getSurface()),
		    new CameraCaptureSession.StateCallback() {
			@Override
			public void onConfigured(CameraCaptureSession session) {
			    // The device may have been closed by close or onDisconnected before configuration
			    // finished; in that case the session is not kept and no preview starts.
			    if (_cameraDevice == null) {
				return;
			    }
			    _captureSession = session;
			    try {
				// The repeating request targets only the preview surface, so the reader gets
				// frames only from takePhoto's capture request.
				session.setRepeatingRequest(builder.build(), null, _cameraHandler);
			    } catch (CameraAccessException e) {
				e.printStackTrace();
			    }
			}

			@Override
			public void onConfigureFailed(CameraCaptureSession session) {
			    Log.e(LOG_TAG, "CameraTextureView preview session failed");
			}
		    }, _cameraHandler);
	} catch (CameraAccessException e) {
	    e.printStackTrace();
	}
    }

    private void savePhoto(Image image) {
	// A JPEG image holds its compressed bytes in one plane; they are copied out and the image is
	// closed before the file write, which frees the reader's single slot.
	ByteBuffer buffer = image.getPlanes()[0].getBuffer();
	byte[] bytes = new byte[buffer.remaining()];
	buffer.get(bytes);
	image.close();
	try {
	    FileOutputStream fos = new FileOutputStream(_savePath);
	    fos.write(bytes);
	    fos.close();
	    _handler.sendEmptyMessage(2);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void takePhoto() {
	// Stills are possible only after the device has opened and the session has been configured.
	if (_cameraDevice == null || _captureSession == null) {
	    return;
	}
	try {
	    CaptureRequest.Builder builder = _cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
	    builder.addTarget(_imageReader.getSurface());
	    _captureSession.capture(builder.build(), null, _cameraHandler);
	} catch (CameraAccessException e) {
	    e.printStackTrace();
	}
    }

    public void changeCamera() {
	_useFront = !_useFront;
	// Everything is torn down, then reopened with the flipped facing; viewStart reopens only if
	// the texture is still available.
	viewEnd();
	viewStart();
    }

    public void viewStart() {
	if (isAvailable() && _cameraDevice == null) {
	    openCamera(getWidth(), getHeight());
	}
    }

    public void viewEnd() {
	close();
    }

    public void close() {
	// The session is closed before the device that owns it, and the reader last, since the session
	// outputs to its surface.
	if (_captureSession != null) {
	    _captureSession.close();
	    _captureSession = null;
	}
	if (_cameraDevice != null) {
	    _cameraDevice.close();
	    _cameraDevice = null;
	}
	if (_imageReader != null) {
	    _imageReader.close();
	    _imageReader = null;
	}
    }
}
