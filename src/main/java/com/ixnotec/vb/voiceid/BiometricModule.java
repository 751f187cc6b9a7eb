/*
 * Exposes voice biometric operations to React Native JavaScript as promise-based methods: start
 * and end a session, record audio, and enroll, verify or unenroll a user. startSession stores the
 * username and language and initialises NssTaskUtils before NssClient opens the session.
 * AudioRecorder callbacks then Base64-encode the captured audio into NssTaskUtils' static
 * recorded-audio slot, which enroll and verify read and clear after sending. The expected call
 * order is startSession, startAudio, stopAudio, then enroll or verify, and finally endSession.
 * Results go back to JavaScript as JSON strings, and recorder progress is pushed as device events.
 */
package com.ixnotec.vb.voiceid;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.ixnotec.vb.audio.AudioRecorder;
import com.ixnotec.vb.audio.AudioRecorderListener;
import com.ixnotec.vb.voiceid.nss.NssClient;
import com.ixnotec.vb.voiceid.nss.tasks.NssTaskUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements AudioRecorderListener so recorder callbacks arrive here, and
 * EasyPermissions.PermissionCallbacks so the outcome of the microphone permission request is
 * handled here too.
 */
public class BiometricModule extends ReactContextBaseJavaModule implements AudioRecorderListener, EasyPermissions.PermissionCallbacks {
    private static final String TAG = BiometricModule.class.getSimpleName();

    private static String STATUS = "status";
    private static String RESPONSE_TYPE = "responseType";
    private static String REASON = "responseType";
    private static String VOICE_FACTOR_STATUS = "responseType";
    private static String OK = "OK";
    private static String RETRY = "Retry";
    private static String INCOMPLETE = "Incomplete";
    private static String ERROR = "Error";
    /**
     * When a bridge method catches an IllegalViewOperationException, it rejects with one of these
     * error* strings followed by the exception message.
     */
    private static String errorStartSession = "Error starting session";
    private static String errorEndSession = "Error ending session";
    private static String errorEnrollUser = "Error enrolling user";
    private static String errorVerifyUser = "Error verifying user";
    private static String errorUnenrollUser = "Error unenrolling user";
    private static String errorStartAudio = "Error starting audio";
    private static String errorEndAudio = "Error ending audio";

    /**
     * Set by startSession and checked by enroll, unenroll and verify, which reject when it is null
     * or empty before any server call.
     */
    private String username;
    private String lang;
    /**
     * Request code passed to ActivityCompat.requestPermissions in permissionAccept.
     */
    private final int MY_PERMISSIONS_RECORD_AUDIO = 1;
    private Boolean permissionStatus;
    /**
     * These response objects live as fields across calls. stopRecording and the failure branches
     * of enroll and verify add keys to the existing object, so earlier keys stay until a server
     * response replaces the object.
     */
    private JSONObject startRecordingResponse = new JSONObject();
    private JSONObject startSessionResponse = new JSONObject();
    private JSONObject endSessionResponse = new JSONObject();
    private JSONObject enrollResponse = new JSONObject();
    private JSONObject unenrollResponse = new JSONObject();
    private JSONObject verifyResponse = new JSONObject();
    private JSONObject stopRecordingResponse = new JSONObject();

    /**
     * This instance is used only for initialise(lang); every other NssTaskUtils access goes
     * through its static getters and setters.
     */
    NssTaskUtils nssTaskUtils = new NssTaskUtils();
    private AudioRecorder audioRecorder;

