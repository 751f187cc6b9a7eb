/*
 * Holds an object type, an id and a map of string attributes, and converts them to and from JSON.
 * toJSON writes Type, Id and an Attributes array of Key/Value objects. fromJSON reads ObjectType,
 * ObjectId and the same Attributes array, so the two use different names for the type and id. Both
 * return null instead of throwing when the JSON calls fail.
 */
package com.ixnotec.vb.nssclient;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NSS Client application data.
 */
public class NSSApplicationData {
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String DATE_OF_BIRTH = "DATE_OF_BIRTH";
    public static final String ACTUAL_GENDER = "ACTUAL_GENDER";
    public static final String TELEPHONE_NUMBER = "TELEPHONE_NUMBER";
    public static final String MOBILE = "MOBILE";
    public static final String PHOTO = "PHOTO";
    public static final String EMAIL = "EMAIL";
    public static final String PREFERREDLANGUAGE = "PREFERREDLANGUAGE";
    public static final String CONFIRMED_ID = "CONFIRMED_ID";
    public static final String SPEAKER_TYPE = "SPEAKER_TYPE";
    public static final String FRAUDSTER_NOTES = "FRAUDSTER_NOTES";
    public static final String BC_BEHAVIORAL_USER_ID = "BC_BEHAVIORAL_USER_ID";
    public static final String EXPIRATION_DATE = "EXPIRATION_DATE";

    private static final String KEY_OBJECT_TYPE = "ObjectType";
    private static final String KEY_OBJECT_ID = "ObjectId";
    private static final String KEY_ATTRIBUTES = "Attributes";
    private static final String KEY_SPEAKER_ID = "SpeakerId";

    private static final String TAG = NSSApplicationData.class.getSimpleName();
    /**
     * Backed by a HashMap, so a repeated key keeps the last value and attribute order is
     * unspecified.
     */
    private Map<String, String> attributes = new HashMap<String, String>();
    private String objectType;
    private String objectId;

    public NSSApplicationData() {
    }

    public NSSApplicationData(String objectType) {
        this.objectType = objectType;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String type) {
        this.objectType = type;
    }

    /**
     * Returns the live map, so changes made through it alter this object.
     */
    public Map<String, String> getAllAttributes() {
        return attributes;
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    static JSONObject toJSON(NSSApplicationData data) {
        // A null object gives null, not an empty JSON object.
        if(data == null) return null;

        JSONObject object = new JSONObject();
        try {
            // On Android, putting a null value removes the name, so an unset type or id is simply
            // left out.
            object.put("Type", data.getObjectType());
            object.put("Id", data.getObjectId());

            JSONArray jsonArray = new JSONArray();

            Map<String, String> attributes = data.getAllAttributes();

            // Each entry becomes {"Key":k,"Value":v}. An empty map yields an empty Attributes
            // array.
            for (Map.Entry<String, String> pairs : attributes.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Key", pairs.getKey());
                jsonObject.put("Value", pairs.getValue());
                jsonArray.put(jsonObject);
            }

            object.put(KEY_ATTRIBUTES, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return object;
    }

    static NSSApplicationData fromJSON(String jsonStr) {
        // Null or empty input gives null before any parsing.
        if(TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        NSSApplicationData data = new NSSApplicationData();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has(KEY_OBJECT_TYPE)) {
                // A number or other value for ObjectType or ObjectId is taken as its text.
                String type = jsonObject.getString(KEY_OBJECT_TYPE);
                data.setObjectType(type);
            }
            if (jsonObject.has(KEY_OBJECT_ID)) {
                String id = jsonObject.getString(KEY_OBJECT_ID);
                data.setObjectId(id);
            }

            if (jsonObject.has(KEY_ATTRIBUTES)) {
                JSONArray jsonArray = jsonObject.getJSONArray(KEY_ATTRIBUTES);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    // toString accepts any JSON value, so a numeric Value such as 5 is stored as
                    // "5". A missing Key or Value throws JSONException.
                    String key = object.get("Key").toString();
                    String value = object.get("Value").toString();
                    data.addAttribute(key, value);
                }
            }
        } catch (JSONException e) {
            // Any JSON error drops the partly filled object and returns null.
            e.printStackTrace();
            return null;
        }
        return data;
    }

}
