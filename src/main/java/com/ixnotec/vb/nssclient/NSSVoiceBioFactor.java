/*
 * Voice biometrics factor whose setAudio stores the audio and then rebuilds the factor data. The
 * data is the Base64 text of a JSON object that holds the passphrase and the audio.
 */
package com.ixnotec.vb.nssclient;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice Biometrics Factor
 */
public class NSSVoiceBioFactor extends NSSFactor {

    private String mPassphrase;
    private String mAudio;

    protected NSSVoiceBioFactor() {

    }

    protected NSSVoiceBioFactor(NSSFactor factor) {
        super(factor);
    }

    private String generateData() {
        JSONObject json = new JSONObject();

        try {
            json.put("Passphrase", getPasspharse());
            json.put("Audio", getAudio());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT wraps long output with line breaks. Because org.json drops a key that is
        // put with a null value, a null passphrase leaves the Passphrase key out.
        byte[] bytes = json.toString().getBytes();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String aAudio) {
        if (aAudio == null) {
            throw new IllegalArgumentException("null audio");
        }
        mAudio = aAudio;

        setData(generateData());
    }

    public String getPasspharse() {
        // PromptText takes priority; Passphrase is used only when PromptText is missing or empty.
        mPassphrase = getExtra("PromptText");
        if(TextUtils.isEmpty(mPassphrase)){
            mPassphrase = getExtra("Passphrase");
        }
        return mPassphrase;
    }
}
