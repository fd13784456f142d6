/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * an error that a bridge answered, with the bridge's own type as its code.
 */
package com.philips.lighting.model;

public class PHHueError extends Exception {

    /** Codes of the SDK's own, beside the bridge's error types. */
    public static final int BRIDGE_NOT_RESPONDING = 46;

    public static final int NO_BRIDGE_FOUND = 1157;

    public static final int PUSHLINK_FAILED = 1158;

    /** The bridge's error types that the SDK tells apart. */
    public static final int UNAUTHORIZED_USER = 1;

    public static final int LINK_BUTTON_NOT_PRESSED = 101;

    private final int mCode;

    public PHHueError(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
