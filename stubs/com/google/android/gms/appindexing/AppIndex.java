// Stand-in for Google's App Indexing service, which no served package holds: logs each view action and connection.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class AppIndex {
    private static final String TAG = "AppIndex";

    private final Context mContext;
    private boolean mConnected = false;

    public AppIndex(Context context) {
	mContext = context;
    }

    public void connect() {
	mConnected = true;
	Log.i(TAG, "connected");
    }

    public void disconnect() {
	mConnected = false;
	Log.i(TAG, "disconnected");
    }

    /**
     * Only logs here; Google's service records the view action.
     */
    public void start(String title, Uri webUrl, Uri appUri) {
	Log.i(TAG, "start view [" + title + "] " + webUrl + " " + appUri);
    }

    public void end(String title, Uri webUrl, Uri appUri) {
	Log.i(TAG, "end view [" + title + "] " + webUrl + " " + appUri);
    }
}
