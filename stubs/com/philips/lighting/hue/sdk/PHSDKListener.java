/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * what the SDK reports, always on the app's main thread.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;

import java.util.List;

public interface PHSDKListener {
    void onAccessPointsFound(List<PHAccessPoint> accessPoints);

    void onCacheUpdated(int flags, PHBridge bridge);

    void onBridgeConnected(PHBridge bridge);

    void onAuthenticationRequired(PHAccessPoint accessPoint);

    void onConnectionResumed(PHBridge bridge);

    void onConnectionLost(PHAccessPoint accessPoint);

    /** code: the bridge's own error type, or one of PHHueError's SDK codes. */
    void onError(int code, String message);
}
