/*
 * Robolectric tests for MainActivity's launch, lifecycle broadcasts, deep linking and the
 * take-photo overlay, plus two static helpers that HelperTest reuses: logs lists the messages
 * logged under a tag, and writeImage writes a blank square PNG to the cache directory. Calls to
 * the engine are checked as log lines under "cocos2dlua", and App Indexing calls as lines under
 * "AppIndex". The overlay tests show the overlay through Helper.takePhoto, idle the main looper,
 * then feed in permission results and camera callbacks by hand.
 */
package com.zentalia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentalia.common.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WEB_URL = "http://www.zentalia.com/salongame";
    /**
     * The app URI sent with each view action: the package, then the scheme, host and path of
     * WEB_URL.
     */
    private static final String APP_URI = "android-app://com.zentalia.game/http/www.zentalia.com/salongame";

    public static List<String> logs(String tag) {
	List<String> messages = new ArrayList<String>();
	for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
	    messages.add(item.msg);
	}
	return messages;
    }

    public static String writeImage(String name, int size) throws IOException {
	File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	FileOutputStream out = new FileOutputStream(file);
	// A size by size blank ARGB bitmap; PNG is lossless, so the quality argument of 100 has no
	// effect.
	Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
	out.close();
	return file.getPath();
    }

    // shows the take-photo overlay as the game asks for it, and returns it
    private ViewGroup showTakePhoto(MainActivity activity, boolean isFullScreen, String savePath) throws IOException {
	Application app = RuntimeEnvironment.getApplication();
	shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	String button = writeImage("button.png", 8);
	// All three buttons use the 8 px image, placed at x 10, 100 and 200; the frame image is 16 px
	// wide, which the frame test checks.
	Helper.takePhoto(isFullScreen, false, 0, 0, 1f, 300, 400, 10f, 20f, button, 10, 500, button, 100, 500, button, 200,
		500, 1f, writeImage("frame.png", 16), 0, 0, savePath);
	shadowOf(Looper.getMainLooper()).idle();
	ViewGroup content = activity.findViewById(android.R.id.content);
	// The overlay is the last view added to the content root.
	return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void launchCopiesPakOnEachNewVersionAndShowsEngineView() {
	Application app = RuntimeEnvironment.getApplication();
	PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	// The package's lastUpdateTime acts as the pak version stored under RiosPAKVersion.
	info.lastUpdateTime = 1000;
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	File pak = new File(app.getFilesDir(), "assets.pak");
	assertTrue(pak.exists());
	assertEquals(1000, PreferenceManager.getDefaultSharedPreferences(app).getLong("RiosPAKVersion", 0));
	ViewGroup content = activity.findViewById(android.R.id.content);
	assertTrue(content.getChildAt(0) instanceof LuaGLSurfaceView);
	assertTrue(logs("cocos2dlua").contains("nativeSetupEnvironment platform 32, debug false, event false"));

	pak.delete();
	// With lastUpdateTime unchanged the deleted pak is not copied again, so copying depends on a
	// version change, not on the file being absent.
	Robolectric.buildActivity(MainActivity.class).setup();
	assertFalse(pak.exists());
	info.lastUpdateTime = 2000;
	Robolectric.buildActivity(MainActivity.class).setup();
	assertTrue(pak.exists());
	assertEquals(2000, PreferenceManager.getDefaultSharedPreferences(app).getLong("RiosPAKVersion", 0));
    }

    @Test
    public void lifecycleBroadcastsEachStep() {
	// setup drives create, start and resume; pause and stop follow.
	Robolectric.buildActivity(MainActivity.class).setup().pause().stop();

	List<String> steps = new ArrayList<String>();
	for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
	    if (intent.getAction().equals("com.ssc.broadcast.life_cricle")) {
		steps.add(intent.getStringExtra("life_circle"));
	    }
	}
	// onCreate sends no broadcast; only these four steps do, in this order.
	assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop"), steps);
    }

    @Test
    public void deepLinkReachesEngineOnceAndViewActionStartsAndEnds() {
	Application app = RuntimeEnvironment.getApplication();
	shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
		.putString("Use_AppIndexing", new String("true"));
	Robolectric.buildActivity(MainActivity.class).setup();
	// A launch without data sends no link to the engine.
	assertTrue(logs("cocos2dlua").stream().noneMatch(m -> m.startsWith("sendInfo")));

	ShadowLog.clear();
	Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URL + "/level2"));
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
	// Stopping and starting again ends and restarts the view action, but the deep link must reach
	// the engine only once.
	controller.pause().stop().start();

	assertEquals(Arrays.asList("sendInfo " + WEB_URL + "/level2"),
		logs("cocos2dlua").stream().filter(m -> m.startsWith("sendInfo")).toList());
	String view = "view [Salon Game] " + WEB_URL + " " + APP_URI;
	// connect and start on the first start, end and disconnect on stop, then connect and start
	// again.
	assertEquals(Arrays.asList("connected", "start " + view, "end " + view, "disconnected", "connected", "start " + view),
		logs("AppIndex"));
    }

    @Test
    public void takePhotoAsksCameraPermissionThenPreviewsAndReturns() throws IOException {
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	ViewGroup overlay = showTakePhoto(activity, false, activity.getCacheDir() + "/photo.jpg");
	// The camera permission is requested with request code 1.
	assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
	assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	// Before permission is granted, the overlay holds the frame and the three buttons.
	assertEquals(4, overlay.getChildCount());
	float dpiRatio = activity.getResources().getDisplayMetrics().densityDpi / 420f;
	// The third button's x of 200 is scaled by densityDpi/420: 200 at 420 dpi, 100 at 210 dpi.
	assertEquals((int) (200 * dpiRatio), overlay.getChildAt(3).getX(), 0);
	String[] camera = {Manifest.permission.CAMERA};
	activity.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_DENIED});
	// Denial removes the overlay and reports failure.
	assertEquals(null, overlay.getParent());
	assertTrue(logs("cocos2dlua").contains("nativeTakePhoto false"));

	ShadowLog.clear();
	overlay = showTakePhoto(activity, false, activity.getCacheDir() + "/photo.jpg");
	shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
	shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
	shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", back);
	activity.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_GRANTED});
	// Granting adds the preview as the fifth child, at index 0.
	assertEquals(5, overlay.getChildCount());
	TextureView preview = (TextureView) overlay.getChildAt(0);
	// Robolectric draws nothing, so the surface and its listener callback are supplied by hand.
	SurfaceTexture texture = new SurfaceTexture(0);
	preview.setSurfaceTexture(texture);
	preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 300, 400);
	shadowOf(Looper.getMainLooper()).idle();
	assertTrue(logs("Rios").contains("CameraTextureView camera [0] opened"));

	// With the preview at index 0, the third button is now child 4; clicking it closes the overlay
	// and reports failure.
	overlay.getChildAt(4).performClick();
	assertEquals(null, overlay.getParent());
	assertTrue(logs("cocos2dlua").contains("nativeTakePhoto false"));
    }

    @Test
    public void takePhotoBeforeCamera2SavesPictureFromOldCamera() throws IOException {
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	Camera.CameraInfo info = new Camera.CameraInfo();
	info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	ShadowCamera.addCameraInfo(0, info);
	String savePath = controller.get().getCacheDir() + "/old.jpg";
	int sdk = Build.VERSION.SDK_INT;
	// Pretends to be API 20, below Camera2's API 21, so takePhoto uses the old Camera class and a
	// CameraSurfaceView.
	ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
	ViewGroup overlay = showTakePhoto(controller.get(), true, savePath);
	// Restored at once, so later code sees the real SDK level.
	ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	assertTrue(overlay.getChildAt(0) instanceof CameraSurfaceView);
	// In full-screen mode the preview is as wide as the screen.
	assertEquals(controller.get().getResources().getDisplayMetrics().widthPixels,
		overlay.getChildAt(0).getLayoutParams().width);

	// The overlay must still work after a pause and resume.
	controller.pause().resume();
	// With the preview at index 0, child 2 is the first button.
	overlay.getChildAt(2).performClick();
	shadowOf(Looper.getMainLooper()).idle();
	assertTrue(new File(savePath).exists());
	assertEquals(null, overlay.getParent());
	assertTrue(logs("cocos2dlua").contains("nativeTakePhoto true"));
    }

    @Test
    public void changeTakePhotoFrameReplacesFrameImage() throws IOException {
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	ImageView frame = (ImageView) showTakePhoto(activity, false, activity.getCacheDir() + "/photo.jpg").getChildAt(0);
	// Without the camera permission no preview is inserted, so child 0 is the frame, decoded at 16
	// px.
	assertEquals(16, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
	// The new 24 px image replaces the bitmap in the same ImageView.
	Helper.changeTakePhotoFrame(writeImage("frame2.png", 24));
	shadowOf(Looper.getMainLooper()).idle();
	assertEquals(24, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
    }
}
