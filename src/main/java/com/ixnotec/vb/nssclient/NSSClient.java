/*
 * Client for a session-based server that enrolls and verifies authentication factors. Each public
 * request method checks its arguments, builds a JSON body with org.json and posts it through
 * getResponse, which first refreshes the token of the chosen authentication scheme and then sends
 * the body to the server URL plus an API path. Session, verify, enroll, unenroll and delete
 * replies go through parseResponse, which hands them to NSSResponse.fromJson together with the
 * factor table that maps factor names to NSSFactor class names; application-data calls parse their
 * replies separately. The authentication level set by startSession, updateSession or
 * setAuthenticationLevel is kept and reused by later verify and enroll calls, and endSession
 * releases the token. A JSONException is printed and turns into a null or false result, while
 * transport and reply-parsing failures become NSSException.
 */
package com.ixnotec.vb.nssclient;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class that handle the communication with the server,
 * 
 */
public class NSSClient {

	private static final String TAG = "NSSClient";


	/**
	 * Each path is appended directly to mServerUrl in getHttpClient; startSession and
	 * updateSession both post to the GetFactors path and differ only in the SessionId they put in
	 * the body.
	 */
	private static final String API_GET_FACTORS = "/api/GetFactors";
	private static final String API_VERIFY = "/api/Verify";
	private static final String API_ENROLL = "/api/Enroll";
	private static final String API_UNENROLL = "/api/Unenroll";
	private static final String API_ENDSESSION = "/api/EndSession";
	private static final String API_DELSPEAKER = "/api/DeleteSpeaker";
	private static final String API_GET_APPDATA = "/api/GetMultiApplicationData";
	private static final String API_SET_APPDATA = "/api/SetMultiApplicationData";


	/**
	 * Authentication Level
	 */
	public static enum AuthenticationLevel {
		/**
		 * The constant name, not its ordinal, is written into the AuthLevel request field, so
		 * renaming a constant changes what the server receives.
		 */
		Low,
		Medium,
		High
	}

	/**
	 * Object Type
	 */
	public static enum ObjectType {
		/**
		 * The id passed to each constant is returned by getValue and is not the ordinal;
		 * getMultiApplicationData sends name() instead, so for that call the id plays no part in
		 * the request.
		 */
		Speaker			(0),
		Group 			(1),
		Request 		(2),
		Audio			(3),
		Session			(4),
		Device			(5),
		Custom			(6),
		Voiceprint		(7),
		AudioCollection	(8),
		BackgroundModel	(9),

		/**
		 * From here on, ordinal and id diverge: Image has ordinal 10 but getValue returns 101.
		 */
		Image			(101),
		CGT_Faceprint	(102),
		Deviceprint 	(103),
		Convoprint		(104),
		Text 			(105);
		
		/**
		 * Id Value
		 */
		private final int id;
		
		/** 
		 * Constructor
		 * @param id Id
		 */
		ObjectType(int id) { this.id = id; }
		
		/**
		 * @return Id value
		 */
		public int getValue() { return id; }
	}

	/**
	 * List of BuiltIn Factors
	 */
	enum BuiltInFactor {
		/**
		 * The constant names become the keys of the factor table, paired with the fully qualified
		 * name of the NSSFactor subclass to build for that factor.
		 */
		VerifyVoiceprint		(NSSVoiceBioFactor.class.getName()),
		PreRegisteredDevice		(NSSDeviceRegistrationFactor.class.getName()),
		CGT_VerifyFaceprint		(NSSFaceRecognitionFactor.class.getName()),
		BSC_VerifyBehavioralprint(NSSBehavioralFactor.class.getName()),
		LivenessDetection		(NSSLivenessDetectionFactor.class.getName());

		private String className;

		/**
		 * @return factor class name
		 */
		String getFactorClassName() {
			return className;
		}

		/**
		 * @param className
		 */
		BuiltInFactor(String className) {
			this.className = className;
		}
	}

	/**
	 * Shared across calls: start and update sessions overwrite it, verify and enroll read it, and
	 * it stays Low until one of those setters runs.
	 */
	private AuthenticationLevel mAuthLevel = AuthenticationLevel.Low;

	/**
	 * Null means no scheme is set; accessToken and releaseToken then do nothing and the request
	 * carries a null authorization value.
	 */
	private NSSAuthentication mNssAuthentication;

	// List of NSS Factors
	private Map<String, String> mFactorTable; 

