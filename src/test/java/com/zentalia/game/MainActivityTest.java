package com.zentalia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WEB_URL = "http://www.zentalia.com/salongame";
    private static final String APP_URI = "android-app://com.zentalia.game/http/www.zentalia.com/salongame";

    static List<String> logs(String tag) {
	List<String> messages = new ArrayList<String>();
	for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
	    messages.add(item.msg);
	}
	return messages;
    }

    @Test
    public void launchCopiesPakOnEachNewVersionAndShowsEngineView() {
	Application app = RuntimeEnvironment.getApplication();
	PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	info.lastUpdateTime = 1000;
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	File pak = new File(app.getFilesDir(), "assets.pak");
	assertTrue(pak.exists());
	assertEquals(1000, PreferenceManager.getDefaultSharedPreferences(app).getLong("RiosPAKVersion", 0));
	ViewGroup content = activity.findViewById(android.R.id.content);
	assertTrue(content.getChildAt(0) instanceof LuaGLSurfaceView);
	assertTrue(logs("cocos2dlua").contains("nativeSetupEnvironment platform 32, debug false, event false"));

	pak.delete();
	Robolectric.buildActivity(MainActivity.class).setup();
	assertFalse(pak.exists());
	info.lastUpdateTime = 2000;
	Robolectric.buildActivity(MainActivity.class).setup();
	assertTrue(pak.exists());
	assertEquals(2000, PreferenceManager.getDefaultSharedPreferences(app).getLong("RiosPAKVersion", 0));
    }

    @Test
    public void lifecycleBroadcastsEachStep() {
	Robolectric.buildActivity(MainActivity.class).setup().pause().stop();

	List<String> steps = new ArrayList<String>();
	for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
	    if (intent.getAction().equals("com.ssc.broadcast.life_cricle")) {
		steps.add(intent.getStringExtra("life_circle"));
	    }
	}
	assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop"), steps);
    }

    @Test
    public void deepLinkReachesEngineOnceAndViewActionStartsAndEnds() {
	Robolectric.buildActivity(MainActivity.class).setup();
	assertTrue(logs("cocos2dlua").stream().noneMatch(m -> m.startsWith("sendInfo")));

	ShadowLog.clear();
	Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URL + "/level2"));
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
	controller.pause().stop().start();

	assertEquals(Arrays.asList("sendInfo " + WEB_URL + "/level2"),
		logs("cocos2dlua").stream().filter(m -> m.startsWith("sendInfo")).toList());
	String view = "view [Salon Game] " + WEB_URL + " " + APP_URI;
	assertEquals(Arrays.asList("connected", "start " + view, "end " + view, "disconnected", "connected", "start " + view),
		logs("AppIndex"));
    }
}
