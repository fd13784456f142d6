/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * a connected bridge. It keeps a cache of the bridge's lights and PUTs renames and light states to
 * the bridge's REST API, answering the light listener on the app's main thread.
 */
package com.philips.lighting.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.connection.impl.PHBridgeInternal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PHBridge {

    private final PHAccessPoint mAccessPoint;

    private final PHBridgeResourcesCache mCache;

    private String mLastLights;

    public PHBridge(PHAccessPoint accessPoint) {
        mAccessPoint = accessPoint;
        mCache = new PHBridgeResourcesCache(new PHBridgeConfiguration(accessPoint.getIpAddress()));
    }

    public PHAccessPoint getAccessPoint() {
        return mAccessPoint;
    }

    public PHBridgeResourcesCache getResourceCache() {
        return mCache;
    }

    /** Reads the bridge's configuration; a username it does not know is refused (type 1). */
    public void readConfiguration() throws IOException, PHHueError {
        PHBridgeInternal.answer("GET", url("/config"), null);
    }

    /** Reads all lights into the cache; true when they differ from the last read. */
    public synchronized boolean refreshCache() throws IOException, PHHueError {
        JsonObject lights = PHBridgeInternal.answer("GET", url("/lights"), null).getAsJsonObject();
        List<PHLight> cached = new ArrayList<PHLight>();
        for (Map.Entry<String, JsonElement> light : lights.entrySet()) {
            String name = light.getValue().getAsJsonObject().get("name").getAsString();
            cached.add(new PHLight(name, light.getKey(), "", ""));
        }
        mCache.setLights(cached);
        String read = lights.toString();
        boolean changed = !read.equals(mLastLights);
        mLastLights = read;
        return changed;
    }

    /** Renames the light on the bridge. */
    public void updateLight(PHLight light, PHLightListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("name", light.getName());
        put("/lights/" + light.getIdentifier(), body, listener);
    }

    public void updateLightState(String identifier, PHLightState state, PHLightListener listener) {
        put("/lights/" + identifier + "/state", state.toJson(), listener);
    }

    private String url(String path) {
        return "http://" + mAccessPoint.getIpAddress() + "/api/" + mAccessPoint.getUsername() + path;
    }

    private void put(final String path, final JsonObject body, final PHLightListener listener) {
        PHBridgeInternal.inBackground(() -> {
            final Hashtable<String, String> successes = new Hashtable<String, String>();
            final List<PHHueError> errors = new ArrayList<PHHueError>();
            try {
                for (JsonElement entry : PHBridgeInternal.request("PUT", url(path), body).getAsJsonArray()) {
                    PHHueError error = PHBridgeInternal.errorOf(entry);
                    if (error != null) {
                        errors.add(error);
                    } else {
                        for (Map.Entry<String, JsonElement> set : entry.getAsJsonObject()
                                .getAsJsonObject("success").entrySet()) {
                            successes.put(set.getKey(), set.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                errors.add(new PHHueError(PHHueError.BRIDGE_NOT_RESPONDING, "Bridge not responding"));
            }
            PHBridgeInternal.onMainThread(() -> {
                listener.onStateUpdate(successes, errors);
                if (errors.isEmpty()) {
                    listener.onSuccess();
                } else {
                    listener.onError(errors.get(0).getCode(), errors.get(0).getMessage());
                }
            });
        });
    }
}
