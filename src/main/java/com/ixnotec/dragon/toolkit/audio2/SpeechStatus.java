package com.ixnotec.dragon.toolkit.audio2;

/**
 * Whether an audio chunk holds speech, as the speech detection of a pipe found it.
 */
public enum SpeechStatus {
    NO_SPEECH,
    SPEECH
}
