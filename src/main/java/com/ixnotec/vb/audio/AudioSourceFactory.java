/*
 * Builds an IMicroPhoneAudioSource by reflection, picking the class from the EPDSolution option,
 * then gives it the context, format, EPD flag and silence duration. Reflection failures are turned
 * into a plain Exception with a readable message and thrown. The result and the error are kept in
 * static fields shared by every caller.
 */
package com.ixnotec.vb.audio;

import android.content.Context;

// Factory class for AudioSource
public class AudioSourceFactory {

    /**
     * Static, so each call replaces the source held for all callers.
     */
    static IMicroPhoneAudioSource audioSource;
    static Exception exception;


    //Create and configure an IMicroPhoneAudioSource based on various flags.
    public static IMicroPhoneAudioSource getAudioSourceInstance(Context context, AudioFormat audioFormat,
                                                                EPDSolution.Options epdOption, boolean isInternalEPDEnabled, int silenceDuration) throws Exception {

        // Cleared on each call so that an error from an earlier call is not thrown again.
        exception = null;

        switch (epdOption) {
            case USE_NMT_SOLUTION :
                try {
                    // Loaded by name at run time, so the class may be absent and give
                    // ClassNotFoundException; newInstance needs an accessible no-argument
                    // constructor.
                    audioSource = (IMicroPhoneAudioSource) Class.forName("com.ixnotec.vb.audio.MntMicAudioSource").newInstance();
                } catch (ClassNotFoundException e) {
                    exception = new Exception("MntMicAudioSource not available");
                } catch (InstantiationException e) {
                    exception = new Exception("Error creating Audio Source instance. System message: " + e.getLocalizedMessage());
                } catch (IllegalAccessException e) {
                    exception = new Exception("Access denied creating Audio Source instance. System message: " + e.getLocalizedMessage());
                }
                break;
            case USE_INTERNAL_SOLUTION :
                try {
                    audioSource = (IMicroPhoneAudioSource) Class.forName("com.ixnotec.vb.audio.InternalEPDMicAudioSource").newInstance();
                } catch (ClassNotFoundException e) {
                    exception = new Exception("InternalEPDMicAudioSource not available");
                } catch (InstantiationException e) {
                    exception = new Exception("Error creating Audio Source instance. System message: " + e.getLocalizedMessage());
                } catch (IllegalAccessException e) {
                    exception = new Exception("Access denied creating Audio Source instance. System message: " + e.getLocalizedMessage());
                }
                break;
            // An option with no case leaves audioSource as whatever an earlier call built, and
            // that object is then configured and returned.
            default:
                break;
               }

        // Check if any exception is set by instantiation code
        if(exception != null) {
            throw exception;
        } else {
            // Configuration happens only on success, in the order context, format, EPD flag,
            // silence duration.
            audioSource.setContext(context);
            audioSource.setAudioFormat(audioFormat);
            audioSource.setEPDEnable(isInternalEPDEnabled);
            audioSource.setSilenceDuration(silenceDuration);
        }

        return audioSource;
    }
}
