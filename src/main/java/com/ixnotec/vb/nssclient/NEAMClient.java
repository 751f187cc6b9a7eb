/*
 * Gets, refreshes and revokes OpenID Connect tokens from a server by sending form-encoded POSTs
 * through HttpConnection. It also packs the current access token and realm into Base64 JSON.
 * requestPasswordToken must run first: it stores both tokens, their lifetimes in seconds and a
 * timestamp, which refreshToken replaces and the expiry checks compare with the clock. revokeToken
 * posts to the logout endpoint only while both tokens are still valid, then clears all token
 * state. HTTP, transport and parse failures surface as NEAMException.
 */
package com.ixnotec.vb.nssclient;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NEAMClient {
    private static final String TAG = "NEAMClient";

    /**
     * Sent as the Type in getAuthenticationData.
     */
    private final String authType = NSSAuthentication.NEAM;
    private String keycloakServerURL;
    private String clientId;
    private String realm;
    private String username;
    private String password;
    private String accessToken;
    /**
     * Lifetimes are in seconds, taken from expires_in and refresh_expires_in. Both are 0 before
     * any token is parsed, so the expiry checks then report expired.
     */
    private long accessTokenExpiresIn = 0;
    private String refreshToken;
    private long refreshTokenExpiresIn = 0;
    /**
     * Seconds since the epoch at which the last token reply was parsed.
     */
    private long tokenTimeStamp = 0;
    /**
     * Example: realm "demo" with TOKEN gives /auth/realms/demo/protocol/openid-connect/token,
     * which is appended to the server URL.
     */
    private static String API_TEMPLATE = "/auth/realms/%s/protocol/openid-connect/%s";
    private static String TOKEN = "token";
    private static String LOGOUT = "logout";

    public NEAMClient(String keycloakServerURL, String clientId, String realm, String username, String password) {
        this.keycloakServerURL = keycloakServerURL;
        this.clientId = clientId;
        this.realm = realm;
        this.username = username;
        this.password = password;
    }

    /**
     * Using keycloak server URL, requests access token and refresh token. Once the access token and
     * refresh tokens are obtained, time is saved based on seconds to indicate when the access token
     * or refresh token will expire.
     *
     * @throws NEAMException
     */
    public void requestPasswordToken() throws NEAMException {
        Log.d(TAG, "requestPasswordToken");

        // Every value must be non-null, because getRequest URL-encodes each one.
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("username", username);
        params.put("password", password);
        params.put("grant_type", "password");
        params.put("scope", "openid");

        String request = getRequest(params);
        String url = keycloakServerURL+getApi(TOKEN);
        String response = getResponse(request, url);

        try {
            // Parsing runs before the timestamp update. A reply missing a field throws here and
            // keeps the old timestamp, but fields read before the missing one are already
            // overwritten.
            parseResponse(response);
            updateTimeStamp();
        } catch (JSONException e) {
            throw new NEAMException(e.getMessage());
        }
    }

    /**
     * Requests a new access token using the refresh token.
     *
     * @throws NEAMException
     */
    public void refreshToken() throws NEAMException {
        Log.d(TAG, "refreshToken");

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        // refresh_token is null until a token reply has been parsed, so this needs a prior
        // requestPasswordToken.
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");

        String request = getRequest(params);
        String url = keycloakServerURL+getApi(TOKEN);
        String response = getResponse(request, url);

        try {
            parseResponse(response);
            updateTimeStamp();
        } catch (JSONException e) {
            throw new NEAMException(e.getMessage());
        }
    }

    private void updateTimeStamp() {
        // Whole seconds, the same unit as the lifetimes sent by the server.
        tokenTimeStamp = System.currentTimeMillis()/1000;
        Log.d(TAG, "Save token timestamp = "+tokenTimeStamp);

    }

    public boolean isAccessTokenExpired() {
        long now = System.currentTimeMillis()/1000;
        // Example: stored at 1000 with expires_in 300, the token is not expired at 1300 and is
        // expired at 1301, because the test is strictly greater.
        boolean expired = (now - tokenTimeStamp > accessTokenExpiresIn);
        Log.d(TAG, "access token expired = "+expired);
        return expired;
    }

    public boolean isRefreshTokenExpired() {
        long now = System.currentTimeMillis()/1000;
        boolean expired = (now - tokenTimeStamp > refreshTokenExpiresIn);
        Log.d(TAG, "refresh token expired = " + expired);
        return expired;
    }

    public void revokeToken() throws NEAMException {
        Log.d(TAG, "revokeToken");

        // Logout needs only the refresh token: once it has expired, no logout is sent and the
        // token fields stay as they are. reset runs only after a successful post.
        if(isRefreshTokenExpired()){
            Log.e(TAG, "Token is already invalid.");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("refresh_token", refreshToken);

        String request = getRequest(params);
        String url = keycloakServerURL+getApi(LOGOUT);
        // The logout reply is only logged, never parsed.
        String response = getResponse(request, url);
        Log.d(TAG, "revokeToken - response: "+response);
        // After reset, both expiry checks report true until a new token is requested.
        reset();
    }

    private void reset(){
        accessToken = null;
        accessTokenExpiresIn = 0;
        refreshToken = null;
        refreshTokenExpiresIn = 0;
        tokenTimeStamp = 0;
    }

    /**
     * Returns a URL-encoded form body built using the params provided.
     *
     * @param params HashMap contained name/value pair parameters
     * @return {@code String} http request to be sent
     */
    private String getRequest(HashMap<String, String> params) {
        StringBuilder postData = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Example: {a=1, b=x y} becomes a=1&b=x+y. Pair order follows the HashMap, and
                // URLEncoder turns spaces into +.
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return postData.toString();
    }

    private String getApi(String function) {
        return String.format(API_TEMPLATE, realm, function);
    }

    private void parseResponse(String response) throws JSONException {
            // getString and getLong throw JSONException when a field is missing, and the callers
            // turn that into NEAMException.
            JSONObject obj = new JSONObject(response);
            accessToken = obj.getString("access_token");
            accessTokenExpiresIn = obj.getLong("expires_in");
            refreshToken = obj.getString("refresh_token");
            refreshTokenExpiresIn = obj.getLong("refresh_expires_in");
    }

    public String getAccessToken(){
        return accessToken;
    }

    public long getAccessTokenExpiresIn() {
        return accessTokenExpiresIn;
    }

    public String getRefreshToken(){
        return refreshToken;
    }

    public long getRefreshTokenExpiresIn() {
        return refreshTokenExpiresIn;
    }

    private String getResponse(String message, String url) throws NEAMException{
        String rs = null;
        try {
            // Any failure in the request, whether a bad URL, a non-200 status or I/O, is rethrown
            // as NEAMException with only the message kept.
            HttpConnection httpConnection = getHttpClient(HttpConnection.HTTPMethod.POST, url);
            rs = httpConnection
                    .setMessage(message)
                    .getResponse();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new NEAMException(e.getMessage());
        } catch (FailOperationException e) {
            e.printStackTrace();
            throw new NEAMException(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw new NEAMException(e.getMessage());
        }
        return rs;
    }

    private HttpConnection getHttpClient(HttpConnection.HTTPMethod method, String url) throws MalformedURLException {
        // No credentials or key store are given to HttpsClient, and the body is declared
        // form-encoded.
        return new HttpConnection(method, url, null, null, null)
                .setContentType("application/x-www-form-urlencoded");
    }

    /**
     * Type is always set. Token and Realm are added only when non-empty, so before any token
     * request the Token is left out. The JSON is then Base64-encoded without line breaks.
     */
    public String getAuthenticationData() {
        JSONObject auth = new JSONObject();
        try {
            auth.put("Type", authType);
            if(!TextUtils.isEmpty(accessToken)) {
                auth.put("Token", accessToken);
            }
            if(!TextUtils.isEmpty(realm)) {
                auth.put("Realm", realm);
            }
            return Base64.encodeToString(auth.toString().getBytes(), Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getType() {
        return authType;
    }

}
