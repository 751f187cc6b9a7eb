/*
 * Removes the user's voiceprint enrollment within the current session and reports the result as
 * JSON. If the stored response lacks a session id or a VerifyVoiceprint factor, it returns a
 * failure object with an error message. Otherwise it calls the service and stores the reply as the
 * current response. Success requires a reply with code 200; an NSSException makes the method
 * return null.
 */
package com.ixnotec.vb.voiceid.nss.tasks;

import com.ixnotec.vb.nssclient.NSSClient;
import com.ixnotec.vb.nssclient.NSSException;
import com.ixnotec.vb.nssclient.NSSFactor;
import com.ixnotec.vb.nssclient.NSSResponse;
import com.ixnotec.vb.nssclient.NSSVoiceBioFactor;
import com.ixnotec.vb.voiceid.app.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class NssUnenrollTask {

    static final String TAG = NssUnenrollTask.class.getSimpleName();
    static final String PASSWORD_DEF = "<DEFAULT_PASSWORD>";
    static final int RES_OK = 200;
    private static final NSSClient.AuthenticationLevel authLevel = NSSClient.AuthenticationLevel.Low;

    private String username;
    private String error;
    private JSONObject unenrollResponse = new JSONObject();

    public NssUnenrollTask(String username) {
        this.username = username;
    }

    public JSONObject unenroll() {
        // retrieve current session id and voice factor
        NSSResponse appRes;
        // A missing stored response gives a null session, so the first guard covers that case as
        // well.
        String session = NssTaskUtils.getCurrentSession();
        NSSFactor voiceFactor = (NSSVoiceBioFactor) NssTaskUtils.getFactor(AppConstants.FactorNames.VerifyVoiceprint.name());

        if (session == null) {
            try {
                error = AppConstants.emptySession;
                unenrollResponse.put("success",false);
                unenrollResponse.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return unenrollResponse;
        }

        if (voiceFactor == null) {
            try {
                error = AppConstants.noVoiceFactor;
                unenrollResponse.put("success",false);
                unenrollResponse.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return unenrollResponse;
        }

        try {
            voiceFactor = NssTaskUtils.getFactor(AppConstants.FactorNames.VerifyVoiceprint.name());
            appRes = null;
            if (voiceFactor != null) {
                // The session id is read again from the stored response, which still holds the
                // value the first guard checked.
                appRes = NssTaskUtils.getClient().unenroll(username, NssTaskUtils.getCurrentSession(), voiceFactor);
            } else{
                error = AppConstants.noVoiceFactor;
            }

            // update the current session's response
            NssTaskUtils.updateResponse(appRes);

            if (appRes != null) {
                // getResponseCode reads the reply just stored, so it reflects this unenroll call.
                // Any code other than 200 puts the service's reason into "error".
                if (NssTaskUtils.getResponseCode() != RES_OK) {
                    try {
                        unenrollResponse.put("success",false);
                        unenrollResponse.put("error",NssTaskUtils.getResponseReason());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        unenrollResponse.put("success",true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A null reply is reported with the invalidResponse message.
                try {
                    unenrollResponse.put("success",false);
                    unenrollResponse.put("error",AppConstants.invalidResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return unenrollResponse;
        } catch (NSSException e) {
            error = e.getMessage();
            return null;
        }
    }
}
