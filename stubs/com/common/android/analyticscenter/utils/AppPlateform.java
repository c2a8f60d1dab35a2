// Stand-in for the maker's platform setting (com.common.android SDK): keeps what it is given.
package com.common.android.analyticscenter.utils;

public class AppPlateform {
    private static int sPlateform;

    public static void setPlateform(int plateform) {
	sPlateform = plateform;
    }
}
