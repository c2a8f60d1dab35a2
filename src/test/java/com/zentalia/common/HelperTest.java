/*
 * Robolectric tests that call the static Helper bridge the way the game does, then check the
 * Android side effects and what Helper reports back. Each test starts from a freshly set-up
 * MainActivity, calls Helper, runs the work queued on the main looper with idle(), and then
 * inspects shadows of dialogs, started activities, files, alarms and notifications. Callbacks to
 * the engine are checked as exact log messages under the "cocos2dlua" tag, read through
 * MainActivityTest.logs.
 */
package com.zentalia.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.zentalia.game.MainActivity;
import com.zentalia.game.MainActivityTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private MainActivity activity;

    @Before
    public void launch() {
	activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	// Reports external storage as mounted before each test; the gallery and share tests write
	// there.
	ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void idle() {
	// Runs every task already queued on the main looper; without it, dialogs or activities started
	// from posted work would not exist yet when asserted.
	shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean engineReported(String message) {
	// contains compares whole messages, so the expected text must match a logged line exactly.
	return MainActivityTest.logs("cocos2dlua").contains(message);
    }

    @Test
    public void dialogsReportClickedButtonToEngine() {
	Helper.showDialog("Save?", "Keep your look", "Yes", "No");
	idle();
	AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
	assertEquals("Save?", shadowOf(dialog).getTitle());
	assertEquals("Keep your look", shadowOf(dialog).getMessage());
	assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
	// The engine receives the DialogInterface constant of the clicked button: BUTTON_NEGATIVE is
	// -2, so the message reads "nativeDialogOnClick -2".
	dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	idle();
	assertTrue(engineReported("nativeDialogOnClick " + DialogInterface.BUTTON_NEGATIVE));

	Helper.showMessageBox("Done", "Saved", "OK");
	idle();
	dialog = ShadowAlertDialog.getLatestAlertDialog();
	// A message box offers a single button, so the negative one is hidden.
	assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	idle();
	assertTrue(engineReported("nativeDialogOnClick " + DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void pickPhotoSavesPickedImageAsPng() throws IOException {
	String savePath = activity.getCacheDir() + "/picked.png";
	Helper.pickPhoto(savePath);
	idle();
	ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
	assertEquals(Intent.ACTION_PICK, started.intent.getAction());
	assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
	assertEquals("image/*", started.intent.getType());

	// Robolectric's MediaStore hands any picked image back as a blank 100x100 bitmap
	shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
	// The first four bytes of the PNG signature show the picked image was re-encoded as PNG;
	// receiveResult above routed it to onActivityResult under the request code pickPhoto started
	// with.
	assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(Files.readAllBytes(Paths.get(savePath)), 4));
	assertEquals(100, BitmapFactory.decodeFile(savePath).getWidth());
	assertTrue(engineReported("nativePickPhoto true"));

	ShadowLog.clear();
	// A successful result with null data counts as a failure, just like a cancelled one.
	shadowOf(activity).callOnActivityResult(Helper.PHOTO_GALLERY, Activity.RESULT_OK, null);
	shadowOf(activity).callOnActivityResult(Helper.PHOTO_GALLERY, Activity.RESULT_CANCELED, null);
	// After the clear, these two lines must be the only ones logged under the tag.
	assertEquals(Arrays.asList("nativePickPhoto false", "nativePickPhoto false"), MainActivityTest.logs("cocos2dlua"));
    }

    @Test
    public void cameraActivityPhotoBytesAreSaved() throws IOException {
	String savePath = activity.getCacheDir() + "/camera.png";
	Helper.pickPhoto(savePath);
	idle();
	byte[] photo = Files.readAllBytes(Paths.get(MainActivityTest.writeImage("source.png", 6)));
	// The camera path hands back encoded image bytes in the "photo" extra; the decoded height of 6
	// shows they were written to savePath.
	shadowOf(activity).callOnActivityResult(Helper.PHOTO_GRAPH, Activity.RESULT_OK, new Intent().putExtra("photo", photo));
	assertEquals(6, BitmapFactory.decodeFile(savePath).getHeight());
	assertTrue(engineReported("nativePickPhoto true"));

	// A result with no "photo" extra is reported as a failure.
	shadowOf(activity).callOnActivityResult(Helper.PHOTO_GRAPH, Activity.RESULT_OK, new Intent());
	assertTrue(engineReported("nativePickPhoto false"));
    }

    @Test
    public void detectFaceInImageCountsFacesFirst() throws IOException {
	// A blank 6x6 image gives a single element, 0, holding the face count; an unreadable file
	// gives an empty array.
	assertArrayEquals(new int[] { 0 }, Helper.detectFaceInImage(MainActivityTest.writeImage("source.png", 6)));
	assertArrayEquals(new int[0], Helper.detectFaceInImage(activity.getCacheDir() + "/missing.png"));
    }

    @Test
    public void copyImageToGalleryWritesPicturesFile() throws IOException {
	String source = MainActivityTest.writeImage("source.png", 6);
	Helper.copyImageToGallery(source);
	idle();
	File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
		"SalonGame").listFiles();
	assertEquals(1, saved.length);
	// The name is SalonGame_, then eight digits, an underscore, six digits and .jpg.
	assertTrue(saved[0].getName().matches("SalonGame_\\d{8}_\\d{6}\\.jpg"));
	// The bytes are copied unchanged, even though the source is PNG and the copy is named .jpg.
	assertArrayEquals(Files.readAllBytes(Paths.get(source)), Files.readAllBytes(saved[0].toPath()));
	assertTrue(engineReported("nativeOnImageSavedToGallery true"));

	Helper.copyImageToGallery(activity.getCacheDir() + "/missing.png");
	// Asserted without idling, so for a missing source the failure is logged during the call
	// itself.
	assertTrue(engineReported("nativeOnImageSavedToGallery false"));
    }

    @Test
    public void shareImageStartsChooserWithCopiedFile() throws IOException {
	Helper.shareImage(MainActivityTest.writeImage("source.png", 6));
	idle();
	Intent chooser = shadowOf(activity).getNextStartedActivity();
	assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
	Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
	assertEquals(Intent.ACTION_SEND, send.getAction());
	// The image is copied to a fixed name in the app's own external Pictures folder, so each share
	// overwrites the previous copy.
	File shared = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SalonGame/SalonGame_share.jpg");
	assertTrue(shared.isFile());
	assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void openURLViewsItOrShowsOops() {
	Helper.openURL("http://www.zentalia.com/news");
	idle();
	Intent view = shadowOf(activity).getNextStartedActivity();
	assertEquals(Intent.ACTION_VIEW, view.getAction());
	assertEquals(Uri.parse("http://www.zentalia.com/news"), view.getData());

	// With activity checking on, startActivity throws when nothing resolves the intent, and Helper
	// answers with an "Oops!" dialog.
	shadowOf(activity.getApplication()).checkActivities(true);
	Helper.openURL("http://www.zentalia.com/news");
	idle();
	assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void rateUsOpensStoreAppOrWebPage() {
	Helper.rateUsGP();
	idle();
	// The store link is built from the package name.
	assertEquals(Uri.parse("market://details?id=com.zentalia.game"), shadowOf(activity).getNextStartedActivity().getData());

	shadowOf(activity.getApplication()).checkActivities(true);
	Uri web = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.zentalia.game");
	ResolveInfo browser = new ResolveInfo();
	browser.activityInfo = new ActivityInfo();
	browser.activityInfo.packageName = "com.browser";
	browser.activityInfo.name = "Browser";
	// With checking on, only this web URL has a resolving activity, so rateUsAmazon must end on
	// it.
	shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
	Helper.rateUsAmazon();
	idle();
	assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void metaDataAndMoreGamesURLComeFromManifest() {
	// Fixes ANDROID_ID so the id segment of the more-games URL is known.
	Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	assertEquals("com.zentalia.game", Helper.getMetaData("Bundle_Id"));
	// An absent key gives null, not an empty string.
	assertNull(Helper.getMetaData("Missing_Key"));
	assertEquals("http://services.zentalia.com/more/game/" + activity.getResources().getConfiguration().locale.getLanguage()
		+ "/a1b2c3/?model=" + Build.MODEL + "&sysVer=" + Build.VERSION.RELEASE + "&bundleVer=1.0&bundleID=com.zentalia.game",
		Helper.getMoreGamesURL());
    }

    @Test
    public void notificationIsScheduledPostedAndCancelled() throws Exception {
	ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
	long now = System.currentTimeMillis();
	// An interval of 0 makes a one-shot alarm; a non-zero interval, as in the next call, makes a
	// repeating one.
	Helper.addNoticfy("Salon", "Come back", 60000, "7", 0);
	Helper.addNoticfy("Salon", "Daily look", 1000, "8", 86400000);
	List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
	assertEquals(2, scheduled.size());
	// The order of scheduled alarms is not relied on; the one-shot alarm is picked out by its zero
	// interval.
	ShadowAlarmManager.ScheduledAlarm once = scheduled.get(0).getIntervalMs() == 0 ? scheduled.get(0) : scheduled.get(1);
	// Allows 5 seconds between reading the clock and scheduling.
	assertTrue(Math.abs(once.getTriggerAtMs() - now - 60000) < 5000);
	assertEquals(86400000, (scheduled.get(0) == once ? scheduled.get(1) : scheduled.get(0)).getIntervalMs());

	// Sending the PendingIntent delivers the broadcast to Cocos2dxAlarmManager.onReceive once the
	// looper idles.
	once.operation.send();
	idle();
	NotificationManager notifications = activity.getSystemService(NotificationManager.class);
	Notification posted = shadowOf(notifications).getAllNotifications().get(0);
	// The channel exists, so the API 26+ branch created it.
	assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));
	assertEquals("Salon", posted.extras.getString(Notification.EXTRA_TITLE));
	assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
	// Tapping the notification opens MainActivity, the package's launch activity.
	assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

	// The string id "7" cancels only the alarm with request code 7, leaving the repeating one with
	// id 8.
	Helper.removeNoticfy("7");
	assertEquals(1, alarms.getScheduledAlarms().size());
	assertEquals(86400000, alarms.getScheduledAlarms().get(0).getIntervalMs());
    }

    @Test
    public void analyticsHitsReachTracker() throws InterruptedException {
	ShadowLog.setLoggable("GAv4", Log.VERBOSE);
	// Dry run keeps hits from being sent to Google Analytics; the test reads the hit parameters
	// from the library's verbose GAv4 log.
	GoogleAnalytics.getInstance(activity).setDryRun(true);
	Helper.startWithTrackId("UA-1234-1");
	Helper.sendScreenName("Salon");
	Helper.sendEvent("makeup", "lipstick");
	// Hits show up asynchronously, so this polls up to 100 times at 50 ms, about 5 seconds, until
	// an event hit appears.
	for (int i = 0; i < 100 && ShadowLog.getLogsForTag("GAv4").stream().filter(item -> item.msg.contains("t=event")).count() == 0; i++) {
	    Thread.sleep(50);
	}
	// cd carries the screen name; ec and ea carry the event category and action, and tid carries
	// the tracking id.
	assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(item -> item.msg.contains("cd=Salon, cid")));
	assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(
		item -> item.msg.contains("ea=lipstick, ec=makeup") && item.msg.contains("tid=UA-1234-1")));
    }
}
