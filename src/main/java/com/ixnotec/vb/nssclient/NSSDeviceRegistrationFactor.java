/*
 * NSSFactor subclass for device registration whose factor data is the Base64 form of a JSON object
 * holding the device id and its id type, rebuilt whenever setDeviceId is called.
 */
package com.ixnotec.vb.nssclient;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NSSFactor class to register one device 
 */

public class NSSDeviceRegistrationFactor extends NSSFactor {

	//device id
	private String mDeviceId;
	//device id type
	private String mDeviceType;

	/**
	 * Constructor
	 */
	protected NSSDeviceRegistrationFactor(){
	}

	/**
	 * Constructor with an NSSFactor
	 * @param factor
	 */
	protected NSSDeviceRegistrationFactor(NSSFactor factor){
		super(factor);
	}

	/**
	 * @param deviceId
	 * @param deviceIdType
	 */
	public void setDeviceId(String deviceId, String deviceIdType) {
		mDeviceId = deviceId;
		mDeviceType = deviceIdType;
		// Data is regenerated on every call, so the exported FactorData always matches the latest
		// id and type.
		setData(generateData());
	}

	/**
	 * @return the mDeviceId
	 */
	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * @return the mDeviceType
	 */
	public String getDeviceIdType() {
		return mDeviceType;
	}

	/**
	 * Covert parameter info into base64 string
	 * @return string in Base64
	 */
	String generateData() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("DeviceId", mDeviceId);
			jsonObj.put("DeviceIdType", mDeviceType);
		} catch (JSONException e) {
			e.printStackTrace();
		}    	
		// Base64.DEFAULT wraps long output with line breaks and ends with a newline; a null id or
		// type is left out of the JSON, since org.json's put removes a key given a null value.
		return Base64.encodeToString(jsonObj.toString().getBytes(), Base64.DEFAULT);
	}

}
