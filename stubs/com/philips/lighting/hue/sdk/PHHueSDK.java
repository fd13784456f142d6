/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * one shared instance that searches for bridges, connects to one over its REST API, pairs with it
 * through the link button, keeps its cache fresh by a heartbeat, and reports each result to the
 * registered PHSDKListeners on the app's main thread.
 */
package com.philips.lighting.hue.sdk;

import com.google.gson.JsonObject;
import com.philips.lighting.hue.sdk.connection.impl.PHBridgeInternal;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PHHueSDK {

    /** getSDKService's key for the bridge search. */
    public static final byte SEARCH_BRIDGE = 1;

    private static final int PUSHLINK_TRIES = 30;

    private static final long PUSHLINK_PERIOD_MS = 1000;

    private static PHHueSDK sInstance;

    private final PHNotificationManager mNotificationManager = new PHNotificationManager();

    private final List<PHAccessPoint> mAccessPointsFound = new ArrayList<PHAccessPoint>();

    private final List<PHAccessPoint> mDisconnected = new ArrayList<PHAccessPoint>();

    private final Map<String, Long> mLastHeartbeat = new HashMap<String, Long>();

    private final Map<PHBridge, Timer> mHeartbeats = new HashMap<PHBridge, Timer>();

    private volatile PHBridge mSelectedBridge;

    private volatile String mDeviceName;

    private volatile boolean mDestroyed;

    private PHHueSDK() {
    }

    public static synchronized PHHueSDK create() {
        if (sInstance == null) {
            sInstance = new PHHueSDK();
        }
        return sInstance;
    }

    public static PHHueSDK getInstance() {
        return create();
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public PHNotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    public List<PHAccessPoint> getAccessPointsFound() {
        return mAccessPointsFound;
    }

    public List<PHAccessPoint> getDisconnectedAccessPoint() {
        return mDisconnected;
    }

    public Map<String, Long> getLastHeartbeat() {
        return mLastHeartbeat;
    }

    public PHBridge getSelectedBridge() {
        return mSelectedBridge;
    }

    public void setSelectedBridge(PHBridge bridge) {
        mSelectedBridge = bridge;
    }

    public Object getSDKService(byte service) {
        return service == SEARCH_BRIDGE ? new PHBridgeSearchManager(mNotificationManager) : null;
    }

    /**
     * Reads the bridge's config and lights with the access point's username. Reports
     * onBridgeConnected, onAuthenticationRequired for a username the bridge does not know,
     * onError 46 when the bridge does not answer, or the bridge's own error.
     */
    public void connect(final PHAccessPoint accessPoint) {
        mDestroyed = false;
        PHBridgeInternal.inBackground(() -> connectNow(accessPoint));
    }

    private void connectNow(final PHAccessPoint accessPoint) {
        final PHBridge bridge = new PHBridge(accessPoint);
        try {
            try {
                bridge.readConfiguration();
            } catch (PHHueError e) {
                if (e.getCode() == PHHueError.UNAUTHORIZED_USER) {
                    mNotificationManager.report(l -> l.onAuthenticationRequired(accessPoint));
                    return;
                }
                throw e;
            }
            bridge.refreshCache();
            mNotificationManager.report(l -> l.onBridgeConnected(bridge));
        } catch (IOException e) {
            mNotificationManager.report(l -> l.onError(PHHueError.BRIDGE_NOT_RESPONDING, "Bridge not responding"));
        } catch (PHHueError e) {
            mNotificationManager.report(l -> l.onError(e.getCode(), e.getMessage()));
        }
    }

    /**
     * Registers the access point's username with the device name once a second, up to 30 times,
     * while someone presses the bridge's link button. Each refusal is reported (101: link button
     * not pressed); on success the bridge is connected; after the last try comes onError 1158.
     */
    public void startPushlinkAuthentication(final PHAccessPoint accessPoint) {
        mDestroyed = false;
        final JsonObject body = new JsonObject();
        body.addProperty("devicetype", mDeviceName);
        body.addProperty("username", accessPoint.getUsername());
        PHBridgeInternal.inBackground(() -> {
            for (int i = 0; i < PUSHLINK_TRIES && !mDestroyed; i++) {
                try {
                    PHBridgeInternal.answer("POST", "http://" + accessPoint.getIpAddress() + "/api", body);
                    connectNow(accessPoint);
                    return;
                } catch (PHHueError e) {
                    mNotificationManager.report(l -> l.onError(e.getCode(), e.getMessage()));
                } catch (IOException e) {
                    // The bridge may answer on the next try.
                }
                try {
                    Thread.sleep(PUSHLINK_PERIOD_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (!mDestroyed) {
                mNotificationManager.report(l -> l.onError(PHHueError.PUSHLINK_FAILED, "Pushlink authentication failed"));
            }
        });
    }

    /**
     * Refreshes the bridge's cache every interval: a failed refresh reports onConnectionLost, the
     * next good one onConnectionResumed, and a change of the lights onCacheUpdated.
     */
    public synchronized void enableHeartbeat(final PHBridge bridge, long interval) {
        disableHeartbeat(bridge);
        Timer timer = new Timer("hue-heartbeat", true);
        timer.schedule(new TimerTask() {
            private boolean mLost;

            @Override
            public void run() {
                try {
                    boolean changed = bridge.refreshCache();
                    if (mLost) {
                        mLost = false;
                        mNotificationManager.report(l -> l.onConnectionResumed(bridge));
                    }
                    if (changed) {
                        mNotificationManager.report(l -> l.onCacheUpdated(1, bridge));
                    }
                } catch (IOException | PHHueError e) {
                    if (!mLost) {
                        mLost = true;
                        mNotificationManager.report(l -> l.onConnectionLost(bridge.getAccessPoint()));
                    }
                }
            }
        }, interval, interval);
        mHeartbeats.put(bridge, timer);
    }

    public synchronized void disableHeartbeat(PHBridge bridge) {
        Timer timer = mHeartbeats.remove(bridge);
        if (timer != null) {
            timer.cancel();
        }
    }

    public void disconnect(PHBridge bridge) {
        disableHeartbeat(bridge);
        if (mSelectedBridge == bridge) {
            mSelectedBridge = null;
        }
    }

    /** Stops every heartbeat and pushlink and forgets the selected bridge. */
    public synchronized void destroySDK() {
        mDestroyed = true;
        for (Timer timer : mHeartbeats.values()) {
            timer.cancel();
        }
        mHeartbeats.clear();
        mSelectedBridge = null;
    }
}
