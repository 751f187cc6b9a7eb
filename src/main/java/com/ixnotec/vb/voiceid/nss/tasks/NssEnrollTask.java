/*
 * Enrolls the user's voiceprint in the current session, using the audio given to the constructor,
 * and returns the outcome as JSON. It reads the session id and the VerifyVoiceprint factor from
 * the response stored in NssTaskUtils. Audio is sent only while that factor is not Ready. The
 * service's reply is stored back as the current response, so later tasks see the updated factor
 * states.
 */
package com.ixnotec.vb.voiceid.nss.tasks;

import com.ixnotec.vb.nssclient.NSSException;
import com.ixnotec.vb.nssclient.NSSFactor;
import com.ixnotec.vb.nssclient.NSSResponse;
import com.ixnotec.vb.nssclient.NSSVoiceBioFactor;
import com.ixnotec.vb.voiceid.app.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class NssEnrollTask {

    static final String TAG = NssEnrollTask.class.getSimpleName();
    static final String PASSWORD_DEF = "<DEFAULT_PASSWORD>";
    static final int RES_OK = 200;

    private NSSResponse nssResponse;
    private String error;
    private String audio;
    JSONObject enrollResponse = new JSONObject();

    private String username;

    public NssEnrollTask(String username, String audio) {
        this.username = username;
        this.audio = audio;
    }

    public JSONObject enroll() {
        // retrieve current session id and voice factor
        NSSResponse appRes;
        // Both lookups read the same stored response. If there is no stored response, the session
        // is null and the first guard below returns.
        String session = NssTaskUtils.getCurrentSession();
        NSSVoiceBioFactor voiceFactor = (NSSVoiceBioFactor) NssTaskUtils.getFactor(AppConstants.FactorNames.VerifyVoiceprint.name());

        if (session == null) {
            try {
                error = AppConstants.emptySession;
                enrollResponse.put("success",false);
                enrollResponse.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return enrollResponse;
        }

        if (voiceFactor == null) {
            try {
                error = AppConstants.noVoiceFactor;
                enrollResponse.put("success",false);
                enrollResponse.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return enrollResponse;
        }

        // Enrollment audio is sent only while the factor's status is not Ready. Once it is Ready,
        // the else branch reports the stored response and makes no service call.
        if (voiceFactor.getStatus() != NSSFactor.Status.Ready) {
            try {
                voiceFactor.setAudio(audio);
                appRes = NssTaskUtils.getClient().enroll(username, session, voiceFactor);
                nssResponse = appRes;

                if (appRes != null) {
                    // The reply is stored before the status check because getResponseCode reads
                    // the stored response, not appRes.
                    NssTaskUtils.updateResponse(appRes);

                    // Any code other than 200 counts as a failure. The status and reason are still
                    // copied from the reply so the caller can see why.
                    if (NssTaskUtils.getResponseCode() != RES_OK) {
                        try {
                            enrollResponse.put("success",false);
                            enrollResponse.put("status",nssResponse.getResponseStatus().getResponseType());
                            enrollResponse.put("reason",nssResponse.getReason());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            enrollResponse.put("success",true);
                            enrollResponse.put("status",nssResponse.getResponseStatus().getResponseType());
                            enrollResponse.put("reason",nssResponse.getReason());
                            // Only a 200 reply whose details equal "Ready" sets the shared
                            // enrolled flag. A 200 reply with other details leaves the flag
                            // unchanged.
                            if (nssResponse.getResponseStatus().getResponseDetails().equals("Ready")) {
                                NssTaskUtils.setIsEnroll(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (NSSException e) {
                // A service error gives failure with its text in "error". A null reply leaves the
                // returned object without keys.
                error = e.getErrorText();
                try {
                    enrollResponse.put("success",false);
                    enrollResponse.put("error", error);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        } else {
            // voice factor is already enrolled: report the current session's response
            NSSResponse currentResponse = NssTaskUtils.getCurrentResponse();
            // "success" is false here even though the factor is already Ready. The status and
            // reason come from the stored response rather than from a new call.
            try {
                enrollResponse.put("success",false);
                enrollResponse.put("status",currentResponse.getResponseStatus().getResponseType());
                enrollResponse.put("reason",currentResponse.getReason());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return enrollResponse;
    }
}
