/*
 * Shows a progress bar while pushlink authentication runs, advancing it from Hue SDK error
 * callbacks. The listener is registered in onCreate and unregistered in onDestroy, so callbacks
 * reach the activity only during that span. Each LINK_BUTTON_NOT_PRESSED or PUSHLINK_FAILED error
 * adds one step to the bar. The first PUSHLINK_FAILED also ends the activity with RESULT_CANCELED.
 * All other SDK callbacks only log, and the back key is swallowed.
 */
package com.zentanix.hueconnect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.fenvaren.huewidget.R;
import com.zentanix.huewidget.HueController;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueError;

import java.util.List;

/**
 * Activity showing a countdown while pushlink authentication with the bridge is in progress
 */
public class PHPushlinkActivity extends Activity {

    private ProgressBar pbar;
    /**
     * The bar advances by one per error callback with LINK_BUTTON_NOT_PRESSED or PUSHLINK_FAILED,
     * so it is full after 30.
     */
    private static final int MAX_TIME = 30;

    private boolean isDialogShowing;
    private PHHueSDK phHueSDK;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pushlink);
        setTitle(R.string.txt_pushlink);

        // Makes sure setResult and finish run only once, even if PUSHLINK_FAILED arrives
        // repeatedly.
        isDialogShowing = false;

        this.phHueSDK = PHHueSDK.getInstance();

        HueController.getInstance(this);

        Log.d("HUE", phHueSDK.getDeviceName());


        // Setup for pushlinking
        pbar = (ProgressBar) findViewById(R.id.countdownPB);
        pbar.setMax(MAX_TIME);


        // The listener field is set by its initializer during construction, so it is already
        // non-null here; this registration is paired with the unregister in onDestroy.
        phHueSDK.getNotificationManager().registerSDKListener(listener);
        Log.d("HUE", "we are in zeh constructorz");

        // The orientation comes from a boolean resource, so it can differ per resource qualifier
        // without code changes.
        if (this.getResources().getBoolean(R.bool.portrait_mode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("HUE", "onDestroyPushlink");
        // Without this the SDK would keep the listener and keep calling into an activity that has
        // been destroyed.
        phHueSDK.getNotificationManager().unregisterSDKListener(listener);
    }
    private PHSDKListener listener = new PHSDKListener() {
        @Override
        public void onError(int code, String message) {
            Log.d("HUE", "onError");
            if (code == PHHueError.LINK_BUTTON_NOT_PRESSED) {
                incrementProgress();
            }
            else if (code == PHHueError.PUSHLINK_FAILED) {
                // Later PUSHLINK_FAILED errors still advance the bar, but the flag keeps them from
                // setting the result or finishing again.
                incrementProgress();
                if (!isDialogShowing) {
                    isDialogShowing = true;
                    PHPushlinkActivity.this.setResult(RESULT_CANCELED);
                    PHPushlinkActivity.this.finish();
                }
            }
        }

        @Override
        public void onConnectionResumed(PHBridge bridge) {
            Log.d("HUE", "onConnectionResumed");
        }

        @Override
        public void onConnectionLost(PHAccessPoint accessPoint) {
            Log.d("HUE", "onConnectionLost");
        }

        @Override
        public void onAuthenticationRequired(PHAccessPoint accessPoint) {
            Log.d("HUE", "onAuthenticationRequired");
        }

        @Override
        public void onBridgeConnected(PHBridge bridge) {
            Log.d("HUE", "onBridgeConnected");
        }

        @Override
        public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
            Log.d("HUE", "onAccessPointsFound");
        }

        @Override
        public void onCacheUpdated(int flags, PHBridge bridge) {
            Log.d("HUE", "onCacheUpdated");
        }
    };

    // Disable going back via back button
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Returning false without calling super drops both the down and up events for back, so the
        // default handling that would finish the activity never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * ProgressBar clamps progress at its max, so callbacks past 30 leave the bar full rather than
     * overflowing it.
     */
    public void incrementProgress() {
        pbar.incrementProgressBy(1);
    }
}
