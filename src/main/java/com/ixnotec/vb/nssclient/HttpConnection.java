/*
 * Sends a request through HttpsClient and returns the body of a status-200 reply as a UTF-8
 * string. A caller builds a connection from a URL, optional credentials and a key store, sets the
 * body, content type and Nss-Authorization header through chained setters, and then calls
 * getResponse. getResponse builds a POST, creates a new client on each call and shuts its
 * connection manager down in finally. A non-200 reply that has a body becomes a
 * FailOperationException. Transport and certificate failures become IOException.
 */
package com.ixnotec.vb.nssclient;

import android.text.TextUtils;
import android.util.Log;

import com.ixnotec.vb.http.HttpsClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

class HttpConnection {
    public enum HTTPMethod {
        GET,
        POST,
        PUT,
        DELETE
    }
    
    private static final String TAG = HttpConnection.class.getSimpleName();
    private static final String tlsUnique = "tlsUnique";
    private static final String cid_pubkey = "cid_pubkey";
    private static final String tlsServerCertificate = "tlsServerCertificate";
    private static final String serverEndPoint = "serverEndPoint";
    private static final int CONNECTION_TIMEOUT = 20000;
    /**
     * 200 is the only status whose body is returned.
     */
    private final static int SUCCESSFUL_CONNECTION = 200;
    private final static int SERVER_NOT_FOUND = 403;

    private HTTPMethod mHTTPMethod;
    private String mCookie = null;
    private String mMessage = null;
    /**
     * Sent as the Content-Type header unless setContentType replaces it. NEAMClient replaces it
     * with form encoding.
     */
    private String mContentType = "application/json;charset=utf-8";
    private String mNssAuth;
    private String mUsername, mPassword;
    private URL mURL;
    private KeyStore mKeyStore;

    /**
     * The URL is parsed here, so a malformed one fails at construction. Username, password and key
     * store go unchanged to a new HttpsClient on every getResponse call.
     */
    public HttpConnection(HTTPMethod method, String url, String username, String password, KeyStore keyStore) throws MalformedURLException {
        mURL = new URL(url);
        mHTTPMethod = method;
        mUsername = username;
        mPassword = password;
        mKeyStore = keyStore;
    }

    /**
     * A connection with no credentials and no key store.
     */
    public HttpConnection(HTTPMethod method, String url) throws MalformedURLException {
        this(method, url, null, null, null);
    }

    /**
     * The setters return this so they can be chained before getResponse.
     */
    public HttpConnection setCookie(String cookie) {
        mCookie = cookie;
        return this;
    }

    public HttpConnection setContentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    public HttpConnection setMessage(String message) {
        mMessage = message;
        return this;
    }

    /**
     * A null or empty value adds no Nss-Authorization header.
     */
    public HttpConnection setNssAuthorization(String nssAuth) {
        mNssAuth = nssAuth;
        return this;
    }

    /**
     * Returns the channel bindings.
     * @return Map with the keys serverEndPoint, tlsServerCertificate, cid_pubkey and tlsUnique,
     * each mapped to null.
     */
    public Map<String, String> getChannelBindings() {
        Map<String, String> channelBindings = new HashMap<String, String>();

        channelBindings.put(serverEndPoint, null);
        channelBindings.put(tlsServerCertificate, null);
        channelBindings.put(cid_pubkey, null);
        channelBindings.put(tlsUnique, null);

        return channelBindings;
    }