    public BiometricModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The recorder is bound to the activity current at construction; startAudio replaces it
        // with a new one on each recording.
        audioRecorder = new AudioRecorder(getCurrentActivity());
    }

    @Override
    public String getName() {
        return "BiometricModule";
    }

    /**
     * Rejects a null or empty username before any network call. A null result from the private
     * startSession counts as a connection error; otherwise the promise resolves with the response
     * JSON as a string.
     */
    @ReactMethod
    public void startSession(String username, String lang, Promise promise) {
        try {
            System.out.println("Start session from Java");
            this.username = username;
            this.lang = lang;
            // The null check must come before isEmpty, or a null username would throw instead of
            // rejecting.
            if (this.username == null) {
                promise.reject("Username is null");
            }else if(this.username.isEmpty()) {
                promise.reject("Username is empty");
            }else {
                startSessionResponse = startSession(this.username, this.lang);
                if (startSessionResponse == null) {
                    Log.d(TAG, "startSession: connection error");
                    promise.reject("Connection error");
                    return;
                }
                Log.d(TAG, "startSession: " + startSessionResponse.toString());
                promise.resolve(startSessionResponse.toString());
            }
        } catch (IllegalViewOperationException e) {
            promise.reject(errorStartSession + " " + e.getMessage());
        }
    }

    /**
     * Needs no username; it only reports whether NssClient returned a response.
     */
    @ReactMethod
    public void endSession(Promise promise) {
        try {
            System.out.println("End session from Java");
            endSessionResponse = endSession();
            if (endSessionResponse == null) {
                Log.d(TAG, "endSession: connection error");
                promise.reject("Connection error");
            }
            else{
                Log.d(TAG, "endSession: " + endSessionResponse.toString());
                promise.resolve(endSessionResponse.toString());
            }
        } catch (IllegalViewOperationException e) {
            promise.reject(errorEndSession + " " + e.getMessage());
        }
    }

    /**
     * Requires an earlier startSession for the username. Only a null result rejects, so a
     * {"success": false, "reason": ...} object from the private enroll still resolves, and
     * JavaScript must inspect it.
     */
    @ReactMethod
    public void enroll( Promise promise) {
        try {
            System.out.println("Enroll audio from Java");
            if (this.username == null) {
                promise.reject("Username is null");
            } else if (this.username.isEmpty()) {
                promise.reject("Username is empty");
            } else {
                enrollResponse = enroll();
                if (enrollResponse == null) {
                    Log.d(TAG, "enroll: connection error");
                    promise.reject("Connection error");
                    return;
                }
                Log.d(TAG, "enroll: " + enrollResponse);
                promise.resolve(enrollResponse.toString());
            }
        } catch (IllegalViewOperationException e) {
            promise.reject(errorEnrollUser + " " + e.getMessage());
        }
    }

    /**
     * The server call uses the username held by NssTaskUtils; this.username is only checked for
     * presence here.
     */
    @ReactMethod
    public void unenroll(Promise promise) {
        try {
            System.out.println("Unenroll user from Java");
            if (this.username == null) {
                promise.reject("Username is null");
            } else if (this.username.isEmpty()) {
                promise.reject("Username is empty");
            } else {
                unenrollResponse = unenroll();
                if (unenrollResponse == null) {
                    Log.d(TAG, "unenroll: connection error");
                    promise.reject("Connection error");
                    return;
                }
                Log.d(TAG, "unenroll: " + unenrollResponse);
                if (unenrollResponse != null) {
                    promise.resolve(unenrollResponse.toString());
                } else {
                    promise.reject(unenrollResponse.toString());
                }
            }
        } catch (IllegalViewOperationException e) {
            promise.reject(errorUnenrollUser + " " + e.getMessage());
        }
    }
    /**
     * Resolves true as soon as recording is requested, even when permission was missing and only a
     * permission prompt was shown. Whether capture actually began is reported later through the
     * onStarted and onError events.
     */
    @ReactMethod
    public void startAudio(Promise promise) {
        try {
            System.out.println("Start Recording from Java");
            startAudio();
            promise.resolve(true);
        } catch (IllegalViewOperationException e) {
            promise.reject(errorStartAudio + " " + e.getMessage());
        }
    }

    /**
     * Like enroll, this resolves with failure objects from the private verify and rejects only on
     * a null result.
     */
    @ReactMethod
    public void verify(Promise promise) {
        try {
            System.out.println("Verify audio from Java");

            if (this.username == null) {
                promise.reject("Username is null");
            } else if (this.username.isEmpty()) {
                promise.reject("Username is empty");
            } else {
                // This local variable shadows the field; the private verify fills and returns the
                // field object.
                JSONObject verifyResponse =  verify();
                if(verifyResponse == null){
                    Log.d(TAG, "verify: connection error");
                    promise.reject("Connection error");
                    return;
                }
                Log.d(TAG, "verify: " + verifyResponse.toString());
                if(verifyResponse != null){
                    promise.resolve(verifyResponse.toString());
                }else {
                    promise.reject("Unknown Error");
                }
            }
        } catch (IllegalViewOperationException e) {
            promise.reject(errorVerifyUser + " " + e.getMessage());
        }
    }

    /**
     * Resolves with {"success": true} or {"success": false} depending on whether endAudio threw.
     * The recorded audio itself is delivered through onFinished.
     */
    @ReactMethod
    public void stopAudio(Promise promise) {
        try {
            stopRecordingResponse = stopRecording();
            if(stopRecordingResponse == null) {
                Log.d(TAG, "stopAudio error");
                promise.reject("stopAudio error");
            }
            Log.d(TAG, "stopAudio: " + stopRecordingResponse.toString());
            promise.resolve(stopRecordingResponse.toString());
        } catch (IllegalViewOperationException e) {
            promise.reject(errorEndAudio + " " + e.getMessage());
        }
    }

    /**
     * initialise(lang) runs before NssClient.startSession so that NssTaskUtils is set up for the
     * chosen language when the session opens.
     */
    private JSONObject startSession(String username,  String lang){
        this.username = username;
        this.lang = lang;
        nssTaskUtils.initialise(lang);
        startSessionResponse = NssClient.startSession(this.username, true);
        return startSessionResponse;
    }

    private JSONObject endSession(){
        return NssClient.endSession();
    }

    private void startRecording() {
        permissionStatus = permissionAccept();
        if (permissionStatus == false) {
            Log.d("checkResponse", "startRecord: permission not granted ");
        } else {
            Log.d("checkResponse", "startRecord: permission granted ");
            this.audioRecorder = new AudioRecorder(getCurrentActivity());
            try {
                this.audioRecorder.startAudio(true, this);
            } catch (AudioRecorder.AudioException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An AudioException from endAudio and a JSONException from put are caught together, and both
     * mark the result as success false.
     */
    private JSONObject stopRecording() {
        try {
            this.audioRecorder.endAudio();
            stopRecordingResponse.put("success", true);
        } catch (AudioRecorder.AudioException | JSONException e) {
            try {
                stopRecordingResponse.put("success", false);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            e.printStackTrace();
        }
        return stopRecordingResponse;
    }

    /**
     * Sends audio only when a session response exists, the recorded audio is non-empty and
     * NssTaskUtils reports that the user is not yet enrolled. The audio is then set to "", so a
     * single recording is enrolled once and a second call reports "No samples available".
     */
    private JSONObject enroll(){
        if(NssTaskUtils.getCurrentResponse() != null &&  NssTaskUtils.getRecordedAudio() != null && (!NssTaskUtils.getRecordedAudio().equals("")) && !NssTaskUtils.getIsEnroll()) {

            this.enrollResponse = NssClient.enroll(this.username, NssTaskUtils.getRecordedAudio());
            NssTaskUtils.setRecordedAudio("");

        } else {
            // A fresh object, so an earlier null result or its keys do not carry over.
            enrollResponse = new JSONObject();
            // Failure reasons: with no session the reason is "Invalid NSSResponse"; with a session
            // but no audio it is "No samples available"; with audio present and getIsEnroll true
            // it is "Audio Already Enrolled".
            if(NssTaskUtils.getCurrentResponse() != null) {
                try {
                    enrollResponse.put("success", false );
                    if(NssTaskUtils.getRecordedAudio() == null || NssTaskUtils.getRecordedAudio().equals("")){
                        enrollResponse.put("reason", "No samples available" );
                    }else {
                        enrollResponse.put("reason", "Audio Already Enrolled" );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    enrollResponse.put("success", false );
                    if(NssTaskUtils.getCurrentResponse() == null){
                        enrollResponse.put("reason", "Invalid NSSResponse" );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return enrollResponse;
    }

    /**
     * Starts from a fresh object on each call, so keys from an earlier failure do not carry over.
     * It unenrolls the username stored in NssTaskUtils.
     */
    private JSONObject unenroll() {
        unenrollResponse = new JSONObject();
        if( NssTaskUtils.getUsername() != null && NssTaskUtils.getUsername().length() != 0) {
            unenrollResponse = NssClient.unenroll(NssTaskUtils.getUsername());
        } else {
            try {
                unenrollResponse.put("success", false );
                unenrollResponse.put("reason", "Invalid NSSResponse" );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return unenrollResponse;
    }

    /**
     * The mirror image of enroll: audio is sent only when a session exists, the audio is non-empty
     * and getIsEnroll is true, and the audio is then cleared. With no session the reason is
     * "Session is empty"; with no audio it is "No samples available".
     */
    private JSONObject verify() {
        if(NssTaskUtils.getCurrentResponse() != null && NssTaskUtils.getRecordedAudio() != null && (!(NssTaskUtils.getRecordedAudio().equals(""))) && NssTaskUtils.getIsEnroll()){
            this.verifyResponse = NssClient.verify(username, NssTaskUtils.getRecordedAudio());
            NssTaskUtils.setRecordedAudio("");
        } else{
            // A fresh object, so an earlier null result or its keys do not carry over.
            verifyResponse = new JSONObject();
            if(NssTaskUtils.getCurrentResponse() != null) {
                try {
                    verifyResponse.put("success", false );
                    if(NssTaskUtils.getRecordedAudio() == null || NssTaskUtils.getRecordedAudio().equals("")){
                        verifyResponse.put("reason", "No samples available" );
                    }else if(!NssTaskUtils.getIsEnroll()){
                        verifyResponse.put("reason", "Audio Not Enrolled" );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                try {
                    verifyResponse.put("success", false );
                    if(NssTaskUtils.getCurrentResponse() == null){
                        verifyResponse.put("reason", "Session is empty" );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return verifyResponse;
    }

    /**
     * Returns true when the permission is already granted, and also right after a request is
     * shown, since the user's answer arrives later through onRequestPermissionsResult. It returns
     * false only when the system says a rationale should be shown.
     */
    public boolean permissionAccept() {

        Boolean permissionGrant = false;
        if (ActivityCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    getCurrentActivity(), Manifest.permission.RECORD_AUDIO)) {
                permissionGrant = false;
            } else {
                ActivityCompat.requestPermissions(getCurrentActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);
                Log.d("requestPermission", "permission Requested: " + Manifest.permission.RECORD_AUDIO);
                permissionGrant = true;
            }
        } else {
            permissionGrant = true;
            Log.d("requestPermission", "already granted" + Manifest.permission.RECORD_AUDIO);

        }
        return permissionGrant;
    }

    @Override
    public void onStarted() {
        Log.d(TAG, "onStart");
        WritableMap map = Arguments.createMap();
        map.putBoolean("success", true);
        sendEvent("onStarted", map);
    }

    /**
     * Uses Base64.DEFAULT, which wraps its output with line breaks. On null audio, storing ""
     * makes a later enroll or verify report "No samples available".
     */
    @Override
    public void onFinished() {
        Log.d(TAG, "onFinished");
        WritableMap map = Arguments.createMap();
        if (audioRecorder.getAudio() != null) {
            String audio = Base64.encodeToString(audioRecorder.getAudio(), Base64.DEFAULT);
            map.putBoolean("success", true);
            NssTaskUtils.setRecordedAudio(audio);
        } else {
            map.putBoolean("success", false);
            map.putString(STATUS, "No samples available");
            NssTaskUtils.setRecordedAudio("");
        }
        sendEvent("onFinished", map);
    }

    /**
     * Clears the stored audio so that a recording from before the error cannot be enrolled or
     * verified.
     */
    @Override
    public void onError() {
        Log.d(TAG, "onError");
        WritableMap map = Arguments.createMap();
        map.putBoolean("success", false);
        NssTaskUtils.setRecordedAudio("");
        sendEvent("onError", map);
    }

    /**
     * The meter level is sent as a double under the key "success".
     */
    @Override
    public void onUpdateVUMeter(double v) {
        WritableMap map = Arguments.createMap();
        map.putDouble("success", v);
        sendEvent("onUpdateVUMeter", map);
    }

    /**
     * Events are dropped when no Catalyst instance is active, that is, when the JavaScript runtime
     * is not running.
     */
    private void sendEvent(String eventName, WritableMap params) {
        if (getReactApplicationContext().hasActiveCatalystInstance()) {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    //Permission
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("Permission_Granted", String.valueOf(requestCode));
    }

    /**
     * Opens the app settings dialog only when the permission was permanently denied; a normal
     * denial is ignored.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(getCurrentActivity(), perms)) {
            new AppSettingsDialog.Builder(getCurrentActivity()).build().show();
        }
    }

    /**
     * Forwards the result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this object.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private boolean hasPermission() {
        return EasyPermissions.hasPermissions(getCurrentActivity(), Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Creates a new recorder for each recording. Without permission it only shows the request with
     * request code MY_PERMISSIONS_RECORD_AUDIO, and recording does not start until startAudio is
     * called again.
     */
    private void startAudio() {
        if (hasPermission()) {
            // Have permission, do the thing!
            Log.d(TAG, "permissionGranted: ");
            audioRecorder = new AudioRecorder(getCurrentActivity());
            try {
                audioRecorder.startAudio(true, this);
            } catch (AudioRecorder.AudioException e) {
                e.printStackTrace();
            }
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(
                    getCurrentActivity(),
                    "This app needs access to your Mircophone to Record audio",
                    MY_PERMISSIONS_RECORD_AUDIO,
                    Manifest.permission.RECORD_AUDIO);
        }
    }
}
