/*
 * Wraps the Philips Hue SDK in one shared controller that connects to a bridge, lists its lamps
 * and sends lamp changes. A connect starts from the bridge address and username stored in
 * HueSharedPreferences, or from a bridge search that the user starts from a dialog. The SDK
 * answers through mSDKListener, and these callbacks move the flow on: a found bridge is connected,
 * a bridge that needs pairing opens the pushlink screen, and a connected bridge is saved, marked
 * ready and reported to the registered listener. Lamp states go out through a LampStateDispatcher
 * built from the stored address and username, while renames and identify flashes go straight to
 * the connected bridge. Dialogs and activity results go to whichever context was last passed to
 * getInstance.
 */
package com.zentanix.huewidget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.fenvaren.huewidget.R;
import com.zentanix.hueconnect.HueSharedPreferences;
import com.zentanix.hueconnect.LampStateDispatcher;
import com.zentanix.hueconnect.PHPushlinkActivity;
import com.zentanix.hueconnect.PHWizardAlertDialog;
import com.zentanix.huewidget.data.Lamp;
import com.zentanix.huewidget.data.Preset;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Only one instance exists per process, created by getInstance; the constructor is private.
 */
public class HueController {
    /**
     * Called from onBridgeConnected on each connect, before mReady is set, so a listener that
     * checks isReady inside the call still sees false.
     */
    public interface OnControllerReadyListener {
        public void isReady();
    }
    /**
     * Set only in onBridgeConnected and null before that, so getLamps, setLampName and the
     * identify methods need a connected bridge first.
     */
    private PHBridge mBridge;
    /**
     * Dialog owner and target of pushlink results; most paths do nothing unless it is an Activity,
     * but connect casts it directly when no address is stored.
     */
    private Context mCurrentActivity = null;
    private PHHueSDK mHueSDK;
    public static final String TAG = "HUE";
    private HueSharedPreferences prefs;
    /**
     * Null until simpleConnect, connect or onBridgeConnected builds it; setLampToItsState only
     * logs while it is null.
     */
    private LampStateDispatcher mStateDispatcher;
    private OnControllerReadyListener mListener;
    /**
     * Lamps cached by getLamps, rebuilt only when null or when a refresh is forced.
     */
    private ArrayList<Lamp> mLamps;
    private static HueController sInstance;
    /**
     * True after onBridgeConnected, false again after onConnectionLost.
     */
    private boolean mReady = false;

    /**
     * Passed to every direct bridge update in this class; each of its callbacks ignores the
     * result.
     */
    private PHLightListener lightListener = new PHLightListener() {

        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(int code, String message) {
        }

        @Override
        public void onStateUpdate(Hashtable<String, String> successes,
                List<PHHueError> errors) {

        }
    };

    /**
     * Orders lamps by ascending numeric id, for example ids 3, 1, 2 become 1, 2, 3.
     */
    public class LampSorter implements Comparator<Lamp> {

        @Override
        public int compare(Lamp lamp1, Lamp lamp2) {
            return lamp1.getId() - lamp2.getId();
        }
    }

    /**
     * Builds the dispatcher from stored values without asking the SDK to connect; if a dispatcher
     * already exists it is kept.
     */
    public void simpleConnect() {
        // Try to get the values we want from a previous connect
        if (mStateDispatcher == null) {
            String lastIpAddress = prefs.getLastConnectedIPAddress();
            String lastUsername = prefs.getUsername();
            mStateDispatcher = new LampStateDispatcher(lastIpAddress,
                    lastUsername);
        }
    }

