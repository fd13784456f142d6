/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * the configuration of a connected bridge, here the address it was reached at.
 */
package com.philips.lighting.model;

public class PHBridgeConfiguration {

    private final String mIpAddress;

    PHBridgeConfiguration(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public String getIpAddress() {
        return mIpAddress;
    }
}
