/*
 * Describes a PCM audio format as sample rate, channel count and bits per sample, each checked
 * once in the constructor so that only 8000 or 16000 Hz, 1 or 2 channels and 8 or 16 bits can be
 * stored. The eight shared constants cover every combination those checks allow.
 */
package com.ixnotec.vb.audio;

/**
 * Represents PCM encoded audio format
 */
public class AudioFormat {
    /**
     * These defaults are always replaced, because the only constructor runs all three setters.
     */
    private int frequency = 8000;
    private int nChannel = 1;
    private int bitsPerSample = 16;

    public static final AudioFormat Mono8KPCM16 = new AudioFormat(8000, 1, 16);
    public static final AudioFormat Mono8KPCM8 = new AudioFormat(8000, 1, 8);
    public static final AudioFormat Mono16KPCM16 = new AudioFormat(16000, 1, 16);
    public static final AudioFormat Mono16KPCM8 = new AudioFormat(16000, 1, 8);

    public static final AudioFormat Stereo8KPCM16 = new AudioFormat(8000, 2, 16);
    public static final AudioFormat Stereo8KPCM8 = new AudioFormat(8000, 2, 8);
    public static final AudioFormat Stereo16KPCM16 = new AudioFormat(16000, 2, 16);
    public static final AudioFormat Stereo16KPCM8 = new AudioFormat(16000, 2, 8);

    /**
     * Get frequency
     *
     * @return frequency in Hz
     */
    public int getFrequency() {
        return frequency;
    }

    public int getChannel() {
        return nChannel;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    /**
     * The setters are private, so a format cannot change after construction; a rejected value
     * throws IllegalArgumentException before its field is assigned.
     */
    private void setFrequency(int frequency) {
        if (frequency != 8000 && frequency != 16000) {
            throw new IllegalArgumentException("Only support frequency 8000 kHz or 16000 kHz");
        }
        this.frequency = frequency;
    }

    private void setChannel(int nChannel) {
        if (nChannel != 1 && nChannel != 2) {
            throw new IllegalArgumentException("Invalid channel value, it should be 1 (mono) or 2 (stereo)");
        }
        this.nChannel = nChannel;
    }

    private void setBitsPerSample(int bitsPerSample) {

        if (bitsPerSample != 8 && bitsPerSample != 16) {
            throw new IllegalArgumentException("Only support 8 or 16 bits per sample");
        }
        this.bitsPerSample = bitsPerSample;
    }

    /**
     * Checks run in the order frequency, channel, bits, and the first bad value throws; for
     * example, (44100, 1, 16) fails on frequency.
     */
    public AudioFormat(int frequency, int nChannel, int bitsPerSample) {
        setFrequency(frequency);
        setChannel(nChannel);
        setBitsPerSample(bitsPerSample);
    }
}
