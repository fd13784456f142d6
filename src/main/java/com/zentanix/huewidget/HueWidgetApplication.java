/*
 * Holds app-wide state that activities and fragments share for the process's lifetime: the lamp
 * preset being edited, a widget-mode flag and the screen size.
 */
package com.zentanix.huewidget;

import android.app.Application;

import com.zentanix.huewidget.data.Preset;

public class HueWidgetApplication extends Application {


    private Preset mLampPreset;
    private boolean mWidgetMode = false;
    private int mScreenWidth;
    private int mScreenHeight;
    
    /**
     * Passing null makes the next getPreset call build a new preset.
     */
    public void setPreset(Preset lampPreset) {
    	mLampPreset = lampPreset;
    }
    
    public Preset getPreset() {
    	// The preset is created lazily from the application context, so getPreset never returns
    	// null.
    	if(mLampPreset == null) {
    		mLampPreset = Preset.CreatePreset(getApplicationContext());
    	}
    	return mLampPreset;
    }

	public void setWidgetMode(boolean mWidgetMode) {
		this.mWidgetMode = mWidgetMode;
	}

	public boolean isWidgetMode() {
		return mWidgetMode;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	public void setScreenHeight(int mScreenHeight) {
		this.mScreenHeight = mScreenHeight;
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public void setScreenWidth(int mScreenWidth) {
		this.mScreenWidth = mScreenWidth;
	}
        
}
