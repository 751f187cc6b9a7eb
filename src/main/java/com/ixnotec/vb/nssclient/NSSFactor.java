/*
 * Base holder for one authentication factor: its name, status text, opaque data, profile tag, the
 * flag for manual enrollment and a map of extra values. The copy constructor and setFactor copy
 * these fields from another factor, and subclasses fill the data field through setData.
 * exportToJson produces the name, profile tag and data object that NSSClient embeds as the Factor
 * field of verify, enroll and unenroll requests.
 */
package com.ixnotec.vb.nssclient;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An NSS factor object
 */
public class NSSFactor {

    // TAG
    private static final String TAG = NSSFactor.class.getSimpleName();

    /**
     * Factor status
     */
    public enum Status {
        Undefined,
        NotReady,
        Ready,
        Verified
    }

    protected String mFactorName;
    /**
     * Kept as text and turned into a Status only in getStatus.
     */
    protected String mFactorStatus;
    /**
     * Marked transient, so serializers that honour the keyword skip it; it reaches the server
     * through exportToJson.
     */
    protected transient String mFactorData;
    protected String mProfileTag;

    // if the factor requires to be enroll manually
    protected boolean mFactorRequiredEnroll;

    // more info about the factor
    protected Map<String, String> mFactorExtra = new HashMap<>();

    /**
     * Default Constructor
     */
    protected NSSFactor() {
    }

    /**
     * Constructor with a factor
     * @param factor
     */
    public NSSFactor(NSSFactor factor){
        // A null factor is rejected here, while setFactor on its own ignores null.
        if( factor == null )
            throw new IllegalArgumentException("factor is null");
        setFactor(factor);
    }

    /**
     * @param factor
     */
    void setFactor(NSSFactor factor) {
        if( factor != null ) {
            setName(factor.getName());
            // getStatus never returns null, so a source with no status copies the text
            // "Undefined".
            setStatus(factor.getStatus().name());
            setData(factor.getData());
            setRequiresdEnrollment(factor.isRequiresdEnrollment());
            // The extra map is shared, not copied: later addExtra calls on either factor show up
            // in both.
            setExtraData(factor.getExtraData());
            setProfileTag(factor.getProfileTag());
        }
    }

    /**
     * @return factor data
     */
    public String getData() {
        return this.mFactorData;
    }

    /**
     * @param data
     */
    protected void setData(String data) {
        this.mFactorData = data;
    }

    /**
     * @return factor name
     */
    public String getName() {
        return this.mFactorName;
    }

    /**
     * @param name
     */
    protected void setName(String name) {
        this.mFactorName = name;
    }

    /**
     * @return factor status
     */
    public Status getStatus() {
        if( mFactorStatus != null )
            return Status.valueOf(this.mFactorStatus);
        return Status.Undefined;
    }

    /**
     * @param status factor status
     */
    void setStatus(String status) {
        this.mFactorStatus = status;
    }

    /**
     * @return factor profileTag
     */
    public String getProfileTag() {
        return this.mProfileTag;
    }

    /**
     * @param profileTag
     */
    void setProfileTag(String profileTag) {
        this.mProfileTag = profileTag;
    }

    /**
     * @return isRequiresdEnrollment
     */
    public boolean isRequiresdEnrollment() {
        return this.mFactorRequiredEnroll;
    }

    /**
     * @param requiredEnroll
     */
    void setRequiresdEnrollment(boolean requiredEnroll) {
        Log.d(TAG, "setRequiresdEnrollment: " + requiredEnroll);
        this.mFactorRequiredEnroll = requiredEnroll;
    }

    /**
     * add a parameter into the extra data
     * @param name
     * @param extra
     */
    void addExtra(String name, String extra) {
        Log.d(TAG, "addExtra: " + name + " - " + extra);
        // A repeated name replaces the earlier value.
        this.mFactorExtra.put(name, extra);
    }

    /**
     * @param name
     * @return factor extra data
     */
    public String getExtra(String name) {
        return this.mFactorExtra.get(name);
    }

    /**
     * @return factor extra data
     */
    Map<String, String> getExtraData() {
        return this.mFactorExtra;
    }

    /**
     * @param extraData
     */
    void setExtraData(Map<String, String> extraData){
        this.mFactorExtra = extraData;
    }

    /**
     * @return to string factor name
     * [status]
     */
    @Override
    public String toString() {
        return this.getName() + " [" + this.getStatus() + "]";
    }

    /**
     * @return JSONObject
     */
    JSONObject exportToJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FactorName", getName());
            jsonObject.put("ProfileTag", getProfileTag());
            // org.json's put drops a key whose value is null, so a factor with no data or profile
            // tag exports without those fields.
            jsonObject.put("FactorData", getData());

        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jsonObject;
    }
}
