/*
 * Supplies the password factor's payload: getData puts the stored password into a JSON object
 * under the key "Password" and returns that object's text Base64-encoded.
 */
package com.ixnotec.vb.voiceid.nss.tasks;

import android.text.TextUtils;
import android.util.Base64;

import com.ixnotec.vb.nssclient.NSSFactor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  - Our custom factor class for password
 */
public class CustomPasswordFactor extends NSSFactor {

    private String password;

    public void setPassword(String password) {
        // A null or empty argument is ignored, so any earlier password is kept.
        if (!TextUtils.isEmpty(password)) this.password = password;
    }

    @Override
    public String getData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
    }
}
