package com.ixnotec.dragon.toolkit.audio2;

/**
 * The encoding and sampling frequency of audio data.
 */
public class AudioType {

    public enum Encoding {
        PCM_16,
        SPEEX
    }

    public static final AudioType PCM_8k = new AudioType(Encoding.PCM_16, 8000);
    public static final AudioType PCM_16k = new AudioType(Encoding.PCM_16, 16000);

    public final Encoding encoding;
    public final int frequency;

    public AudioType(Encoding encoding, int frequency) {
        this.encoding = encoding;
        this.frequency = frequency;
    }

    /**
     * @return the duration in ms of the given number of samples at this frequency.
     */
    public int getDuration(int sampleCount) {
        return (int) (sampleCount * 1000L / this.frequency);
    }

    /**
     * @return the duration in ms of the given samples.
     */
    public int getDuration(short[] samples) {
        return getDuration(samples.length);
    }
}
