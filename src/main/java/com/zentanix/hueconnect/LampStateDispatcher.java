package com.zentanix.hueconnect;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentanix.huewidget.data.Lamp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Thread that sends lamp states to the bridge at a fixed rate.
 * The queue holds the lamps waiting to be updated, the dictionary holds the latest state for each lamp.
 */
public class LampStateDispatcher extends Thread
{
	//How often we can send a update request to the bridge(in ms)
	private static final int UPDATE_RATE_MS = 125;

	//How many milliseconds we wait before we abort the connection to the bridge. Affects all requests
	private static final int CONNECTION_TIMEOUT = 1000;

	//INTERNAL containers
	private BlockingQueue<String> mQueue; //queue for lamps to be updated
	private ConcurrentHashMap<String, LampState> mLightStateDictionary; //dictionary of lamp-states
	private Gson mGson; //our JSON serializer
	private String mBridgeIp; //the bridge to PUT against
	private String mUsername; //the username used on the bridge

	public static final String TAG = "HUE";

	/**
	 * The thread starts as soon as it is built. Every field is assigned before start(), so run()
	 * sees them set.
	 */
	public LampStateDispatcher(String bridgeIp, String username)
	{
		mBridgeIp = bridgeIp;
		mUsername = username;

		mQueue = new LinkedBlockingDeque<String>();
		mLightStateDictionary = new ConcurrentHashMap<String, LampState>();
		mGson = new GsonBuilder().create();

		start();
	}

	/**
	 * The newest state replaces the stored one, and a lamp id is queued at most once. Several
	 * pushes for one lamp before it is dispatched therefore become a single PUT carrying the last
	 * state.
	 */
	public void Push(Lamp lamp)
	{
		Log.i(TAG, "Pushing lamp: " + lamp.getId() + "(" + lamp.getName() + ") to its state: " 
			+ "hue: " + lamp.getHue() + ", sat: " + lamp.getSaturation() + ", bri: " + lamp.getBrightness());

		//A brightness of 0 turns the lamp off
		LampState state = new LampState();
		if(lamp.getBrightness() == 0)
		{
			// Only on:false and effect "none" are sent; bri, hue and sat stay null.
			state.on = false;
		}
		else if(lamp.getColorloop()) //when colorlooping only the brightness is sent, not hue and sat
		{
			state.on = true;
			state.effect = "colorloop";
			state.bri = lamp.getBrightness();
		}
		else
		{
			state.on = true;
			state.effect = "none";
			state.hue = lamp.getHue();
			state.sat = lamp.getSaturation();
			state.bri = lamp.getBrightness();
		}

		// The decimal id is both the dictionary key and the path segment in the PUT URL.
		String lampId = Integer.toString(lamp.getId());
		mLightStateDictionary.put(lampId, state);

		//Check if we need to add to queue
		if(!mQueue.contains(lampId))
		{
			try {
				mQueue.put(lampId);
			} catch (InterruptedException e) { e.printStackTrace(); }
		}
	}

	@Override
	public void run()
	{
		// Loops forever; an interrupt only skips the rest of the current pass.
		while(true)
		{
			try 
			{
				//Take the first lamp off the queue
				final String lampId = mQueue.take();

				//Now dispatch the lamp-state
				LampState state = mLightStateDictionary.get(lampId);
				String json = mGson.toJson(state);

				//Send the state we retreived to the bridge for this lamp
				Log.i(TAG, json);
				Log.i(TAG, "Setting lamp: " + lampId + " to its state: " + "hue: " + state.hue + ", sat: " + state.sat + ", bri: " + state.bri);
				//PUT, if there is no error
				String rsp = PutJsonToBridge(json, lampId);
				if(rsp != null)
				{
					Log.i(TAG, "response: " + rsp);
				}

				//Sleep
				Thread.sleep(UPDATE_RATE_MS);
			} 
			catch (InterruptedException e) { e.printStackTrace(); } 
		}
	}

	private String PutJsonToBridge(String json, String lightId)
	{ 
		HttpURLConnection connection = null;

		try 
		{ 
			URL url = new URL("http://" + mBridgeIp + "/api/"+mUsername+"/lights/" + lightId + "/state");
			connection = (HttpURLConnection)url.openConnection(); 
			connection.setRequestMethod("PUT"); 
			connection.setUseCaches(false); 
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The 1000 ms limit applies separately to connecting and to each read.
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			connection.setConnectTimeout(CONNECTION_TIMEOUT);

			//Send request 
			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream()); 
			outStream.writeBytes(json); 
			outStream.flush(); 
			outStream.close(); 

			//Get response
			InputStream is = connection.getInputStream(); 
			BufferedReader rd = new BufferedReader(new InputStreamReader(is)); 
			String line; 
			StringBuffer response = new StringBuffer(); 
			while((line = rd.readLine()) != null) 
			{ 
				response.append(line); 
				// Each response line is followed by '\r'.
				response.append('\r'); 
			} 
			rd.close(); 

			//Return
			return response.toString(); 
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		} 
		finally 
		{ 
			if(connection != null) 
			{ 
				connection.disconnect(); 
			} 
		} 
		return null; 
	} 		
}
