/*
 * Verifies the user's voice within the current session, using the audio given to the constructor,
 * and returns the outcome as JSON. It takes the session id and the VerifyVoiceprint factor from
 * the response stored in NssTaskUtils, attaches the audio to that factor and sends it. A non-null
 * reply replaces the stored response.
 */
package com.ixnotec.vb.voiceid.nss.tasks;

import com.ixnotec.vb.nssclient.NSSException;
import com.ixnotec.vb.nssclient.NSSResponse;
import com.ixnotec.vb.nssclient.NSSVoiceBioFactor;
import com.ixnotec.vb.voiceid.app.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class NssVerifyTask {

    static final String TAG = NssVerifyTask.class.getSimpleName();
    static final int RES_OK = 200;

    private NSSResponse nssResponse;
    private String error;
    private String audio;
    JSONObject verifyResponse = new JSONObject();

    private String username;

    public NssVerifyTask(String username, String audio) {
        this.username = username;
        this.audio = audio;
    }

    public JSONObject verify() {
        // retrieve current session id and voice factor
        NSSResponse appRes;
        String session = NssTaskUtils.getCurrentSession();
        NSSVoiceBioFactor voiceFactor = (NSSVoiceBioFactor) NssTaskUtils.getFactor(AppConstants.FactorNames.VerifyVoiceprint.name());

        // A missing session or voiceprint factor returns early with "success" false and an error
        // message, and the service is not called.
        if (session == null) {
            try {
                error = AppConstants.emptySession;
                verifyResponse.put("success",false);
                verifyResponse.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return verifyResponse;
        }

        if (voiceFactor == null) {
            try {
                error = AppConstants.noVoiceFactor;
                verifyResponse.put("success",false);
                verifyResponse.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return verifyResponse;
        }

        try {
            voiceFactor.setAudio(audio);
            appRes = NssTaskUtils.getClient().verify(username, session, voiceFactor);
            nssResponse = appRes;

            if (appRes != null) {
                // The reply must be stored first because getResponseCode reads the stored
                // response, not appRes.
                NssTaskUtils.updateResponse(appRes);

                // Code 200 gives success with the reply's response type in "status". Any other
                // code gives failure with the reply's reason in "error".
                if (NssTaskUtils.getResponseCode() == RES_OK) {
                    try {
                        verifyResponse.put("success",true);
                        verifyResponse.put("status",nssResponse.getResponseStatus().getResponseType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        verifyResponse.put("success",false);
                        verifyResponse.put("error",nssResponse.getReason());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (NSSException e) {
            // A service error gives failure with its text in "error". A null reply leaves the
            // result without keys and keeps the previously stored response.
            error = e.getErrorText();
            try {
                verifyResponse.put("success",false);
                verifyResponse.put("error", error);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        return verifyResponse;
    }
}
