/*
 * Builds the credentials for the Integrated scheme. getAuthenticationData puts the type into a
 * JSON object, adds the username and password only when they are non-empty, and returns the JSON
 * text as Base64. The token methods do nothing.
 */
package com.ixnotec.vb.nssclient;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

class IntegratedNSSAuthentication implements NSSAuthentication {

    private static final String TAG = INTEGRATED;
    private final String type = INTEGRATED;
    private String username;
    private String password;

    public IntegratedNSSAuthentication(String username, String password) {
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
            // NO_WRAP keeps the Base64 on one line. getBytes uses the platform default charset.
            return Base64.encodeToString(auth.toString().getBytes(), Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a JSON put throws, so callers must handle null.
        return null;
    }

    @Override
    public void accessToken() {
    }

    @Override
    public void releaseToken() {
    }

}