    /**
     * The stored address picks the path: if it is non-empty and no bridge is selected, the
     * controller rebuilds the dispatcher and reconnects; if a bridge is already selected it does
     * nothing. With an empty address, the user is asked to search. A null address is not equal to
     * "" and so takes the reconnect path.
     */
    public void connect() {
        String lastIpAddress = prefs.getLastConnectedIPAddress();
        String lastUsername = prefs.getUsername();
        if (!"".equals(lastIpAddress)) {
            if (!this.isBridgeConnected()) {
                // Reuse the stored bridge address and username
                mStateDispatcher = new LampStateDispatcher(lastIpAddress,
                        lastUsername);
                connectToKnownAccessPoint();
            }
        } else {
            // Closes any running progress dialog before the first-search prompt appears over it.
            PHWizardAlertDialog.getInstance().closeProgressDialog();
            PHWizardAlertDialog.showFirstFindBridgeDialog(
                    (Activity) mCurrentActivity,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            findNewAccessPoints();
                        }
                    });
        }
    }

    public OnControllerReadyListener getmListener() {
        return mListener;
    }

    public void setmListener(OnControllerReadyListener mListener) {
        this.mListener = mListener;
    }

    /**
     * The SDK listener is registered here, so every later connect or search reports back through
     * mSDKListener.
     */
    private HueController(Context context) {
        mCurrentActivity = context;
        mHueSDK = PHHueSDK.create();
        mHueSDK.setDeviceName("HueWidget");
        mHueSDK.getNotificationManager().registerSDKListener(mSDKListener);
        prefs = HueSharedPreferences.getInstance(mCurrentActivity
                .getApplicationContext());
    }

    public void setCurrentActivity(Context context) {
        mCurrentActivity = context;
    }

    /**
     * The first call creates the controller with this context. Later calls only swap in the new
     * context, so the latest caller gets dialogs and pushlink results.
     */
    public static HueController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HueController(context);
        } else {
            sInstance.setCurrentActivity(context);
        }
        return sInstance;
    }

    public boolean isReady() {
        return mReady;
    }

    private PHSDKListener mSDKListener = new PHSDKListener() {

        @Override
        public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {

            // Search results are dropped when no Activity is current; no connect is started in
            // that case.
            Activity act = null;
            if (mCurrentActivity instanceof Activity) {
                act = (Activity) mCurrentActivity;
            } else {
                return;
            }
            if (accessPoints != null && accessPoints.size() > 0) {

                // The SDK's own list is replaced with the new results, but only the first bridge
                // is connected; with two bridges found, the second is ignored.
                mHueSDK.getAccessPointsFound().clear();
                mHueSDK.getAccessPointsFound().addAll(accessPoints);
                PHAccessPoint accessPoint = accessPoints.get(0);
                // The stored username is applied so that a bridge already paired with this device
                // connects without pushlink.
                accessPoint.setUsername(prefs.getUsername());

                Log.i(TAG, "Username set");
                Log.d(TAG, "hash: " + accessPoint.hashCode());

                PHBridge connectedBridge = mHueSDK.getSelectedBridge();

                // Any bridge selected before is disconnected before the new one, but only when its
                // cached configuration holds an IP address.
                if (connectedBridge != null) {
                    String connectedIP = connectedBridge.getResourceCache()
                            .getBridgeConfiguration().getIpAddress();
                    if (connectedIP != null) {
                        mHueSDK.disableHeartbeat(connectedBridge);
                        mHueSDK.disconnect(connectedBridge);
                    }
                }
                mHueSDK.connect(accessPoint);
            } else {
                // A null or empty result list shows an error with a retry button.
                PHWizardAlertDialog.showErrorDialog(act, mCurrentActivity
                        .getApplicationContext().getString(
                                R.string.could_not_find_bridge),
                        R.string.btn_retry);
            }
        }

        @Override
        public void onCacheUpdated(int flags, PHBridge bridge) {
        }

        @Override
        public void onBridgeConnected(PHBridge b) {
            mBridge = b;
            mHueSDK.setSelectedBridge(mBridge);
            mHueSDK.getLastHeartbeat().put(
                    b.getResourceCache().getBridgeConfiguration()
                            .getIpAddress(), System.currentTimeMillis());

            // The address is saved so that connect and connectToKnownAccessPoint can reuse it
            // after a restart.
            prefs.setLastConnectedIPAddress(b.getResourceCache()
                    .getBridgeConfiguration().getIpAddress());
            PHWizardAlertDialog.getInstance().closeProgressDialog();

            Log.w(HueController.TAG, "Current activity: "
                    + mCurrentActivity);
            // When the pushlink screen is current, it is finished with RESULT_OK and returns to
            // the activity that launched it in onAuthenticationRequired.
            if (mCurrentActivity instanceof PHPushlinkActivity) {
                PHPushlinkActivity act = (PHPushlinkActivity) mCurrentActivity;

                act.setResult(Activity.RESULT_OK);
                act.finish();
            }
            mHueSDK.enableHeartbeat(mBridge, 10000);

            if (mListener != null) {
                mListener.isReady();
            }
            mReady = true;
            mHueSDK.disableHeartbeat(mBridge);

            Log.d(HueController.TAG, "set mStateDispatcher");
            // The dispatcher is rebuilt from the address saved just above and the stored username.
            mStateDispatcher = new LampStateDispatcher(
                    prefs.getLastConnectedIPAddress(), prefs.getUsername());
        }

        @Override
        public void onAuthenticationRequired(PHAccessPoint accessPoint) {
            // Pushlink starts on the SDK first, then the pairing screen opens with request code 1;
            // without a current Activity, nothing happens.
            if (mCurrentActivity instanceof Activity) {
                Activity act = (Activity) mCurrentActivity;

                PHWizardAlertDialog.getInstance().closeProgressDialog();
                mHueSDK.startPushlinkAuthentication(accessPoint);

                act.startActivityForResult(new Intent(act,
                        PHPushlinkActivity.class), 1);
            }
        }

        @Override
        public void onConnectionResumed(PHBridge bridge) {

            // The heartbeat time is refreshed and any disconnected entry with this bridge's IP is
            // dropped from the SDK's list.
            mHueSDK.getLastHeartbeat().put(
                    bridge.getResourceCache().getBridgeConfiguration()
                            .getIpAddress(), System.currentTimeMillis());
            for (int i = 0; i < mHueSDK.getDisconnectedAccessPoint().size(); i++) {

                if (mHueSDK.getDisconnectedAccessPoint()
                        .get(i)
                        .getIpAddress()
                        .equals(bridge.getResourceCache()
                                .getBridgeConfiguration().getIpAddress())) {
                    mHueSDK.getDisconnectedAccessPoint().remove(i);
                }

            }

        }

        @Override
        public void onConnectionLost(PHAccessPoint accessPoint) {
            // The access point is added only once; clearing mReady stops
            // LampSelectionFragment.onResume from loading lamps until the next connect.
            if (!mHueSDK.getDisconnectedAccessPoint().contains(accessPoint)) {

                mHueSDK.getDisconnectedAccessPoint().add(accessPoint);
            }
            mReady = false;
        }

        @Override
        public void onError(int code, final String message) {
            Activity act = null;
            if (mCurrentActivity instanceof Activity) {
                act = (Activity) mCurrentActivity;
            } else {
                return;
            }
            // No bridge found: a retry dialog runs a new search.
            if (code == PHHueError.NO_BRIDGE_FOUND) {
                PHWizardAlertDialog.getInstance().closeProgressDialog();
                PHWizardAlertDialog.showRetryFindBridgeDialog(act,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                findNewAccessPoints();
                            }
                        });
            } else if (code == PHHueError.BRIDGE_NOT_RESPONDING) {
                PHWizardAlertDialog.getInstance().closeProgressDialog();
                PHWizardAlertDialog.showOptionsDialog(act,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                connectToKnownAccessPoint();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                findNewAccessPoints();
                            }
                        });
            } else if (code == 22) {

            } else if (code == PHHueError.UNAUTHORIZED_USER) {
                PHWizardAlertDialog.getInstance().closeProgressDialog();
                PHWizardAlertDialog.showErrorDialog(act, message,
                        android.R.string.ok);
            } else {
                PHWizardAlertDialog.getInstance().closeProgressDialog();
            }
        }
    };

    /**
     * The result arrives later in onBridgeConnected, onAuthenticationRequired or onError, and not
     * here.
     */
    public void connectToKnownAccessPoint() {
        // Get a cached connection
        String lastIpAddress = prefs.getLastConnectedIPAddress();
        String lastUsername = prefs.getUsername();
        // Update the cached values with correct data
        PHAccessPoint lastAccessPoint = new PHAccessPoint();
        lastAccessPoint.setIpAddress(lastIpAddress);
        lastAccessPoint.setUsername(lastUsername);
        // Invoke connect

        mHueSDK.connect(lastAccessPoint);
        // The progress dialog shows only for an Activity; onBridgeConnected and the error branches
        // close it.
        if (mCurrentActivity instanceof Activity) {
            PHWizardAlertDialog.getInstance().showProgressDialog(
                    R.string.connecting_progress, mCurrentActivity);
        }
    }

    /**
     * Results arrive in onAccessPointsFound, or in onError with NO_BRIDGE_FOUND.
     */
    public void findNewAccessPoints() {
        // Start searching for bridges
        PHWizardAlertDialog.getInstance().showProgressDialog(
                R.string.search_progress, mCurrentActivity);
        PHBridgeSearchManager sm = (PHBridgeSearchManager) mHueSDK
                .getSDKService(PHHueSDK.SEARCH_BRIDGE);
        sm.search(true, true);
    }

    /**
     * The lamps come from the bridge's resource cache, so a bridge must be connected; with force
     * false, later calls return the same list object.
     */
    public ArrayList<Lamp> getLamps(boolean force) {
        if (mLamps == null || force) {
            List<PHLight> hueLights = mBridge.getResourceCache().getAllLights();
            mLamps = new ArrayList<Lamp>();
            for (PHLight hueLight : hueLights) {
                // Bridge light identifiers are parsed as integers; a non-numeric identifier throws
                // NumberFormatException.
                Lamp lamp = new Lamp(Integer.parseInt(hueLight.getIdentifier()));

                lamp.setName(hueLight.getName());
                mLamps.add(lamp);
            }
            Collections.sort(mLamps, new LampSorter());
        }
        return mLamps;
    }

    /**
     * Each lamp of the preset is pushed in the preset's order through setLampToItsState.
     */
    public void setPresetToItsState(Preset preset) {
        for (Lamp lamp : preset.getAllLamps()) {
            setLampToItsState(lamp);
        }
    }

    public void setLampToItsState(Lamp lamp) {
        if (mStateDispatcher != null) {
            mStateDispatcher.Push(lamp);
        } else {
            Log.w(HueController.TAG,
                    "mStateDispatcher was not initialized, cannot set lamp to a state!");
        }
    }

    /**
     * The light sent carries only the lamp's name and its id as a string, so the bridge renames
     * the light with that id.
     */
    public void setLampName(Lamp lamp) {
        PHLight light = new PHLight(lamp.getName(),
                Integer.toString(lamp.getId()), "", "");
        mBridge.updateLight(light, lightListener);
    }

    public void singleLampIdentify(Lamp lamp) {
        PHLightState state = new PHLightState();
        // ALERT_SELECT makes one breathe cycle; startLampIdentify uses ALERT_LSELECT for repeated
        // cycles, which stopLampIdentify ends with ALERT_NONE.
        state.setAlertMode(PHLight.PHLightAlertMode.ALERT_SELECT);
        mBridge.updateLightState(Integer.toString(lamp.getId()), state,
                lightListener);
    }

    public void startLampIdentify(Lamp lamp) {
        PHLightState state = new PHLightState();
        state.setAlertMode(PHLight.PHLightAlertMode.ALERT_LSELECT);
        mBridge.updateLightState(Integer.toString(lamp.getId()), state,
                lightListener);
    }

    public void stopLampIdentify(Lamp lamp) {
        PHLightState state = new PHLightState();
        state.setAlertMode(PHLight.PHLightAlertMode.ALERT_NONE);
        mBridge.updateLightState(Integer.toString(lamp.getId()), state,
                lightListener);
    }

    public boolean isBridgeConnected() {
        // Connected means the SDK has a selected bridge, which onBridgeConnected sets.
        return mHueSDK.getSelectedBridge() != null;
    }

    public void stop() {
        // Stop the heartbeat of the connected bridge, then shut the SDK down
        if (mBridge != null) {
            mHueSDK.disableHeartbeat(mBridge);
        }

        mHueSDK.destroySDK();
    }
}
