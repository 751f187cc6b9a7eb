/*
 * Holds the fixed settings the task classes use to reach the biometrics service: the server and
 * event URLs, the project prefix, the basic-auth credentials, the factor names looked up in server
 * replies, and the message strings the tasks put into the "error" or "factorStatus" fields of
 * their JSON results.
 */
package com.ixnotec.vb.voiceid.app;

/**
 * Constants of the App
 */
public final class AppConstants {
    /**
     * Nss Server Url
     */
    public final static String NSS_SERVER_URL = System.getProperty("nss.server.url", "https://biometrics.example/Middleware/MiddlewareService.svc");

    /**
     * Nss Server project value
     */
    public final static String NSS_PROJECT = "voiceid_app";

    /**
     * Event Server Url
     */
    public final static String EVENT_SERVER_URL = "https://biometrics.example:4433/EventServer";

    /**
     * Factor names
     */
    public enum FactorNames {
        /**
         * Factor lookups call name() on these constants and compare the result with contentEquals,
         * which is case-sensitive. Each spelling must therefore match the factor name in the
         * server reply exactly.
         */
        VerifyVoiceprint,
        PreRegisteredDevice,
        CGT_VerifyFaceprint,
        BSC_VerifyBehavioralprint,
        LivenessDetection,
        Fingerprint_Execute_Ext,
        OTP_Execute_Ext,
        /**
         * This name is also the one under which NssTaskUtils registers CustomPasswordFactor with
         * the client. Renaming it changes both that registration and the start-session lookup.
         */
        Password_Execute_Ext
    }

    /**
     * Authentication username
     */
    public final static String AUTH_BASIC_USERNAME = "<AUTH_USERNAME>";

    /**
     * Authentication password
     */
    public final static String AUTH_BASIC_PASSWORD = "<AUTH_PASSWORD>";

    /**
     * The strings below are result messages. For example, emptySession is written to "error" when
     * no session id is held, and noVoiceFactor when the voiceprint factor is absent from the
     * stored reply.
     */
    public final static String USER_DEF = "demo_user";
    public final static String NssClientError = "NSSClient Error";
    public final static String usernameEmpty = "Username is empty";
    public final static String usernameNull = "Username is null";
    public final static String langEmpty = "Lang is empty";
    public final static String langNull = "lang is null";
    public final static String audioEnrolled = "Audio Already Enrolled";
    public final static String audioEmpty = "No samples available";
    public final static String startRecordingFirst = "Please start recording first";
    public final static String errorVerifyPasswordFactor = "Error in PasswordFactor verification";
    public final static String noPasswordFactor = "Could not find PasswordFactor";
    public final static String requestAudioPermission = "Error in detecting the microphone access in the device";
    public final static String audioNotEnrolled = "Audio Not Enrolled";
    public final static String noVoiceFactor = "VoiceFactor is null";
    public final static String emptySession = "Session is empty";
    public final static String invalidResponse = "Invalid NSSResponse";
    public final static String invalidSession = "Invalid session id";
}
