/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * a change to a light's state. The app sets only its alert.
 */
package com.philips.lighting.model;

import com.google.gson.JsonObject;

public class PHLightState {

    private PHLight.PHLightAlertMode mAlertMode;

    public void setAlertMode(PHLight.PHLightAlertMode alertMode) {
        mAlertMode = alertMode;
    }

    /** The body of the PUT to the light's state: only what was set. */
    JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (mAlertMode != null) {
            json.addProperty("alert", mAlertMode.mValue);
        }
        return json;
    }
}
