/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * a bridge's address on the network and the username the app uses on it.
 */
package com.philips.lighting.hue.sdk;

public class PHAccessPoint {

    private String mIpAddress;

    private String mUsername;

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}
