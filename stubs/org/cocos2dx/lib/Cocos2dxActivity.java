// Stand-in for the Cocos2d-x engine's activity: shows the game's view, and runs GL-thread work on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	sContext = this;
	setContentView(onCreateView());
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public static Context getContext() {
	return sContext;
    }

    /**
     * Runs on the UI thread here, unlike Cocos2d-x, which queues the runnable for its GL render
     * thread.
     */
    public void runOnGLThread(Runnable runnable) {
	runOnUiThread(runnable);
    }

    public void showDialog(String title, String message) {
	new AlertDialog.Builder(this).setTitle(title).setMessage(message).create().show();
    }
}
