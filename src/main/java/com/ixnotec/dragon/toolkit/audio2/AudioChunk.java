/*
 * Builds single-channel chunks either from samples, whose duration the audio type derives from
 * their count, or from encoded bytes that carry a caller-given duration.
 */
package com.ixnotec.dragon.toolkit.audio2;

/**
 * A chunk of single-channel audio.
 */
public class AudioChunk extends AbstractAudioChunk {

    public AudioChunk(AudioType audioType, short[] samples, long timestamp) {
        this(audioType, samples, timestamp, null);
    }

    public AudioChunk(AudioType audioType, short[] samples, long timestamp, SpeechStatus speechStatus) {
        // The duration is samples.length * 1000 / frequency, truncated: 160 samples at 16000 Hz
        // give 10 ms.
        super(audioType, samples, null, timestamp, audioType.getDuration(samples), speechStatus, null);
    }

    public AudioChunk(AudioType audioType, byte[] buffer, int durationMs, SpeechStatus speechStatus) {
        // A byte chunk gets timestamp 0, so its end timestamp equals its duration.
        super(audioType, null, buffer, 0, durationMs, speechStatus, null);
    }
}