	/**
	 * Concatenated with an API path without any separator, so a value ending in "/" yields a path
	 * such as "//api/Verify".
	 */
	private String mServerUrl;
	private String mProjectName;
	/**
	 * Only setBasicAuthentication assigns these, and getHttpClient passes them on every
	 * connection, so values from an earlier basic setup stay in use after switching to another
	 * scheme.
	 */
	private String mUser;
	private String mPass;

	/**
	 * Not checked for null; handed unchanged to every HttpConnection.
	 */
	private KeyStore mKeyStore;

	/**
	 * @param serverUrl
	 * @param projectName
	 * @param keyStore
	 */
	public NSSClient(String serverUrl, String projectName, KeyStore keyStore) {
		// TextUtils.isEmpty rejects both null and "", so either value throws before any field is
		// set.
		if( TextUtils.isEmpty(serverUrl) )
			throw new IllegalArgumentException("server is null");
		if( TextUtils.isEmpty(projectName) ) 
			throw new IllegalArgumentException("project is null");
		mServerUrl = serverUrl;
		mProjectName = projectName;
		mKeyStore = keyStore;
		
		// Must run after the fields are set; it creates the table before register is called, since
		// register skips the put while the table is null.
		initFactorTable();
	}

	/**
	 * Add the BuiltIn factor types
	 */
	private void initFactorTable() {
		//create a hashmap
		mFactorTable = new HashMap<>();

		// A built-in whose class fails validateClass is silently left out, so the table may hold
		// fewer than the five built-ins.
		for (BuiltInFactor factor : BuiltInFactor.values()) {
			register(factor.name(), factor.getFactorClassName());
		}
	}

	/**
	 * @return List of current factors
	 */
	private Map<String, String> getFactorTable() { 
		return mFactorTable;
	}

	/** 
	 * Start a new Session
	 * @param speakerId
	 * @param authLevel
	 * @param extraData
	 * @return response
	 */
	public NSSResponse startSession(String speakerId, 
					AuthenticationLevel authLevel, String extraData) 
							throws NSSException {
		return startSession(speakerId, authLevel, extraData, null);
	}

	/** 
	 * Start a new Session
	 * @param speakerId
	 * @param authLevel
	 * @param extraData
	 * @param applicationData
	 * @return response
	 */
	public NSSResponse startSession(String speakerId, 
			AuthenticationLevel authLevel, String extraData,
			NSSApplicationData[] applicationData) throws NSSException {
		Log.d(TAG, "startSession: " + extraData);
		// Arguments are checked before mAuthLevel changes, so a rejected call leaves the stored
		// level as it was.
		if( TextUtils.isEmpty(speakerId) )
			throw new IllegalArgumentException("speakerId is null");
		if( authLevel == null )
			throw new IllegalArgumentException("authLevel is null");
		// The level is stored before the request is sent, so it stays changed even if the server
		// call then fails.
		mAuthLevel = authLevel;

		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("SessionId", null);
			jsonObject.put("SpeakerId", speakerId);
			jsonObject.put("AuthLevel", mAuthLevel.name());
			jsonObject.put("ProjectName", mProjectName);

			// extraData must be JSON array text; anything else makes the JSONArray constructor
			// throw JSONException, and the method returns null.
			if( extraData != null )
				jsonObject.put("ExtraData", new JSONArray(extraData));

			if( applicationData != null ) {
				jsonObject.put("ApplicationData", toJSONArray(applicationData));
			}

			Log.d(TAG, "startSession: " + jsonObject.toString());

			// Any NSSException from the transport or from parsing the reply propagates to the
			// caller unchanged.
			return parseResponse(getResponse(jsonObject.toString(), API_GET_FACTORS));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException while building the body.
		return null;
	}

	/**
	 * Convert application data into json array
	 * @param applicationData
	 * @return json array
	 */
	private JSONArray toJSONArray(NSSApplicationData[] applicationData) {
		JSONArray jArray = new JSONArray();
		// Output order follows the input array, one JSON object per element produced by
		// NSSApplicationData.toJSON.
		for (int i = 0; i < applicationData.length ;i++)
		{
			jArray.put(NSSApplicationData.toJSON(applicationData[i]));
		}
		return jArray;
	}

	/** 
	 * Update an existing Session
	 * @param sessionId
	 * @param speakerId
	 * @param authLevel
	 * @param extraData
	 * @return response
	 */
	public NSSResponse updateSession(String sessionId, String speakerId, 
			AuthenticationLevel authLevel, String extraData) throws NSSException {
		return updateSession(sessionId, speakerId, authLevel, extraData, null);
	}

