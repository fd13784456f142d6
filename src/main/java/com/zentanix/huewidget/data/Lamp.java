/*
 * Holds one light's state: id, name, hue, saturation, brightness and a colorloop flag. Each
 * numeric setter clamps its value to the range constants and then notifies every registered
 * OnLampChangeListener. Colors convert between Android's RGB int and the lamp's hue and saturation
 * scale through setColor(int) and getColor, with setColor adjusting strongly blue colors first.
 * Colorloop and name changes are stored without notifying anyone.
 */
package com.zentanix.huewidget.data;

import android.graphics.Color;

import java.util.ArrayList;

public class Lamp {

    public static final int BRI_MIN = 0;

    public static final int BRI_MAX = 254;

    public static final int SAT_MIN = 0;

    public static final int SAT_MAX = 254;

    public static final int HUE_MIN = 0;

    public static final int HUE_MAX = 65534;

    /**
     * Thresholds on 0–255 channel values, used only by setColor(int) to detect strongly blue
     * colors.
     */
    private static final int BLUE_BLUE_THRESHOLD = 245;

    private static final int BLUE_RED_THRESHOLD = 100;

    private static final int BLUE_GREEN_THRESHOLD = 150;

    private static final int RED_TO_BLUE_OFFSET = 50;

    private int mId;

    private int mSaturation;

    private int mHue;

    private String mName;

    private int mBrightness;

    private boolean mColorloop;

    // Transient: listeners belong to the screens of this run and are not stored with the preset.
    private transient ArrayList<OnLampChangeListener> mListeners;

    public Lamp(final int id) {
        mListeners = new ArrayList<OnLampChangeListener>();
        mId = id;
        // A new lamp starts at full brightness, with hue and saturation 0 and no listeners.
        mBrightness = BRI_MAX;
    }

    /** Gson builds loaded lamps through this, so they start with an empty listener list. */
    private Lamp() {
        this(0);
    }

    public void setColor(final int hue, final int saturation) {
        // Fires onHueChanged and then onSaturationChanged, one notification per component.
        setHue(hue);
        setSaturation(saturation);
    }

    /**
     * Set hue and saturation from an RGB color, adjusting strongly blue colors.
     */
    public void setColor(final int colorInt) {
        int r = Color.red(colorInt);

        int g = Color.green(colorInt);

        int b = Color.blue(colorInt);
        // Scales with how close blue is to 255: b=255 gives 1.0, b=250 gives 0.5 and b=245 gives
        // 0.0. Lower blues give negative values, but those never pass the b >= 245 checks below.
        float percentageOfBlue = (float) ((10 - (0xff - b)) / 10.0);

        // strongly blue with little red: raise red
        if (b >= BLUE_BLUE_THRESHOLD && r <= BLUE_RED_THRESHOLD) {

            // Example: r=40 becomes 40/2+50 = 70.
            r = (r / 2) + RED_TO_BLUE_OFFSET;
        }

        // strongly blue with little green: lower green
        if (b >= BLUE_BLUE_THRESHOLD && g <= (BLUE_GREEN_THRESHOLD * percentageOfBlue)) {

            // Green is pushed down by its gap below the scaled threshold. With b=255 the threshold
            // is 150, so g=100 becomes 100-(150-100) = 50, and g=60 would give -30, which is
            // clamped to 0.
            g = Math.max(0,
                    (int) ((g - (BLUE_GREEN_THRESHOLD * percentageOfBlue - g))));
        }

        float[] hsv = new float[3];
        Color.RGBToHSV(r, g, b, hsv);

        // Android hue runs 0–360 degrees and saturation 0–1, so 180° maps to 32767 and saturation
        // 0.5 maps to 127.
        setHue((int) (hsv[0] / 360.0 * (HUE_MAX)));
        setSaturation((int) (hsv[1] * SAT_MAX));
    }

    public int getColor() {
        // Value is fixed at 1, so the result ignores mBrightness. For example, hue 32767 with
        // saturation 254 gives 180° at full saturation, a cyan.
        float[] hsv = new float[] {
                (float) ((float) mHue / HUE_MAX * 360.0), (float) mSaturation / SAT_MAX, 1
        };

        return Color.HSVToColor(hsv);
    }

    /**
     * Set the hue to value <hue>
     * 
     * @param hue The hue value.
     */
    public void setHue(int hue) {
        // Out-of-range values are clamped, not rejected, and listeners are notified even when the
        // value is unchanged.
        hue = hue < HUE_MIN ? HUE_MIN : hue;
        hue = hue > HUE_MAX ? HUE_MAX : hue;
        this.mHue = hue;

        for (OnLampChangeListener l : mListeners) {
            l.onHueChanged(mHue);
        }
    }

    /**
     * 
     * @return hue
     */

    public int getHue() {
        return mHue;
    }

    public void setSaturation(int saturation) {
        saturation = saturation < SAT_MIN ? SAT_MIN : saturation;
        saturation = saturation > SAT_MAX ? SAT_MAX : saturation;
        this.mSaturation = saturation;

        for (OnLampChangeListener l : mListeners) {
            l.onSaturationChanged(mSaturation);
        }
    }

    public int getSaturation() {
        return mSaturation;
    }

    public void setBrightness(int brightness) {
        brightness = brightness < BRI_MIN ? BRI_MIN : brightness;
        brightness = brightness > BRI_MAX ? BRI_MAX : brightness;
        this.mBrightness = brightness;

        for (OnLampChangeListener l : mListeners) {
            l.onBrightnessChanged(mBrightness);
        }
    }

    public int getBrightness() {
        return mBrightness;
    }

    /**
     * 
     * @return colorloop
     */
    public boolean getColorloop() {
        return mColorloop;
    }

    /**
     * @param colorLoop Set the colorloop effect on the lamp.
     */
    public void setColorloop(boolean colorLoop) {

        mColorloop = colorLoop;

    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Listeners can be added more than once; each one is called on every hue, saturation or
     * brightness change.
     */
    public void addListener(OnLampChangeListener l) {
        mListeners.add(l);
    }

    public void removeListener(OnLampChangeListener l) {
        mListeners.remove(l);
    }

    public interface OnLampChangeListener {
        public void onHueChanged(int hue);

        public void onSaturationChanged(int saturation);

        public void onBrightnessChanged(int brightness);
    }

    @Override
    public String toString() {
        // Object's identity string followed by the lamp name.
        return super.toString() + " " + mName;
    }

}
