/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * answers to a light's rename or state change, on the app's main thread.
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHHueError;

import java.util.Hashtable;
import java.util.List;

public interface PHLightListener {
    void onSuccess();

    void onError(int code, String message);

    /** What the bridge set (address to value) and what it refused. */
    void onStateUpdate(Hashtable<String, String> successes, List<PHHueError> errors);
}
