/*
 * Holds one parsed server reply: its status, session identifiers, reason, factors, session
 * decision and free-form extras. fromJson is the entry point. It wires NSSResponseDeserializer for
 * the outer object and NSSFactorDeserializer for each factor, so the factorMap passed in decides
 * which factor subclasses are built. The deserializer fills the object through the package-private
 * setters, while callers outside the package can only read it.
 */
package com.ixnotec.vb.nssclient;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class NSSResponse {

    private static final String TAG= NSSResponse.class.getSimpleName();

    /**
     * ExtraData pairs are stored here. A repeated key overwrites the earlier value, and getExtra
     * returns null for a key that is absent.
     */
    protected Map<String, String> mExtra = new HashMap<>();

    /**
     * The field is transient, so Gson's reflective handling skips it; it is set only through
     * setResponseStatus.
     */
    private transient ResponseStatus mResponseStatus;
    private NSSFactor[] mFactors;
    private SessionDecision mDecision;
    private String mSessionId;
    private String mServerAddress;
    private String mReason;

    NSSResponse() {
    }

    static NSSResponse fromJson(final String json, Map<String, String> factorMap) {
        GsonBuilder builder = new GsonBuilder();
        // Registering the factor adapter on the same builder lets the response deserializer's
        // context route each Factors element through the factor map.
        builder.registerTypeAdapter(NSSResponse.class, new NSSResponseDeserializer());
        builder.registerTypeAdapter(NSSFactor.class, new NSSFactorDeserializer(factorMap));
        return  builder.create().fromJson(json, NSSResponse.class);
    }

    public NSSFactor[] getFactors() {
        return mFactors;
    }

    void setFactors(NSSFactor[] aFactors) {
        mFactors = aFactors;
    }

    public String getSessionId() {
        return mSessionId;
    }

    void setSessionId(String aSessionId) {
        mSessionId = aSessionId;
    }

    public String getServerAddress() {
        return mServerAddress;
    }

    void setServerAddress(String aAddress) {
        mServerAddress = aAddress;
    }

    public SessionDecision getSessionDecision() {
        return mDecision;
    }

    void setSessionDecision(SessionDecision aDecision) {
        mDecision = aDecision;
    }

    public ResponseStatus getResponseStatus(){
        return mResponseStatus;
    }

    void setResponseStatus(ResponseStatus aStatus){
        mResponseStatus = aStatus;
    }

    public String getReason() {
        return mReason;
    }

    void setReason(String aReason) {
        mReason = aReason;
    }

    public String getExtra(String aKey) {
        return mExtra.get(aKey);
    }

    void addExtra(String aKey, String aValue) {
        Log.d(TAG,"addExtra: "+aKey+" - "+aValue);
        mExtra.put(aKey, aValue);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // The status lines are written only when a status was built. Reason, session id and server
        // address are skipped when null or empty, but the deserializer defaults reason to
        // Undefined, so a reason line normally appears.
        if( mResponseStatus != null ){
            sb.append("ResponseType: ").append(mResponseStatus.getResponseType().name()).append("\n");
            sb.append("ResponseCode: ").append(mResponseStatus.getResponseCode()).append("\n");
            sb.append("ResponseStatus: ").append(mResponseStatus.getResponseDetails()).append("\n");
        }

        if( !TextUtils.isEmpty(mReason) ){
            sb.append("Reason: ").append(mReason).append("\n");
        }

        if( !TextUtils.isEmpty(mSessionId) ){
            sb.append("SessionId: ").append(mSessionId).append("\n");
        }
        if( !TextUtils.isEmpty(mServerAddress) ){
            sb.append("ServerAddress: ").append(mServerAddress).append("\n");
        }

        if (mFactors != null && mFactors.length > 0) {
            for (NSSFactor factor : mFactors) {
                sb.append(factor.toString()).append("\n");
            }
        }
        return sb.toString();
    }
}
