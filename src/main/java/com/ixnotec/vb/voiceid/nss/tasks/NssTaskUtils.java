/*
 * Holds the process-wide state shared by the task classes: the single service client, the latest
 * service reply, the username, the enrolled flag and the recorded audio. initialise must run
 * before any task, since it creates the client for the language-specific project, sets basic
 * authentication and registers the custom password factor. Each task stores the reply it gets
 * through updateResponse, and the getters derive session id, code, reason, status and factors from
 * that one reply.
 */
package com.ixnotec.vb.voiceid.nss.tasks;

import android.util.Log;

import com.ixnotec.vb.nssclient.NSSClient;
import com.ixnotec.vb.nssclient.NSSFactor;
import com.ixnotec.vb.nssclient.NSSResponse;
import com.ixnotec.vb.voiceid.app.AppConstants;

public class NssTaskUtils {

    public static NSSClient nssClient;
    public static String recordedAudio;
    public static String username;
    public static Boolean isEnroll;
    private static final String TAG = NssTaskUtils.class.getSimpleName();
    /**
     * This is null when no session is active. The getters that derive values from it then return
     * null, or -1 for the response code.
     */
    public static NSSResponse appResponse;

    /** Nss Util Functions **/

    // Initialising the NssClient
    public void initialise(String lang) {
        // The project name is the prefix joined to the language with an underscore; for example,
        // "voiceid_app" and "en" give "voiceid_app_en".
        String nssProject = AppConstants.NSS_PROJECT + "_" + lang;

        Log.d(TAG, "NssTaskUtil: NSS_PROJECT:" + nssProject);

        // create NSSClient object
        nssClient = new NSSClient(AppConstants.NSS_SERVER_URL, nssProject, null);
        setAuthentication();

        // register our custom factors
        registerCustomFactors();
    }

    // set up Basic Authentication
    private void setAuthentication() {
        nssClient.setBasicAuthentication(
                AppConstants.AUTH_BASIC_USERNAME,
                AppConstants.AUTH_BASIC_PASSWORD);
    }

    // register our custom factors
    private void registerCustomFactors() {
        // The start-session task casts the factor found under this name to CustomPasswordFactor.
        // This registration must therefore happen before any session starts.
        nssClient.register(AppConstants.FactorNames.Password_Execute_Ext.name(), CustomPasswordFactor.class.getName());
    }

    public static NSSClient getClient() {
        return nssClient;
    }

    // update the current session's response to appResponse
    public static void updateResponse(NSSResponse response) {
        appResponse = response;
    }

    public static NSSResponse getCurrentResponse() {
        return appResponse;
    }

    public static String getCurrentSession() {
        return appResponse != null ? appResponse.getSessionId() : null;
    }

    public static int getResponseCode() {
        return appResponse != null ? appResponse.getResponseStatus().getResponseCode() : -1;
    }

    public static String getResponseReason() {
        return appResponse != null ? appResponse.getReason() : null;
    }

    public static String getResponseStatus() {
        return appResponse != null ? appResponse.getResponseStatus().getResponseDetails() : null;
    }

    public static NSSFactor getFactor(String factorName) {
        // Returns the first factor whose name matches exactly. It returns null when there is no
        // stored response, no factors, or no match.
        if (appResponse != null && appResponse.getFactors() != null && appResponse.getFactors().length > 0) {
            for (NSSFactor factor : appResponse.getFactors()) {
                if (factor.getName().contentEquals(factorName)) {
                    return factor;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public static String getRecordedAudio() {
        return recordedAudio;
    }

    public static void setRecordedAudio(String audio) {
        recordedAudio = audio;
    }

    public static String getUsername() {
        return username;
    }

    public static void setUsername(String name) {
        username = name;
    }

    public static Boolean getIsEnroll() {
        return isEnroll;
    }

    public static void setIsEnroll(Boolean enrolled) {
        isEnroll = enrolled;
    }

}
