/*
 * Ends the session whose id is held in the response stored in NssTaskUtils and reports the outcome
 * as JSON with a "success" flag. After a successful call it clears the stored response, so later
 * tasks find no session until a new one is started. An NSSException makes the method return null
 * instead of a result.
 */
package com.ixnotec.vb.voiceid.nss.tasks;

import com.ixnotec.vb.nssclient.NSSException;
import com.ixnotec.vb.nssclient.NSSResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * - ending the current session
 */
public class NssEndSessionTask {
    
    static final int RES_OK = 200;

    private NSSResponse nssResponse;
    private String error;
    private JSONObject endSessionResponse = new JSONObject();

    public JSONObject endSession() {
        NSSResponse appRes = null;

        try {
            appRes = NssTaskUtils.getCurrentResponse();

            if (appRes != null){
                // A stored response whose session id is empty is reported as a failure, and the
                // service is not called.
                if (appRes.getSessionId().isEmpty()){
                    error = "Session is empty";
                    endSessionResponse.put("success",false);
                    endSessionResponse.put("error", error);
                }else{
                    nssResponse = NssTaskUtils.getClient().endSession(appRes.getSessionId());
                    // An error code fails the call and keeps the session state.
                    if (nssResponse != null && nssResponse.getResponseStatus().getResponseCode() != RES_OK) {
                        endSessionResponse.put("success",false);
                        endSessionResponse.put("error", nssResponse.getReason());
                        return endSessionResponse;
                    }
                    endSessionResponse.put("success",true);
                    NssTaskUtils.updateResponse(null);
                }

            }else {
                endSessionResponse.put("success",false);
                endSessionResponse.put("error", error);
            }
            return endSessionResponse;
        } catch (NSSException e) {
            error = "Invalid session id";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
