/*
 * Opens a session for the user at the low authentication level, then verifies the password factor
 * with a fixed password, and then reports whether the voiceprint factor is already enrolled. Each
 * service reply is stored in NssTaskUtils as the current response, which is how the session id and
 * factors reach the enroll, verify and unenroll tasks. The result carries "success",
 * "factorStatus" and "isEnroll".
 */
package com.ixnotec.vb.voiceid.nss.tasks;

import com.ixnotec.vb.nssclient.NSSClient;
import com.ixnotec.vb.nssclient.NSSException;
import com.ixnotec.vb.nssclient.NSSFactor;
import com.ixnotec.vb.nssclient.NSSResponse;
import com.ixnotec.vb.voiceid.app.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * - starting a new session by verifying the password with a custom factor
 */
public class NssStartSessionTask {

    static final String TAG = NssStartSessionTask.class.getSimpleName();
    static final int RES_OK = 200;
    static final String PASSWORD_DEF = "<DEFAULT_PASSWORD>";

    private static final NSSClient.AuthenticationLevel authLevel = NSSClient.AuthenticationLevel.Low;
    private String username;
    private String error;
    private String factorStatus;
    private Boolean isEnroll = false, success = false;
    private JSONObject startSessionResponse = new JSONObject();
    private NssTaskUtils nssTaskUtils;
    private boolean forEnroll;

    public NssStartSessionTask(String username, boolean forEnroll) {
        this.username = username;
        this.forEnroll = forEnroll;
    }

    public JSONObject startSession() {
        NSSResponse appRes = null;
        try {
            // STEP 1: starting a new session
            appRes = NssTaskUtils.getClient().startSession(username, authLevel, null);
            if (appRes != null) {
                // The username and reply are stored first because getFactor and getCurrentSession
                // read only the stored response.
                NssTaskUtils.setUsername(username);
                NssTaskUtils.updateResponse(appRes);

                // STEP 2: using the password factor, verifying the same with the server
                NSSFactor passwordFactor = NssTaskUtils.getFactor(AppConstants.FactorNames.Password_Execute_Ext.name());

                // If the reply contains no password factor, nothing is added and an empty JSON
                // object is returned.
                if (passwordFactor != null) {
                    ((CustomPasswordFactor) passwordFactor).setPassword(PASSWORD_DEF);

                    // The cast above expects the factor to be a CustomPasswordFactor, which is the
                    // class NssTaskUtils.initialise registers under this name. initialise must
                    // therefore have run before this call.
                    appRes = NssTaskUtils.getClient().verify(
                            username,
                            NssTaskUtils.getCurrentSession(),
                            passwordFactor);
                    // The verify reply replaces the stored response, so the voiceprint lookup
                    // below sees the factor states after the password step.
                    NssTaskUtils.updateResponse(appRes);
                    // A null or refused password reply fails the session, as a thrown one does.
                    if (NssTaskUtils.getResponseCode() != RES_OK) {
                        return null;
                    }

                    // Enrollment state is read from the factor's toString text. "notready" is
                    // tested first because it also contains "ready". If neither word appears, or
                    // the reply holds no voiceprint factor, factorStatus stays unset and isEnroll
                    // stays false.
                    NSSFactor voiceFactor = NssTaskUtils.getFactor(AppConstants.FactorNames.VerifyVoiceprint.name());
                    // Checking whether the VoiceFactor is already enrolled for this user
                    if (voiceFactor == null) {
                        isEnroll = false;
                    } else if (voiceFactor.toString().toLowerCase().contains("notready")) {
                        isEnroll = false;
                        factorStatus = voiceFactor.toString();
                    } else if (voiceFactor.toString().toLowerCase().contains("ready")) {
                        isEnroll = true;
                        factorStatus = voiceFactor.toString();
                    }

                    success = true;
                    error = "";

                    try {
                        startSessionResponse.put("success",success);
                        startSessionResponse.put("factorStatus",factorStatus);
                        startSessionResponse.put("isEnroll",isEnroll);
                        // The shared flag receives the same value, so later code can read it
                        // through getIsEnroll.
                        NssTaskUtils.setIsEnroll(isEnroll);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return startSessionResponse;
        } catch (NSSException e) {
            // record the password factor error
            error = e.getMessage();
            // These keys are written to the task's own object, but the method then returns null
            // below.
            try {
                startSessionResponse.put("success",success);
                startSessionResponse.put("factorStatus",AppConstants.noPasswordFactor);
                startSessionResponse.put("error", AppConstants.errorVerifyPasswordFactor);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        return null;
    }
}
