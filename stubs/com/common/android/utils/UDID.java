// Stand-in for the maker's device id (com.common.android SDK): the device's ANDROID_ID.
package com.common.android.utils;

import android.content.Context;
import android.provider.Settings;

public class UDID {
    public static String getUDID(Context context) {
	return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
