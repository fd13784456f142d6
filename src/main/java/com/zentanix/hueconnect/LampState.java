package com.zentanix.hueconnect;

/**
 * This class is used to produce the JSON
 */
public class LampState
{	
	public boolean on = true;
	public String effect = "none";
	/**
	 * Gson leaves null fields out by default, so unset bri, hue and sat are not sent.
	 */
	public Integer bri;
	public Integer hue;
	public Integer sat;
}
