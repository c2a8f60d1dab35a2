// Stand-in for Flurry Analytics (served versions lack init(Context, String)): keeps the key and whether a session is open.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    private static String sApiKey = null;
    private static boolean sSessionOpen = false;

    public static void init(Context context, String apiKey) {
	sApiKey = apiKey;
    }

    public static void onStartSession(Context context) {
	sSessionOpen = true;
    }

    public static void onEndSession(Context context) {
	sSessionOpen = false;
    }
}