	/** 
	 * Update an existing Session
	 * @param sessionId
	 * @param speakerId
	 * @param authLevel
	 * @param extraData
	 * @param applicationData
	 * @return response
	 */
	public NSSResponse updateSession(String sessionId, String speakerId, 
			AuthenticationLevel authLevel, String extraData,
			NSSApplicationData[] applicationData) throws NSSException {
		Log.d(TAG, "updateSession: " + extraData);
		if( TextUtils.isEmpty(sessionId) )
			throw new IllegalArgumentException("sessionId is null");
		if( TextUtils.isEmpty(speakerId) )
			throw new IllegalArgumentException("speakerId is null");
		if( authLevel == null )
			throw new IllegalArgumentException("authLevel is null");
		// As in startSession, the new level is kept for later verify and enroll calls even if this
		// request fails.
		mAuthLevel = authLevel;

		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("SessionId", sessionId);
			jsonObject.put("SpeakerId", speakerId);
			jsonObject.put("AuthLevel", mAuthLevel.name());
			jsonObject.put("ProjectName", mProjectName);

			if( extraData != null )
				jsonObject.put("ExtraData", new JSONArray(extraData));

			if( applicationData != null ) {
				jsonObject.put("ApplicationData", toJSONArray(applicationData));
			}

			Log.d(TAG, "updateSession: " + jsonObject.toString());

			// Same endpoint as startSession; the caller-supplied SessionId is what tells the two
			// apart.
			return parseResponse(getResponse(jsonObject.toString(), API_GET_FACTORS));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}



	/** 
	 * Verify a Factor
	 * @param speakerId
	 * @param sessionId
	 * @param factor
	 * @return response
	 */
	public NSSResponse verify(String speakerId, String sessionId, 
			NSSFactor factor) throws NSSException {
		return verify(speakerId, sessionId, factor, null);
	}

	/** 
	 * Verify a Factor
	 * @param speakerId
	 * @param sessionId
	 * @param factor
	 * @param applicationData
	 * @return response
	 */
	public NSSResponse verify(String speakerId, String sessionId, NSSFactor factor,
			NSSApplicationData[] applicationData) throws NSSException {
		Log.d(TAG, "verify: " + (factor != null ? factor.getName() : null));
		if( TextUtils.isEmpty(speakerId) )
			throw new IllegalArgumentException("speakerId is null");
		if( TextUtils.isEmpty(sessionId) )
			throw new IllegalArgumentException("sessionId is null");
		if( factor == null )
			throw new IllegalArgumentException("factor is null");

		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("SpeakerId", speakerId);
			jsonObject.put("SessionId", sessionId);
			// Sends the level stored by the last session call or setAuthenticationLevel, not a
			// per-call value.
			jsonObject.put("AuthLevel", mAuthLevel.name());
			jsonObject.put("Factor", factor.exportToJson());

			if( applicationData != null ) {
				jsonObject.put("ApplicationData", toJSONArray(applicationData));
			}

			Log.d(TAG, "Factor: " + factor.exportToJson().toString());
			return parseResponse(getResponse(jsonObject.toString(), API_VERIFY));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;


	}

	/** 
	 * Enroll a Factor
	 * @param speakerId
	 * @param sessionId
	 * @param factor
	 * @return response
	 */
	public NSSResponse enroll(String speakerId, String sessionId, 
			NSSFactor factor) throws NSSException {
		return enroll(speakerId, sessionId, factor, null);
	}

