/*
 * Liveness-detection variant of the voice factor. It packs the recorded audio, together with a
 * passphrase taken from the IVRInfo extra, into Base64 JSON factor data.
 */
package com.ixnotec.vb.nssclient;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liveness Detection Factor
 */
public class NSSLivenessDetectionFactor extends NSSVoiceBioFactor {

    /**
     * These private fields are separate from the parent's same-named ones, so the parent's audio
     * stays unset when this class's setAudio runs.
     */
    private String mPassphrase;
    private String mAudio;

    protected NSSLivenessDetectionFactor(){

    }

    protected NSSLivenessDetectionFactor(NSSFactor factor){
        super(factor);
    }

    private String generateData(){
        JSONObject json = new JSONObject();

        try{
            json.put("Passphrase", getPasspharse());
            json.put("Audio", getAudio());
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        byte[] bytes = json.toString().getBytes();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    @Override
    public String getAudio() {
        return mAudio;
    }

    @Override
    public void setAudio(String aAudio) {
        if( aAudio == null ){
            throw new IllegalArgumentException("null audio");
        }
        mAudio = aAudio;

        setData(generateData());
    }

    @Override
    public String getPasspharse() {
        // The extra is read again on each call, so the data built in setAudio reflects the extras
        // present at that moment.
        mPassphrase = getExtra("IVRInfo");
        return mPassphrase;
    }
}
