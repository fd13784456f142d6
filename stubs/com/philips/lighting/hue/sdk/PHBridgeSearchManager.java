/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * the bridge search. It asks the discovery address named by the system property hue.discovery.url,
 * which answers a JSON list of bridges, each with its "internalipaddress" (host or host:port).
 */
package com.philips.lighting.hue.sdk;

import com.google.gson.JsonElement;
import com.philips.lighting.hue.sdk.connection.impl.PHBridgeInternal;
import com.philips.lighting.model.PHHueError;

import java.util.ArrayList;
import java.util.List;

public class PHBridgeSearchManager {

    public static final String DISCOVERY_SETTING = "hue.discovery.url";

    private final PHNotificationManager mNotificationManager;

    PHBridgeSearchManager(PHNotificationManager notificationManager) {
        mNotificationManager = notificationManager;
    }

    /**
     * The discovery address is the one way of searching here, whichever ways are asked for.
     * Bridges found go to onAccessPointsFound; none, or no answer, to onError 1157.
     */
    public void search(boolean upnp, boolean portal) {
        PHBridgeInternal.inBackground(() -> {
            final List<PHAccessPoint> found = new ArrayList<PHAccessPoint>();
            try {
                String discovery = System.getProperty(DISCOVERY_SETTING);
                for (JsonElement bridge : PHBridgeInternal.answer("GET", discovery, null).getAsJsonArray()) {
                    PHAccessPoint accessPoint = new PHAccessPoint();
                    accessPoint.setIpAddress(bridge.getAsJsonObject().get("internalipaddress").getAsString());
                    found.add(accessPoint);
                }
            } catch (Exception e) {
                found.clear();
            }
            if (found.isEmpty()) {
                mNotificationManager.report(l -> l.onError(PHHueError.NO_BRIDGE_FOUND, "No bridge found"));
            } else {
                mNotificationManager.report(l -> l.onAccessPointsFound(found));
            }
        });
    }
}
