/*
 * Keeps one App Indexing client for the activity and copies the launch intent's deep link into
 * AppIndexingData for the engine. setup must run first, because every other method dereferences
 * _instance and throws NullPointerException before it.
 */
package com.zentalia.game;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.appindexing.AppIndex;

public class AppIndexingManager {
    private static final String LOG_TAG = "Rios";

    private static AppIndexingManager _instance = null;
    private AppIndex _appIndex = null;

    public static void setup(Activity activity) {
	// Each setup replaces the earlier instance and its client.
	_instance = new AppIndexingManager();
	_instance._appIndex = new AppIndex(activity);
	Uri data = activity.getIntent().getData();
	// A launch without data leaves whatever link AppIndexingData already holds.
	if (data != null) {
	    Log.i(LOG_TAG, "appIndexing deep link [" + data + "]");
	    AppIndexingData.setData(data.toString());
	}
    }

    public static void connect() {
	_instance._appIndex.connect();
    }

    public static void disconnect() {
	_instance._appIndex.disconnect();
    }

    public static void startViewAction(String title, String webUrl, String appUri) {
	_instance._appIndex.start(title, Uri.parse(webUrl), Uri.parse(appUri));
    }

    public static void endViewAction(String title, String webUrl, String appUri) {
	_instance._appIndex.end(title, Uri.parse(webUrl), Uri.parse(appUri));
    }
}
