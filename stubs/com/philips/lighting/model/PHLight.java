/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * one light of a bridge, known by its identifier and name.
 */
package com.philips.lighting.model;

public class PHLight {

    /** The alert values of the bridge's light state. */
    public enum PHLightAlertMode {
        ALERT_NONE("none"), ALERT_SELECT("select"), ALERT_LSELECT("lselect");

        final String mValue;

        PHLightAlertMode(String value) {
            mValue = value;
        }
    }

    private final String mName;

    private final String mIdentifier;

    /** The last two name the light's model and software; the bridge sets neither here. */
    public PHLight(String name, String identifier, String modelNumber, String versionNumber) {
        mName = name;
        mIdentifier = identifier;
    }

    public String getName() {
        return mName;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
