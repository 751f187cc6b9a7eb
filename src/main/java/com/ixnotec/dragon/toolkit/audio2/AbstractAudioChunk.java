package com.ixnotec.dragon.toolkit.audio2;

/**
 * Audio data, as 16-bit samples or as encoded bytes, with its type, timestamp, duration and speech
 * status.
 */
public abstract class AbstractAudioChunk {

    public final AudioType audioType;
    /** The samples, or null when the chunk holds bytes. */
    public final short[] audioShorts;
    /** The encoded bytes, or null when the chunk holds samples. */
    public final byte[] audioBytes;
    public final long audioTimestamp;
    public final long audioEndTimestamp;
    public final int audioDuration;
    /** May be null when no speech detection ran on the audio. */
    public final SpeechStatus audioSpeechStatus;
    public final TtsMarker[] ttsMarkers;

    protected AbstractAudioChunk(AudioType audioType, short[] samples, byte[] buffer, long timestamp,
            int durationMs, SpeechStatus speechStatus, TtsMarker[] ttsMarkers) {
        this.audioType = audioType;
        this.audioShorts = samples;
        this.audioBytes = buffer;
        this.audioTimestamp = timestamp;
        this.audioDuration = durationMs;
        this.audioEndTimestamp = timestamp + durationMs;
        this.audioSpeechStatus = speechStatus;
        this.ttsMarkers = ttsMarkers;
    }
}
