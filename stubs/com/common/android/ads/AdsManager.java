// Stand-in for the maker's ad service (com.common.android SDK): keeps what it is given.
package com.common.android.ads;

import android.content.Context;

public class AdsManager {
    private static AdsManager sInstance = null;

    private Context mContext;
    private int mAds;
    private boolean mDebugMode;

    public static AdsManager getInstance(Context context) {
	if (sInstance == null) {
	    sInstance = new AdsManager();
	}
	sInstance.mContext = context;
	return sInstance;
    }

    public void setup(int ads, boolean debugMode) {
	mAds = ads;
	mDebugMode = debugMode;
    }
}
