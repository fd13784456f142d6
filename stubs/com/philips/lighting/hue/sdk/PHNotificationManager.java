/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * the listeners that the SDK reports to.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.hue.sdk.connection.impl.PHBridgeInternal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PHNotificationManager {

    private final List<PHSDKListener> mListeners = new CopyOnWriteArrayList<PHSDKListener>();

    public void registerSDKListener(PHSDKListener listener) {
        mListeners.add(listener);
    }

    public void unregisterSDKListener(PHSDKListener listener) {
        mListeners.remove(listener);
    }

    /** Tells each listener registered when the report runs, on the main thread. */
    void report(final Consumer<PHSDKListener> report) {
        PHBridgeInternal.onMainThread(() -> {
            for (PHSDKListener listener : mListeners) {
                report.accept(listener);
            }
        });
    }
}
