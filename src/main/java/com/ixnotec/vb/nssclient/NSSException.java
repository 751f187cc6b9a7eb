/*
 * Error raised by the client, carrying a type, a numeric code and a text. One constructor takes
 * the code directly; the other reads ErrorCode and ErrorText from a JSON string, and getMessage
 * formats both when a code is known.
 */
package com.ixnotec.vb.nssclient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NSS Exception
 */
public class NSSException extends Exception {

	public enum ErrorType { ERR_UNKNOWN, ERR_INVALID_SERVER, ERR_SESSION_EXPIRED }

	public static final int ERROR_UNKOWN 		= 0;

	private ErrorType mErrType 	= ErrorType.ERR_UNKNOWN;
	/**
	 * -1 marks "no code known" and makes getMessage fall back to the plain message.
	 */
	private int mErrCode        = -1;
	private String mErrText;

	/**
	 * Constructor
	 * @param code
	 * @param text
	 */
	public NSSException(int code, String text) {
		super(text);
		this.mErrCode = code;
		this.mErrText = text;
	}

	/**
	 * Constructor
	 * @param type
	 * @param json
	 */
	public NSSException(ErrorType type, String json) {
		super(json);
		this.mErrType = type;
		try {
			JSONObject jobj = new JSONObject(json);
			// If ErrorCode parses but ErrorText is missing, the code is kept and the text becomes
			// the parser's error message; if the string is not JSON, the code stays -1.
			this.mErrCode = jobj.getInt("ErrorCode");
			this.mErrText = jobj.getString("ErrorText");
		} catch (JSONException je) {
			this.mErrText = je.getMessage();
		}
	}

	/**
	 * @return error code
	 */
	public int getErrorCode() {
		return this.mErrCode;
	}

	/**
	 * @return error text
	 */
	public String getErrorText() {
		return this.mErrText;
	}

	public ErrorType getType() {
		return this.mErrType;
	}

	@Override
	public String getMessage() {
		// For example, code -1003 with text "timeout" gives "ErrorCode: -1003\nErrorText:
		// timeout".
		if( this.mErrCode != -1 ) {
			String res = "";
			res += "ErrorCode: " + this.mErrCode + "\n";
			res += "ErrorText: " + this.mErrText; 
			return res;
		} else {
			return super.getMessage();
		}
	}

}
