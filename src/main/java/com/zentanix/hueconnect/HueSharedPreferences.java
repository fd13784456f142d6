package com.zentanix.hueconnect;

import android.content.Context;
import android.content.SharedPreferences;

import com.philips.lighting.hue.sdk.connection.impl.PHBridgeInternal;

/**
 * A class to hold sharedPreferences
 */
public class HueSharedPreferences {
	
	//the shared preferences object used to store/retreive data 
	private SharedPreferences mSharedPreferences = null;
	//The editor to change te shared preferences
	private SharedPreferences.Editor mSharedPreferencesEditor = null;
	//The name for the mSharedPreferences
	private static final String HUE_SHARED_PREFERENCES_STORE = "HueTalkSharedPrefs";
	//the key for last connected user name to bridge
	private static final String LAST_CONNECTED_USERNAME = "LastConnectedUsername";
	//the key for last connected IP to bridge
	private static final String LAST_CONNECTED_IP = "LastConnectedIP";
	
	//Make this class have only one object
	private static HueSharedPreferences instance = null;
	
	
	/*
	 * constructor
	 */
	private HueSharedPreferences(Context appContext){
		// Both setters share this one editor, created once here, and each commits right after its
		// put.
		mSharedPreferences = appContext.getSharedPreferences(HUE_SHARED_PREFERENCES_STORE,Context.MODE_PRIVATE);
		mSharedPreferencesEditor = mSharedPreferences.edit();	    
	}
	
	public void create(){
		
	}
	
	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static HueSharedPreferences getInstance(Context ctx){
		if(instance == null){
			instance = new HueSharedPreferences(ctx);
		}
		return instance;
	}
	
	//returns the stored username, generating and storing a new one if none is stored yet
	public String  getUsername(){
		// The default "" stands for "no username stored yet".
		String lastUsername = mSharedPreferences.getString(LAST_CONNECTED_USERNAME, "");
		if(lastUsername == null || lastUsername.equals("")){
			// The generated key is stored so that later calls return the same username.
			lastUsername = PHBridgeInternal.generateUniqueKey();
			setUsername(lastUsername);
		}
	    return lastUsername;
	}
	/**
	 * used to store the last connected username to bridge
	 * @param username
	 * @return true if the change was committed
	 */
	private boolean setUsername(String username){
		mSharedPreferencesEditor.putString(LAST_CONNECTED_USERNAME, username);
		// commit writes synchronously and returns whether it succeeded; getUsername ignores that
		// result.
		return mSharedPreferencesEditor.commit();
	}
	public String getLastConnectedIPAddress(){
		// Returns "" when no IP has ever been stored.
		return mSharedPreferences.getString(LAST_CONNECTED_IP, "");
	}
	/**
	 * used to store the last connected IP to bridge
	 * @param ip ip address
	 * @return true if the change was committed
	 */
	public boolean setLastConnectedIPAddress(String ip){
		mSharedPreferencesEditor.putString(LAST_CONNECTED_IP, ip);
		return mSharedPreferencesEditor.commit();
	}
}
