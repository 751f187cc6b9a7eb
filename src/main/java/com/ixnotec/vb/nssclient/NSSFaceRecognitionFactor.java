/*
 * NSSFactor subclass for face recognition whose factor data is the Base64 form of a JSON object
 * holding the image string, rebuilt whenever setImage is called.
 */
package com.ixnotec.vb.nssclient;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NSSFactor class to support Face Recognition
 *
 */

public class NSSFaceRecognitionFactor extends NSSFactor {
	private String mImage;

	/**
	 * Constructor
	 */
	protected NSSFaceRecognitionFactor(){
		super();
	}

	/**
	 * Constructor with an NSSFactor
	 * @param factor
	 */
	protected NSSFaceRecognitionFactor(NSSFactor factor){
		super(factor);
	}

	/**
	 * @return the mImage
	 */
	public String getImage() {
		return mImage;
	}

	/**
	 * @param image the image to set
	 */
	public void setImage(String image) {
		this.mImage = image;
		// Regenerating here keeps the exported FactorData in step with the latest image.
		setData(generateData());
	}

	/**
	 * Covert parameter info into base64 string
	 * @return string in Base64
	 */
	private String generateData() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("Image", mImage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The image string is embedded as given; Base64.DEFAULT output contains line breaks and a
		// trailing newline.
		return Base64.encodeToString(jsonObj.toString().getBytes(), Base64.DEFAULT);
	}

}
