/*
 * Hosts the Cocos2d-x Lua game and, on request, a native camera overlay drawn over the game view.
 * onCreate sets up Helper, ads and analytics, then copies the bundled assets.pak into private
 * storage whenever the package's last update time is newer than the one recorded in preferences.
 * Lifecycle callbacks forward to Helper, broadcast the current stage, and release or restart any
 * existing camera view. showTakePhotoView builds a RelativeLayout holding a camera preview
 * (TextureView-based on API 21+, SurfaceView-based below) and images positioned from a 420 dpi
 * layout. The camera fields hold that overlay's state until removeTakePhotoView detaches it and
 * reports the result through Helper.
 */
package com.zentalia.game;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.AnalyticsCenterJni;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.jni.JniAppIndexing;
import com.zentalia.common.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends GZCocos2dxActivity {
    private static final String LOG_TAG = "Rios";
    /**
     * Preference key holding the package update time recorded by the last successful PAK copy.
     */
    private static final String PAK_VERSION = "RiosPAKVersion";

    static {
        // Runs once when the class is initialized, before onCreate, so the native engine library
        // is loaded before any native call.
        System.loadLibrary("cocos2dlua");
    }
    /**
     * Density that the Lua-side positions and images are authored for; showTakePhotoView scales by
     * densityDpi divided by this, and decoded bitmaps are tagged with it.
     */
    private static final int DEFAULT_DENSITY_DPI = 420;

    /**
     * Root of the camera overlay, set as the last step of showTakePhotoView and cleared by
     * removeTakePhotoView, which uses it as its guard against tearing down twice.
     */
    private RelativeLayout _takePhotoLayout = null;
    /**
     * Which of the two camera fields gets set depends on the API level checked in
     * showTakePhotoView.
     */
    private CameraSurfaceView _cameraSurfaceView = null;
    private CameraTextureView _cameraTextureView = null;
    /**
     * Set by saveImageSuccessCallback, cleared by each overlay button press, and reported through
     * Helper.takePhotoResultByCamera2.
     */
    private boolean _cameraTextureViewPhotoSaved = false;
    /**
     * Kept so changeTakePhotoFrame can swap the frame image while the overlay is shown.
     */
    private ImageView _takePhotoFrame = null;
    /**
     * Deferred texture view creation, stored while the runtime camera permission request is
     * pending and run by onRequestPermissionsResult when it is granted.
     */
    private Runnable _cameraPermissionGranted = null;

    private static final int REQUEST_CAMERA_RESULT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Helper.init(this);
	AppPlateform.setPlateform(2);

	// Bit 0x10 is added only when Helper returns a value for "Rewarded AppID"; for example 13 |
	// 0x10 gives 29.
	int adsToSet = 13;
	if (Helper.getMetaData("Rewarded AppID") != null) {
	    adsToSet = adsToSet | 0x10;
	}
	AdsManager.getInstance(this).setup(adsToSet, getDebugMode());

	AnalyticsCenterJni.getInstace().setDebugMode(false);
	AnalyticsCenterJni.getInstace().setPlateform(getPlatformCode());
	AnalyticsCenterJni.getInstace().startSession(this, 7);
	setupNativeEnvironment();

	Log.i(LOG_TAG, "Main Activity Created.");

	// Copy the PAK file into private data directory
	long lastVersion = 0, currentVersion = 0;
	// If reading preferences fails, lastVersion stays 0 and the copy below still runs;
	// currentVersion is the package's last update time in milliseconds.
	try {
	    lastVersion = PreferenceManager.getDefaultSharedPreferences(this).getLong(PAK_VERSION, 0);
	    PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	    currentVersion = info.lastUpdateTime;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	Log.i(LOG_TAG, "--- lastVersion [" + lastVersion + "],currentVersion[" + currentVersion + "]");
	// First run stores 0, so the copy runs; after an app update lastUpdateTime grows past the
	// stored value and it runs again; otherwise it is skipped.
	if ((lastVersion == 0) || (currentVersion > lastVersion)) {
	    String path = this.getContext().getFilesDir().getAbsolutePath();
	    copyPAK(this.getContext(), "assets.pak", path, "assets.pak", currentVersion);
	}
	if ("true".equals(Helper.getMetaData("Use_AppIndexing"))) {
	    Log.i(LOG_TAG, "Use appIndexing and set up.");
	    AppIndexingManager.setup(this);
	}
    }

    /**
     * Streams an asset to savePath/saveName, overwriting any existing file, and records newVersion
     * only after the whole copy succeeds, so any exception leaves the old version in place and the
     * next launch retries.
     */
    public void copyPAK(Context myContext, String ASSETS_NAME, String savePath, String saveName,
	    final long newVersion) {
	String filename = savePath + "/" + saveName;
	File dir = new File(savePath);
	// if the path doesn't exist first, create it
	if (!dir.exists()) {
	    // mkdir creates only the last path element, not missing parents.
	    dir.mkdir();
	}

	try {
	    InputStream is = myContext.getResources().getAssets().open(ASSETS_NAME);
	    FileOutputStream fos = new FileOutputStream(filename);
	    byte[] buffer = new byte[7168];
	    int count = 0;

	    // read returns -1 at end of stream, which ends the loop.
	    while ((count = is.read(buffer)) > 0) {
		fos.write(buffer, 0, count);
	    }
	    fos.close();
	    is.close();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // apply writes asynchronously; the value is visible to later reads in this process at
	    // once.
	    prefs.edit().putLong(PAK_VERSION, newVersion).apply();
	    Log.i(LOG_TAG, "--- set PAK_VERSION [" + newVersion + "]");
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
	// The engine renders into this Lua-specific GL surface view.
	Cocos2dxGLSurfaceView glSurfaceView = new LuaGLSurfaceView(this);
	return glSurfaceView;
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	Helper.destroy();
    }

    @Override
    protected void onResume() {
	super.onResume();
	Helper.onResume();

	// Each lifecycle callback sends the same action string with the stage name in the
	// "life_circle" extra.
	Intent broadCastIntent = new Intent("com.ssc.broadcast.life_cricle");
	broadCastIntent.putExtra("life_circle", "onResume");
	sendBroadcast(broadCastIntent);

	if (_cameraSurfaceView != null) {
	    // Reopens the camera that onPause released.
	    _cameraSurfaceView.setupCameraAndHolder();
	}

	if (_cameraTextureView != null) {
	    _cameraTextureView.viewStart();
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	Helper.onPause();

	Intent broadCastIntent = new Intent("com.ssc.broadcast.life_cricle");
	broadCastIntent.putExtra("life_circle", "onPause");
	sendBroadcast(broadCastIntent);

	if (_cameraSurfaceView != null) {
	    // The camera is released while in the background so it is not held by a paused activity.
	    _cameraSurfaceView.releaseCamera();
	}
	if (_cameraTextureView != null) {
	    _cameraTextureView.viewEnd();
	}
    }

    @Override
    protected void onStart() {
	super.onStart();
	Helper.onStart();

	Intent broadCastIntent = new Intent("com.ssc.broadcast.life_cricle");
	broadCastIntent.putExtra("life_circle", "onStart");
	sendBroadcast(broadCastIntent);

	Log.i(LOG_TAG, "Main Activity onStart");
	if ("true".equals(Helper.getMetaData("Use_AppIndexing"))) {
	    Log.i(LOG_TAG, "appIndexing connect");
	    // Pending app indexing data is sent once on the GL thread, where the engine runs, and
	    // cleared so a later onStart does not resend it.
	    if (!AppIndexingData.getData().equals("")) {
		runOnGLThread(new Runnable() {
		    public void run() {
			JniAppIndexing.sendInfo(AppIndexingData.getData());
			AppIndexingData.setData("");
		    }
		});
	    }
	    AppIndexingManager.connect();
	    AppIndexingManager.startViewAction(Helper.getMetaData("APPINDEXING_TITLE"),
		    Helper.getMetaData("APPINDEXING_WEB_URL"), Helper.getMetaData("APPINDEXING_APP_URI"));
	}
    }

    @Override
    protected void onStop() {
	// Helper and app indexing are stopped before super.onStop; the Flurry session ends after it.
	Helper.onStop();

	Intent broadCastIntent = new Intent("com.ssc.broadcast.life_cricle");
	broadCastIntent.putExtra("life_circle", "onStop");
	sendBroadcast(broadCastIntent);

	if ("true".equals(Helper.getMetaData("Use_AppIndexing"))) {
	    Log.i(LOG_TAG, "appIndexing disconnect");
	    AppIndexingManager.endViewAction(Helper.getMetaData("APPINDEXING_TITLE"),
		    Helper.getMetaData("APPINDEXING_WEB_URL"), Helper.getMetaData("APPINDEXING_APP_URI"));
	    AppIndexingManager.disconnect();
	}

	super.onStop();
	Helper.flurryEndSession();
    }

    @Override
    public int getPlatformCode() {
	// Passed to the analytics center in onCreate.
	return 32;
    }

    @Override
    public boolean getDebugMode() {
	// Also passed to AdsManager setup in onCreate.
	return false;
    }

    @Override
    public boolean enableEvent() {
	return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	Log.i(LOG_TAG, "Main Activity onNewIntent.");
	// Replaces the stored intent so later getIntent calls see the newest one, not the one that
	// launched the activity.
	setIntent(intent);
    }

    private ImageButton addImageButton(ViewGroup vg, int x, int y, float dpiRatio, String path,
	    View.OnClickListener listener) {
	// Returns null when the bytes from Helper.nativeGetImageData do not decode to a bitmap;
	// otherwise adds a transparent-background button at pixel position x, y in vg.
	ImageButton btn = null;
	byte[] bdata = Helper.nativeGetImageData(path);
	Bitmap bm = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
	if (bm == null)
	    return btn;

	// Tagging the bitmap with 420 dpi makes the drawable scale it by device density divided by
	// 420, matching the position scaling in showTakePhotoView.
	bm.setDensity(DEFAULT_DENSITY_DPI);
	btn = new ImageButton(this);
	btn.setImageBitmap(bm);
	btn.setBackgroundColor(Color.TRANSPARENT);
	Log.d(LOG_TAG, "addImageView path[" + path + "]" + ", bitmap size[" + bm.getWidth() + "][" + bm.getHeight()
		+ "]" + ", x:" + x + ", y:" + y);
	btn.setX(x);
	btn.setY(y);
	btn.setOnClickListener(listener);
	vg.addView(btn);
	return btn;
    }

    private ImageView addImageView(ViewGroup vg, int x, int y, float dpiRatio, String path,
	    View.OnClickListener listener) {
	// Same decoding and null return as addImageButton, but adds a plain ImageView; setting a click
	// listener makes it clickable.
	ImageView imageView = null;
	byte[] bdata = Helper.nativeGetImageData(path);
	Bitmap bm = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
	if (bm == null)
	    return imageView;

	bm.setDensity(DEFAULT_DENSITY_DPI);
	Log.d(LOG_TAG, "addImageView bitmap density[" + bm.getDensity() + "], size[" + bm.getWidth() + "]["
		+ bm.getHeight() + "]");
	imageView = new ImageView(this);
	imageView.setImageBitmap(bm);

	Log.d(LOG_TAG, "addImageView path[" + path + "]" + ", x:" + x + ", y:" + y);
	imageView.setX(x);
	imageView.setY(y);

	imageView.setOnClickListener(listener);
	vg.addView(imageView);
	return imageView;
    }

    private void takePhoto() {
	// The surface view takes priority if both somehow exist.
	if (_cameraSurfaceView != null) {
	    _cameraSurfaceView.takePhoto();
	} else if (_cameraTextureView != null) {
	    _cameraTextureView.takePhoto();
	}
    }

    private void changeCamera() {
	if (_cameraSurfaceView != null) {
	    _cameraSurfaceView.changeCamera();
	} else if (_cameraTextureView != null) {
	    _cameraTextureView.changeCamera();
	}
    }

    private void actionReturn() {
	// Reports a null photo, so Lua still gets its result callback.
	removeTakePhotoView(null);
    }

    // 为了有一个回调函数，始终传递给lua，所以强行加一个data为null的情况
    private void removeTakePhotoView(byte[] data) {
	// lua的cmd cancel之后，这里的view已经消失，不应该继续调用
	if (_takePhotoLayout != null) {
	    if (_cameraSurfaceView != null) {
		// The facing is read before the camera is released, since it is passed along with the
		// photo data.
		boolean isFrontCamera = _cameraSurfaceView.isFrontCamera();
		_cameraSurfaceView.releaseCamera();
		_cameraSurfaceView = null;
		((ViewManager) (_takePhotoLayout.getParent())).removeView(_takePhotoLayout);
		_takePhotoLayout = null;
		_takePhotoFrame = null;
		// All fields are cleared before Helper is told, so the overlay is already gone when the
		// result is reported.
		Helper.takePhotoResult(data, isFrontCamera);
	    } else if (_cameraTextureView != null) {
		_cameraTextureView.close();
		_cameraTextureView = null;
		((ViewManager) (_takePhotoLayout.getParent())).removeView(_takePhotoLayout);
		_takePhotoLayout = null;
		_takePhotoFrame = null;
		// The texture path reports only whether the photo was saved, not the image bytes.
		Helper.takePhotoResultByCamera2(_cameraTextureViewPhotoSaved);
	    } else {
		((ViewManager) (_takePhotoLayout.getParent())).removeView(_takePhotoLayout);
		// Reached when no camera view was created, such as after a denied permission; reports
		// false.
		_takePhotoLayout = null;
		_takePhotoFrame = null;
		Helper.takePhotoResultByCamera2(false);
	    }
	}
    }

    /**
     * Holds the activity weakly so a queued message does not keep it alive after it is destroyed.
     */
    static class MsgHandler extends Handler {
	WeakReference<MainActivity> outerClass;

	MsgHandler(MainActivity activity) {
	    outerClass = new WeakReference<MainActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
	    MainActivity ac = outerClass.get();
	    // Message codes 1 and 2 are both handled as a successful save.
	    switch (msg.what) {
	    case 1:
		ac.saveImageSuccessCallback();
		break;
	    case 2: {
		ac.saveImageSuccessCallback();
	    }
		break;
	    }
	}
    }

    private void createSurfaceView(RelativeLayout rl, String savePath, float cameraViewX, float cameraViewY,
	    int cameraViewWidth, int cameraViewHeight, boolean isDefaultUseFront) {
	MsgHandler msgHandler = new MsgHandler(this);

	RelativeLayout.LayoutParams csViewParams = new RelativeLayout.LayoutParams(cameraViewWidth, cameraViewHeight);
	_cameraSurfaceView = new CameraSurfaceView(this, savePath, msgHandler, isDefaultUseFront);
	_cameraSurfaceView.setX(cameraViewX);
	_cameraSurfaceView.setY(cameraViewY);
	_cameraSurfaceView.setLayoutParams(csViewParams);
	// Puts the camera surface above the game's GL surface while staying behind the window's normal
	// views, so the frame and buttons remain visible over the preview.
	_cameraSurfaceView.setZOrderMediaOverlay(true);
	rl.addView(_cameraSurfaceView);
    }

    private void createTextureView(RelativeLayout rl, String savePath, float cameraViewX, float cameraViewY,
	    int cameraViewWidth, int cameraViewHeight, boolean isDefaultUseFront) {

	// android 6.0，需要询问用户是否允许使用camera
	//专业术语：相机属于危险权限，需要动态获取
        if(Build.VERSION.SDK_INT >= 23) {
	    // From API 23 the camera permission is checked at runtime; without it the method stores a
	    // Runnable that calls itself again with the same arguments and requests permission.
	    if (ContextCompat.checkSelfPermission(MainActivity.this,
		   Manifest.permission.CAMERA)
	    	!= PackageManager.PERMISSION_GRANTED) {
	    	if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
		// The rationale case is only logged; the request follows in both cases.
		Log.d(LOG_TAG, "need permission to use the camera services");
	    	}
	    	_cameraPermissionGranted = new Runnable() {
	    	    public void run() {
	    		createTextureView(rl, savePath, cameraViewX, cameraViewY, cameraViewWidth, cameraViewHeight,
	    			isDefaultUseFront);
	    	    }
	    	};
	    	requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_RESULT);
		    
	      } else {
	    	MsgHandler msgHandler = new MsgHandler(this);
	    	RelativeLayout.LayoutParams csViewParams = new RelativeLayout.LayoutParams(cameraViewWidth,
	    		cameraViewHeight);
	    	_cameraTextureView = new CameraTextureView(this, savePath, msgHandler, isDefaultUseFront);
	    	_cameraTextureView.setX(cameraViewX);
	    	_cameraTextureView.setY(cameraViewY);
	    	_cameraTextureView.setLayoutParams(csViewParams);
	    	_cameraTextureView.bringToFront();
	    	_cameraTextureView.requestLayout();
	    	_cameraTextureView.requestFocus();
	    	// Index 0 matters on the retry after a permission grant: by then the frame and buttons
	    	// are already in rl, so the preview goes beneath them. On a first pass rl is empty and
	    	// this equals appending.
	    	rl.addView(_cameraTextureView, 0);
	      }
	    
        } else {
            
	MsgHandler msgHandler = new MsgHandler(this);
    	RelativeLayout.LayoutParams csViewParams = new RelativeLayout.LayoutParams(cameraViewWidth,
    		cameraViewHeight);
    	_cameraTextureView = new CameraTextureView(this, savePath, msgHandler, isDefaultUseFront);
    	_cameraTextureView.setX(cameraViewX);
    	_cameraTextureView.setY(cameraViewY);
    	_cameraTextureView.setLayoutParams(csViewParams);
    	_cameraTextureView.bringToFront();
    	_cameraTextureView.requestLayout();
    	_cameraTextureView.requestFocus();
    	// Below API 23 there is no runtime check; this runs before showTakePhotoView adds the
    	// images, so the preview is still the first child.
    	rl.addView(_cameraTextureView);
            
        }
    }

    private void saveImageSuccessCallback() {
	Log.d(LOG_TAG, "saveImageSuccessCallback");
	// Setting the flag first makes removeTakePhotoView report true to
	// Helper.takePhotoResultByCamera2.
	_cameraTextureViewPhotoSaved = true;
	removeTakePhotoView(null);
    }

    private void playClickBtnSound() {
	// A new player is built on each click; any failure, such as a missing asset, is only printed.
	MediaPlayer m = new MediaPlayer();
	try {
	    if (m.isPlaying()) {
		m.stop();
		m.release();
		m = new MediaPlayer();
	    }
	    AssetFileDescriptor descriptor = getAssets().openFd("sfx/common/1_menu_item_click.mp3");
	    // The offset and length are needed because openFd returns a descriptor into the packaged
	    // file, not a standalone file.
	    m.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
	    descriptor.close();

	    m.prepare();
	    m.setVolume(1f, 1f);
	    m.start();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void showTakePhotoView(Bundle bundle, String savePath) {
	// Missing bundle keys read as false, 0 or null.
	boolean isFullScreen = bundle.getBoolean("isFullScreen");
	boolean isDefaultUseFront = bundle.getBoolean("isDefaultUseFront");

	int x = bundle.getInt("x");
	int y = bundle.getInt("y");

	// 预览相机的大小，和位置
	int previewWidth = bundle.getInt("previewWidth");
	int previewHeight = bundle.getInt("previewHeight");
	float previewX = bundle.getFloat("previewX");
	float previewY = bundle.getFloat("previewY");

	String btnTakePath = bundle.getString("btnTakePath");
	int btnTakeX = bundle.getInt("btnTakeX");
	int btnTakeY = bundle.getInt("btnTakeY");
	String btnChangePath = bundle.getString("btnChangePath");
	int btnChangeX = bundle.getInt("btnChangeX");
	int btnChangeY = bundle.getInt("btnChangeY");
	String btnReturnPath = bundle.getString("btnReturnPath");
	int btnReturnX = bundle.getInt("btnReturnX");
	int btnReturnY = bundle.getInt("btnReturnY");

	String bgPath = bundle.getString("bgPath");
	int bgX = bundle.getInt("bgX");
	int bgY = bundle.getInt("bgY");

	DisplayMetrics metrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	int widthPixels = metrics.widthPixels;
	int heightPixels = metrics.heightPixels;
	float density = metrics.density; // 标准值0.75,1,1.5,2  屏幕密度比例真实值 = density * 160
	float densityDpi = metrics.densityDpi; // 同density，160,240,320,480,640
	float xDpi = metrics.xdpi;
	float yDpi = metrics.ydpi;

	Log.d(LOG_TAG, "showTakePhotoView widthPixels[" + widthPixels + "]" + "heightPixels[" + heightPixels + "]"
		+ "density[" + density + "]" + "densityDpi[" + densityDpi + "]" + "xDpi[" + xDpi + "]" + "yDpi[" + yDpi
		+ "]");
	if (isFullScreen) {
	    // Full-screen size is in real pixels and is not scaled below.
	    previewWidth = widthPixels;
	    previewHeight = heightPixels;
	}

	// 每个手机上的相机位置、大小、frame、btn等，都是按照420 dpi来布局的，所以都要做zoom
	float dpiRatio = densityDpi / DEFAULT_DENSITY_DPI;

	btnTakeX *= dpiRatio;
	btnTakeY *= dpiRatio;
	btnChangeX *= dpiRatio;
	btnChangeY *= dpiRatio;
	btnReturnX *= dpiRatio;
	btnReturnY *= dpiRatio;
	bgX *= dpiRatio;
	bgY *= dpiRatio;

	previewX = previewX * dpiRatio;
	previewY = previewY * dpiRatio;
	if (!isFullScreen) {
	    previewWidth *= dpiRatio;
	    previewHeight *= dpiRatio;
	}

	RelativeLayout rl = new RelativeLayout(this);
	// The overlay covers the full display size, shifted by the scaled x and y.
	RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
	rl.setX(x * dpiRatio);
	rl.setY(y * dpiRatio);

	// API 21 and up uses the texture view; older devices use the surface view.
	if (Build.VERSION.SDK_INT >= 21) {
	    Log.d(LOG_TAG, "use Texture view");
	    createTextureView(rl, savePath, previewX, previewY, previewWidth, previewHeight, isDefaultUseFront);
	} else {
	    Log.d(LOG_TAG, "use surface view");
	    createSurfaceView(rl, savePath, previewX, previewY, previewWidth, previewHeight, isDefaultUseFront);
	}

	// Added after the camera view so it draws on top; the empty listener makes the frame clickable
	// so taps on it are consumed. It is null when bgPath does not decode, and changeTakePhotoFrame
	// then does nothing.
	_takePhotoFrame = addImageView(rl, bgX, bgY, dpiRatio, bgPath, new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
	    }
	});

	addImageView(rl, btnTakeX, btnTakeY, dpiRatio, btnTakePath, new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		// Each button clears the saved flag before acting, so a stale true from an earlier save is
		// not reported.
		_cameraTextureViewPhotoSaved = false;
		playClickBtnSound();
		takePhoto();
	    }
	});
	addImageView(rl, btnChangeX, btnChangeY, dpiRatio, btnChangePath, new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		_cameraTextureViewPhotoSaved = false;
		playClickBtnSound();
		changeCamera();
	    }
	});
	addImageView(rl, btnReturnX, btnReturnY, dpiRatio, btnReturnPath, new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		_cameraTextureViewPhotoSaved = false;
		playClickBtnSound();
		actionReturn();
	    }
	});

	// Places the overlay over the existing content view; _takePhotoLayout is set only after it is
	// attached.
	addContentView(rl, relLayoutParams);

	_takePhotoLayout = rl;
    }

    public void changeTakePhotoFrame(String bgPath) {
	if (_takePhotoFrame != null) {
	    // A bitmap that fails to decode gives null, which clears the frame image.
	    byte[] bdata = Helper.nativeGetImageData(bgPath);
	    Bitmap bm = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
	    _takePhotoFrame.setImageBitmap(bm);
	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	// Results arriving after the overlay is gone are ignored, so the stored Runnable never builds
	// a preview into a detached layout.
	if (requestCode == REQUEST_CAMERA_RESULT && _takePhotoLayout != null) {
	    // A cancelled request yields an empty array, which is treated like a denial and removes
	    // the overlay.
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		_cameraPermissionGranted.run();
	    } else {
		removeTakePhotoView(null);
	    }
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	Log.i(LOG_TAG, "enter MainActivity onActivityResult");
	// Forwards all activity results to Helper.
	Helper.onActivityResult(requestCode, resultCode, data);
    }
}
