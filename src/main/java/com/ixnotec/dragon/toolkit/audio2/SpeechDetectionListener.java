package com.ixnotec.dragon.toolkit.audio2;

/**
 * A listener that receives updates about the current detected speech status.
 */
public interface SpeechDetectionListener {

    /**
     * Notifies the listener that audio from a valid speaker has been detected
     */
    public void onStartOfSpeech();

    /**
     * Notifies the listener that audio from a valid speaker is no longer being detected 
     */
    public void onEndOfSpeech();

}
