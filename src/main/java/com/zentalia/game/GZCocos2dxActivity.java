/*
 * Abstract Cocos2d-x activity whose subclasses supply a platform code, a debug flag and an event
 * switch, which setupNativeEnvironment passes to native code in one call.
 */
package com.zentalia.game;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class GZCocos2dxActivity extends Cocos2dxActivity {

    public abstract int getPlatformCode();

    public abstract boolean getDebugMode();

    public abstract boolean enableEvent();

    protected void setupNativeEnvironment() {
	nativeSetupEnvironment(getPlatformCode(), getDebugMode(), enableEvent());
    }

    private static native void nativeSetupEnvironment(int platformCode, boolean debugMode, boolean enableEvent);
}
