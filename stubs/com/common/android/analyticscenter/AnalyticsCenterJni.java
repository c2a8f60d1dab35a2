// Stand-in for the maker's analytics center (com.common.android SDK): keeps what it is given.
package com.common.android.analyticscenter;

import android.content.Context;

public class AnalyticsCenterJni {
    private static AnalyticsCenterJni sInstance = new AnalyticsCenterJni();

    private boolean mDebugMode;
    private int mPlateform;
    private Context mContext;
    private int mSessionType;

    public static AnalyticsCenterJni getInstace() {
	return sInstance;
    }

    public void setDebugMode(boolean debugMode) {
	mDebugMode = debugMode;
    }

    public void setPlateform(int plateform) {
	mPlateform = plateform;
    }

    public void startSession(Context context, int sessionType) {
	mContext = context;
	mSessionType = sessionType;
    }
}