    /**
     * Returns the decoded body of a 200 reply. It returns null when the reply has no entity,
     * whatever the status.
     */
    public String getResponse() throws FailOperationException, IOException {
        Log.d(TAG, "getResponse: " + mURL.toString());
        String rs = null;
        HttpsClient httpClient = new HttpsClient(mUsername, mPassword, mKeyStore);
        // The credentials go only to the host and port of this URL.
        httpClient.setAuthScope(new AuthScope(mURL.getHost(), mURL.getPort()));
        try {
                HttpResponse response;
                HttpPost httpPost = new HttpPost(mURL.toString());
                httpPost.addHeader("Accept", "application/json");
                httpPost.addHeader("Content-Type", mContentType);
                if(!TextUtils.isEmpty(mNssAuth)) {
                    httpPost.addHeader("Nss-Authorization", mNssAuth);
                }
                // A null message becomes an empty body, so an entity is always set.
                String message = (mMessage != null) ? mMessage : "";
                Log.d(TAG, "executing request "+httpPost.getRequestLine());
                httpPost.setEntity(new StringEntity(message));
                response = httpClient.execute(httpPost);

                int statusCode = response.getStatusLine().getStatusCode();
                String statusText = response.getStatusLine().toString();
                Log.d(TAG, "Response - code = "+statusCode);
                Log.d(TAG, "Response - status = "+statusText);

                HttpEntity resEntity = response.getEntity();

                // Without an entity rs stays null and nothing is thrown, even for an error status.
                if (resEntity == null) {
                    // No content received; null is returned
                } else {
                    InputStream inputStream = resEntity.getContent();
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    long contentLength = resEntity.getContentLength();
                    Log.d(TAG, "contentLength = "+contentLength);
                    // Example: a 500 reply with a body skips this branch and is thrown as a
                    // FailOperationException below.
                    if (SUCCESSFUL_CONNECTION == statusCode) {
                        // Read the response into a buffered stream
                        int readBytes = 0;
                        // 1024-byte chunks. read returns -1 at end of stream, and only the bytes
                        // read each time are copied.
                        byte[] sBuffer = new byte[1024];
                        while ((readBytes = inputStream.read(sBuffer)) != -1) {
                            content.write(sBuffer, 0, readBytes);
                        }
                        // Convert the response into a string
                        rs = new String(content.toByteArray(), "UTF-8");
                        Log.d(TAG, "Response - length = " + rs.length());
                    }
                    else if (404 != statusCode) {
                        // Get error message
                        String errMsg = (contentLength != 0) ? readContent(inputStream) : getErrorMessage(statusCode, statusText);
                        // The body text becomes the message when the content length is not 0,
                        // which includes -1 for an unknown length. A length of 0 gives JSON built
                        // from the code and the full status line instead.
                        throw new FailOperationException(errMsg);
                    }
                    else {
                        // 404 is always reported as a network problem: a JSON object with
                        // ErrorCode 404 and this text, and the body is not read.
                        throw new FailOperationException(getErrorMessage(statusCode, "Unable to connect. Please check your network settings"));
                    }
                }
        } catch (ClientProtocolException e) {
            // Only the message is kept when this is wrapped as an IOException.
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (SSLPeerUnverifiedException e) {
            e.printStackTrace();
            // This subclass of IOException must be caught before the general IOException handler.
            // The presence of a key store decides which message is given.
            if (mKeyStore == null)
                throw new IOException("Server certificate is untrusted.");
            else
                throw new IOException("No matching pinned certificate.");
        } catch (FailOperationException e) {
            // FailOperationException is not an IOException. It is rethrown here so the catch-all
            // below does not wrap it as MalformedURLException.
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            // Caught before Exception so that I/O errors keep their type.
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            // Any other exception, runtime ones included, surfaces as MalformedURLException
            // carrying the original message.
            e.printStackTrace();
            throw new MalformedURLException(e.getMessage());
        } finally {
            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpClient.getConnectionManager().shutdown();
        }
        return rs;
    }

    /**
     * Example: status 500 with text "HTTP/1.1 500 Internal Server Error" gives
     * {"ErrorCode":500,"ErrorText":"HTTP/1.1 500 Internal Server Error"}.
     */
    private String getErrorMessage(int statusCode, String error){

        JSONObject jsonErrorObject = new JSONObject();
        try {
            jsonErrorObject.put("ErrorCode",statusCode);
            jsonErrorObject.put("ErrorText",error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonErrorObject.toString();
    }
    /**
     * Reads the stream to its end in 1024-byte chunks and decodes the bytes as UTF-8.
     */
    private String readContent(InputStream inputStream) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();

        // Read the response into a buffered stream
        int readBytes = 0;
        byte[] sBuffer = new byte[1024];
        while ((readBytes = inputStream.read(sBuffer)) != -1) {
            content.write(sBuffer, 0, readBytes);
        }
        // Convert the response into a string
        String rs = new String(content.toByteArray(), "UTF-8");
        Log.d(TAG, "Response - length = " + rs.length());
        return rs;
    }

}
