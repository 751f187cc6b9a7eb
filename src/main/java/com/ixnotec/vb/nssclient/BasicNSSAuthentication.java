/*
 * Builds the credentials for the Basic scheme. getAuthenticationData puts the type into a JSON
 * object, adds the username and password only when they are non-empty, and returns the JSON text
 * as Base64. The two token methods do nothing.
 */
package com.ixnotec.vb.nssclient;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

class BasicNSSAuthentication implements NSSAuthentication {
    private static final String TAG = BasicNSSAuthentication.class.getSimpleName();
    private final String type = BASIC;
    private String username;
    private String password;

    public BasicNSSAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getAuthenticationData() {
        JSONObject auth = new JSONObject();
        try {
            if(!TextUtils.isEmpty(type)) {
                auth.put("Type", type);
            }
            if(!TextUtils.isEmpty(username)) {
                auth.put("Username", username);
            }
            if(!TextUtils.isEmpty(password)) {
                auth.put("Password", password);
            }
            // NO_WRAP leaves out line breaks, so the Base64 stays one unbroken line. getBytes uses
            // the platform default charset.
            return Base64.encodeToString(auth.toString().getBytes(), Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a JSON put throws, so callers must be ready for null.
        return null;
    }

    @Override
    public void accessToken() {
    }

    @Override
    public void releaseToken() {
    }

}