	/** 
	 * Enroll a Factor
	 * @param speakerId
	 * @param sessionId
	 * @param factor
	 * @param applicationData
	 * @return response
	 */
	public NSSResponse enroll(String speakerId, String sessionId, 
			NSSFactor factor, NSSApplicationData[] applicationData) throws NSSException {
		Log.d(TAG, "enroll: " + (factor != null ? factor.getName() : null));
		if( TextUtils.isEmpty(speakerId) )
			throw new IllegalArgumentException("speakerId is null");
		if( TextUtils.isEmpty(sessionId) )
			throw new IllegalArgumentException("sessionId is null");
		if( factor == null )
			throw new IllegalArgumentException("factor is null");

		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("SpeakerId", speakerId);
			jsonObject.put("SessionId", sessionId);
			jsonObject.put("AuthLevel", mAuthLevel.name());
			jsonObject.put("Factor", factor.exportToJson());

			if( applicationData != null ) {
				jsonObject.put("ApplicationData", toJSONArray(applicationData));
			}

			Log.d(TAG, "Factor: " + factor.exportToJson().toString());

			// Same body layout as verify, sent to the enroll endpoint.
			return parseResponse(getResponse(jsonObject.toString(), API_ENROLL));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Remove the enroll one factor
	 * @param speakerId
	 * @param sessionId
	 * @param factor
	 * @return response
	 */
	public NSSResponse unenroll(String speakerId, String sessionId, 
				NSSFactor factor) throws NSSException {
		return unenroll(speakerId, sessionId, factor, null);
	}

	/**
	 * Remove the enroll one factor
	 * @param speakerId
	 * @param sessionId
	 * @param factor
	 * @param applicationData
	 * @return response
	 */
	public NSSResponse unenroll(String speakerId, String sessionId, 
			NSSFactor factor, NSSApplicationData[] applicationData) throws NSSException {
		Log.d(TAG, "unenroll: " + (factor != null ? factor.getName() : null));
		if( TextUtils.isEmpty(speakerId) )
			throw new IllegalArgumentException("speakerId is null");
		if( TextUtils.isEmpty(sessionId) )
			throw new IllegalArgumentException("sessionId is null");
		if( factor == null )
			throw new IllegalArgumentException("factor is null");

		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("SpeakerId", speakerId);
			jsonObject.put("SessionId", sessionId);
			// Unlike verify and enroll, no AuthLevel field is sent here.
			jsonObject.put("Factor", factor.exportToJson());

			if( applicationData != null ) {
				jsonObject.put("ApplicationData", toJSONArray(applicationData));
			}

			Log.d(TAG, "Factor: " + factor.exportToJson().toString());

			return parseResponse(getResponse(jsonObject.toString(), API_UNENROLL));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * End the session
	 * @param sessionId
	 * @return response
	 */
	public NSSResponse endSession(String sessionId) throws NSSException {
		Log.d(TAG, "endSession: " + sessionId);
		if( TextUtils.isEmpty(sessionId) )
			throw new IllegalArgumentException("sessionId is null");
		// The finally block releases the token after the request whether it returned, threw
		// NSSException or hit a JSONException, so a later request starts by acquiring a token
		// again.
		try { 
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("SessionId", sessionId);

			return parseResponse(getResponse(jsonObject.toString(), API_ENDSESSION));

		} catch (JSONException e) {
			e.printStackTrace();

		} finally {
			//Release the current token
			releaseToken();
		}
		return null;
	}

	/**
	 * Remove one speaker
	 * @param speakerId
	 * @param sessionId
	 * @return response
	 */
	public NSSResponse deleteSpeaker(String speakerId, String sessionId) throws NSSException {
		Log.d(TAG, "deleteSpeaker: " + speakerId);
		if( TextUtils.isEmpty(speakerId) )
			throw new IllegalArgumentException("speakerId is null");
		if( TextUtils.isEmpty(sessionId) )
			throw new IllegalArgumentException("sessionId is null");

		try { 
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("SpeakerId", speakerId);
			jsonObject.put("SessionId", sessionId);

			// No AuthLevel or ProjectName is sent; the body holds just the two ids.
			return parseResponse(getResponse(jsonObject.toString(), API_DELSPEAKER));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Add one factor class to the list
	 * @param factorName
	 * @param factorClassName
	 */
	public void register(String factorName, String factorClassName) {
		Log.d(TAG, "register: [" + factorName +":"+ factorClassName + "]");
		if( TextUtils.isEmpty(factorName) )
			throw new IllegalArgumentException("factorName is empty");
		if( TextUtils.isEmpty(factorClassName) )
			throw new IllegalArgumentException("factorClassName is empty");
		// A class that cannot be loaded or does not extend NSSFactor is ignored without error; a
		// duplicate name replaces the earlier class name.
		if( validateClass(factorClassName) && mFactorTable != null )
			mFactorTable.put(factorName, factorClassName);
	}

	/**
	 * Verify if the class is a valid NSSFactor class
	 * @param className
	 * @return if the class is a valid NSSFactor class
	 */
	private boolean validateClass(String className) { 
		try {
			// Class.forName loads and initializes the class, so its static initializers run during
			// registration.
			Class<?> cls = Class.forName(className);
			return NSSFactor.class.isAssignableFrom(cls);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return false; 
		}
	}

	/**
	 * @param level
	 */
	public void setAuthenticationLevel(AuthenticationLevel level) {
		// A null level is ignored, keeping the previous one.
		if( level != null )
			mAuthLevel = level;
	}

	/**
	 * @param sessionId
	 * @param objectId
	 * @param objectType
	 * @param keys
	 * @return NSSApplicationData
	 * @throws NSSException
	 */
	public NSSApplicationData getMultiApplicationData(String sessionId, String objectId,
			ObjectType objectType, String[] keys) throws NSSException {
		Log.d(TAG, "getMultiApplicationData: sessionId =" + sessionId
				+ " , objectId = " + objectId + " , objectType = " + objectType);
		if( TextUtils.isEmpty(sessionId) ) 
			throw new IllegalArgumentException("sessionId is null");
		if( TextUtils.isEmpty(objectId) ) 
			throw new IllegalArgumentException("objectId is null");
		if( objectType == null ) 
			throw new IllegalArgumentException("objectType is null");
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("SessionId", sessionId);
			jObject.put("ObjectId", objectId);
			// The enum name, e.g. "Speaker", is sent, not its numeric id.
			jObject.put("ObjectType", objectType.name());

			JSONArray attributes = new JSONArray();

			// A null keys array sends an empty AttributeNames array rather than omitting the
			// field.
			if( keys != null ) {
				for ( String key : keys ) {
					attributes.put(key);
				}
			}
			jObject.put("AttributeNames", attributes);

			Log.d(TAG, "getMultiApplicationData: " + jObject.toString());
			String jsonRes = getResponse(jObject.toString(), API_GET_APPDATA);

			// The raw reply is parsed by NSSApplicationData.fromJSON directly, bypassing the
			// factor table and parseResponse.
			return NSSApplicationData.fromJSON(jsonRes);

		} catch (JSONException je) {
			je.printStackTrace();
		}
		return null;
	}

	/**
	 * @param sessionId
	 * @param data
	 * @return true if data as been updated
	 * @throws NSSException
	 */
	public boolean setMultiApplicationData(String sessionId, NSSApplicationData data)
			throws NSSException {
		if( data == null ) 
			throw new IllegalArgumentException("null data");
		// Unpacks the data object into the private overload, which does the argument checks; only
		// the null check on data itself happens here.
		return setMultiApplicationData(sessionId, data.getObjectId(),
				data.getObjectType(), data.getAllAttributes());
	}

	/**
	 * @param sessionId
	 * @param objectId
	 * @param objectType
	 * @param attributes
	 * @return true if data as been updated
	 * @throws NSSException
	 */
	private boolean setMultiApplicationData(String sessionId, String objectId, 
			String objectType, Map<String, String> attributes) throws NSSException {
		Log.d(TAG, "setMultiApplicationData: sessionId =" + sessionId
				+ " , objectId = " + objectId + " , objectType = " + objectType);
		if( TextUtils.isEmpty(sessionId) ) 
			throw new IllegalArgumentException("sessionId is null");
		if( TextUtils.isEmpty(objectId) ) 
			throw new IllegalArgumentException("objectId is null");
		if( attributes == null ) 
			throw new IllegalArgumentException("attributeMap is null");
		
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("SessionId", sessionId);
			jObject.put("ObjectId", objectId);
			jObject.put("ObjectType", objectType);

			JSONArray jsonAttributes = new JSONArray();
			// Each map entry becomes one {"Key","Value"} object, in the map's own iteration order.
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("Key", entry.getKey()); 
				jsonObj.put("Value", entry.getValue());
				jsonAttributes.put(jsonObj);
			}
			jObject.put("Attributes", jsonAttributes);
			Log.d(TAG, "setMultiApplicationData: " + jObject.toString());

			String jsonRes = getResponse(jObject.toString(), API_SET_APPDATA);

			// Returns true only when the reply's Reason field reads exactly "Success".
			return parseSetMultiApplicationDataResponse(jsonRes);

		} catch (JSONException je) {
			je.printStackTrace();
		}
		return false; 

	}

	/**
	 * Set current server authentication to Basic 
	 * @param user
	 * @param pass
	 */
	public void setBasicAuthentication(String user, String pass) {
		mUser = user;
		mPass = pass;
		// Replaces any previously chosen scheme.
		mNssAuthentication = new BasicNSSAuthentication(mUser, mPass);
	}

	/**
	 *
	 * Set current server authentication to Integrated
	 * @param user
	 */
	void setIntegratedAuthentication(String user, String pass) {
		// Clears the scheme, so requests go out with no token handling and a null authorization
		// value.
		mNssAuthentication = null;
	}

	/**
	 * Set current server authentication to Integrated
	 * @param domain
	 * @param user
	 * @param pass
	 */
	public void setIntegratedAuthentication(String domain, String user, String pass) {
		// Replaces any previously chosen scheme with one built from user and pass.
		mNssAuthentication = new IntegratedNSSAuthentication(user, pass);
	}

	/**
	 * Set current server authentication to NEAM
	 * @param neamUrl
	 * @param clientId
	 * @param realm
	 * @param user
	 * @param pass
	 */
	public void setNEAMAuthentication(String neamUrl, String clientId,
			String realm, String user, String pass) {
		// Replaces any previously chosen scheme; the five values are passed unchanged to
		// NeamNSSAuthentication.
		mNssAuthentication = new NeamNSSAuthentication(neamUrl, clientId,
				realm, user, pass);
	}

	/**
	 * Access token
	 */
	private void accessToken() {
		// Called by getResponse before every request, so the scheme can fetch or refresh its token
		// before getAuthenticationData is read.
		if( mNssAuthentication != null ) {
			Log.i(TAG, "REFRESH TOKEN");
			mNssAuthentication.accessToken();
		}
	}

	/**
	 * Release token
	 */
	private void releaseToken() {
		if( mNssAuthentication != null ) {
			Log.i(TAG, "REVOKE TOKEN");
			mNssAuthentication.releaseToken();
		}
	}

	/**
	 * @param response
	 * @return true if the server reported success
	 */
	private boolean parseSetMultiApplicationDataResponse(String response) {
		if( response != null ) {
			try {
				JSONObject jObject = new JSONObject(response);
				// org.json's get throws JSONException when Reason is absent, which the catch turns
				// into false, as it does for a reply that is not JSON.
				if( jObject.get("Reason") != null ) {
					return TextUtils.equals("Success", jObject.get("Reason").toString());
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Get HttpClient for the current HTTPMethod
	 * @param type
	 * @param nssUri
	 * @return HttpConnection
	 * @throws MalformedURLException
	 */
	private HttpConnection getHttpClient(HttpConnection.HTTPMethod type, String nssUri) throws MalformedURLException {
		// Every connection uses the same server URL, credentials and key store and declares a JSON
		// content type.
		return new HttpConnection(type, mServerUrl + nssUri, mUser, mPass, mKeyStore).setContentType("application/json");
	}

	/**
	 * @return authentication data, or null if no authentication is set
	 */
	private String getNssAuthentication() {
		// Read after accessToken has run, so it reflects any token just refreshed.
		return (mNssAuthentication != null) ? mNssAuthentication.getAuthenticationData() : null;
	}

	/**
	 * @param json
	 * @param nssUri
	 * @return String resPonse
	 * @throws NSSException
	 */
	private String getResponse(String json, String nssUri) throws NSSException {
		// Token refresh must come first because the authorization value is taken from the scheme
		// while the connection is being built.
		accessToken();
		try {
			return getHttpClient(HttpConnection.HTTPMethod.POST, nssUri).setMessage(json)
				.setNssAuthorization(getNssAuthentication())
				.getResponse();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A bad URL maps to code -1002 and an IOException to -1003; FailOperationException
			// goes through the ErrorType constructor, which tries to read ErrorCode and ErrorText
			// from its message as JSON.
			throw new NSSException(-1002, e.getMessage());
		} catch (FailOperationException e) {
			e.printStackTrace();
			throw new NSSException(NSSException.ErrorType.ERR_UNKNOWN, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new NSSException(-1003, e.getMessage());
		}
	}

	/**
	 * @param jsonResponse
	 * @return parsed response
	 * @throws NSSException
	 */
	private NSSResponse parseResponse(String jsonResponse) throws NSSException {
		try {
			// A malformed reply raises JsonSyntaxException, which becomes an NSSException whose
			// text "Server Unknown Error" is not JSON, so its code stays -1 and getMessage returns
			// that text.
			return NSSResponse.fromJson(jsonResponse, getFactorTable());
		} catch (JsonSyntaxException e) {
			throw new NSSException(NSSException.ErrorType.ERR_UNKNOWN, "Server Unknown Error");
		}
	}

}
