/*
 * Groups the lamps that one widget controls under a numeric id and display name, and stores itself
 * as Gson JSON in default shared preferences under "preset:<id>". CreatePreset picks the lowest
 * unused id without writing anything, so an id is claimed only once savePreset runs. LoadPreset
 * reads a stored preset back, or returns an empty one for an unknown id. Adding or removing lamps
 * notifies the registered OnPresetChangeListeners, while clear and name changes do not.
 */
package com.zentanix.huewidget.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Preset {
    public static final int MAX_PRESET_NAME_LENGTH = 16;

    @SuppressWarnings("unused")
    private static final String TAG = Preset.class.getSimpleName();

    private ArrayList<Lamp> mLamps;

    private String mPresetName;

    private int mPresetId;

    // Transient: listeners belong to the screens of this run and are not stored with the preset.
    private transient ArrayList<OnPresetChangeListener> mListeners = new ArrayList<>();

    /**
     * @param presetId ID of the preset.
     */
    private Preset(final int presetId) {
        // Instances come only from the static factories or from Gson deserialization.
        mPresetId = presetId;

        mLamps = new ArrayList<Lamp>();

    }

    /** Gson builds loaded presets through this, so they start with an empty listener list. */
    private Preset() {
        this(0);
    }

    public void setName(String name) {
        mPresetName = name;
    }

    /**
     * Builds a name from the lamp names that fits MAX_PRESET_NAME_LENGTH, counting one space
     * between names. It stores that name on the preset and returns it.
     */
    public String generateName() {
        String name = "";
        int nrOfLamps = mLamps.size();

        // With no lamps, the stored name is left as it was.
        if (nrOfLamps == 0) {
            return name;
        }
        // Reserves room for the separating spaces and divides the rest evenly. For 3 lamps,
        // (16-2)/3 gives 4 characters each, so "Kitchen", "Hall" and "Desk" become "Kitc Hall
        // Desk". Nine or more lamps give 0 and fall back to "many lights".
        int charsPerLamp = (MAX_PRESET_NAME_LENGTH - (nrOfLamps - 1)) / nrOfLamps;
        if (charsPerLamp < 1) {
            mPresetName = "many lights";
            name = mPresetName;
            return name;
        } else {
            mPresetName = "";
            for (Lamp lamp : mLamps) {
                if (lamp.getName().length() > charsPerLamp) {
                    mPresetName += lamp.getName().substring(0, charsPerLamp);
                } else {
                    mPresetName += lamp.getName();
                }
                mPresetName += " ";
            }
            // Removes the trailing space added after the last lamp.
            mPresetName = mPresetName.trim();
            name = mPresetName;
        }

        return name;
    }

    public String getName() {
        return mPresetName;
    }

    public int getId() {
        return mPresetId;
    }

    /**
     * This adds a lamp to the preset.
     * 
     * @param lamp The lamp to add.
     */
    public void addLamp(final Lamp lamp) {
        // Duplicates are skipped using Lamp equality, which the shown Lamp leaves as object
        // identity, so listeners hear only about real additions.
        if (!mLamps.contains(lamp)) {
            this.mLamps.add(lamp);
            for (OnPresetChangeListener l : mListeners) {
                l.lampAdded(lamp);
            }
        }
    }

    /**
     * Remove a lamp from the preset.
     * 
     * @param lamp The lamp to remove.
     * @return true if the lamp was removed otherwise false.
     */
    public boolean removeLamp(final Lamp lamp) {
        boolean lampRemoved = mLamps.remove(lamp);
        if (lampRemoved) {
            for (OnPresetChangeListener l : mListeners) {
                l.lampRemoved(lamp);
            }
            return lampRemoved;
        }
        return lampRemoved;
    }

    public ArrayList<Lamp> getAllLamps() {
        // Returns the live list; changes made through it bypass the listeners.
        return mLamps;
    }

    public int size() {
        return mLamps.size();
    }

    public boolean contains(final Lamp lamp) {
        return mLamps.contains(lamp);
    }

    public void clear() {
        // Empties the list without notifying listeners.
        mLamps.clear();
    }

    /**
     * Creates a preset with the first id not yet stored in the preferences.
     */
    public static Preset CreatePreset(final Context context) {
        int presetId = 0;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String presetKey = "preset:" + presetId;
        // Probes "preset:0", "preset:1" and so on, stopping at the first absent key. With 0 and 1
        // stored, the new preset gets id 2, and a gap left by a deleted id is reused.
        while (prefs.contains(presetKey)) {
            presetId++;
            presetKey = "preset:" + presetId;
        }

        return new Preset(presetId);

    }

    /**
     * @return Preset
     */
    public static Preset LoadPreset(final int presetId, final Context context) {

        Preset preset;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String presetKey = "preset:" + presetId;
        String jsonPreset = prefs.getString(presetKey, null);

        if (jsonPreset == null) { // If preset doesn't exist.
            // An unknown id yields an empty, unnamed preset with that id rather than null.
            preset = new Preset(presetId);
            return preset;
        }

        Gson gson = new Gson();
        preset = gson.fromJson(jsonPreset, Preset.class);

        return preset;
    }

    /**
     * Save the preset to sharedpreferences.
     */
    public void savePreset(final Context context) {
        Gson gson = new Gson();
        // Serializes this object's fields, lamps included, into JSON.
        String json = gson.toJson(this);

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();

        editor.putString("preset:" + mPresetId, json);
        // commit writes synchronously, and saving again under the same id replaces the earlier
        // JSON.
        editor.commit();
    }

    /**
     * Registers a listener called for each lamp that addLamp adds and each lamp that removeLamp
     * removes.
     */
    public void addOnLampChangeListener(OnPresetChangeListener listener) {
        mListeners.add(listener);
    }

    public interface OnPresetChangeListener {

        public void lampAdded(Lamp lamp);

        public void lampRemoved(Lamp lamp);

    }

}
