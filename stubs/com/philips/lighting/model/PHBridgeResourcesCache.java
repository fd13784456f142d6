/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * what the replacement last read from a bridge: its configuration and all its lights.
 */
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;

public class PHBridgeResourcesCache {

    private final PHBridgeConfiguration mConfiguration;

    private volatile List<PHLight> mLights = new ArrayList<PHLight>();

    PHBridgeResourcesCache(PHBridgeConfiguration configuration) {
        mConfiguration = configuration;
    }

    public PHBridgeConfiguration getBridgeConfiguration() {
        return mConfiguration;
    }

    public List<PHLight> getAllLights() {
        return new ArrayList<PHLight>(mLights);
    }

    void setLights(List<PHLight> lights) {
        mLights = lights;
    }
}
