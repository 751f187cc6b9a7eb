/*
 * Stand-in for the toolkit's Speex encoder pipe: no Java Speex encoder is served by the
 * registries, so this pipe does not encode. It passes the 16-bit samples on, and keeps the part
 * the end-pointer relies on: the voice activity detection that marks each chunk with its speech
 * status, driven by the constructor's parameters.
 */
package com.ixnotec.dragon.toolkit.audio2.pipes;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.SpeechStatus;

public class SpeexEncoderPipe extends AudioPipe {

    /** Frames of 20 ms; all lengths below count them. */
    private static final int FRAME_MS = 20;
    /** Loud frames in a row that start speech. */
    private static final int START_FRAMES = 2;

    private final float noiseOffset;
    private final int startOfSpeechLength;
    private final float volumeThreshold;

    private float noiseLevel = Float.NaN;
    private int speechFrames;
    private int silenceFrames;
    private boolean inSpeech;

    /**
     * @param channels number of channels of the audio (1)
     * @param noiseOffset dB added to the measured noise level
     * @param startOfSpeechLength frames of silence after speech that end it
     * @param volumeThreshold dB above the noise level that count as speech
     * @param noiseTimeout not used by the stand-in
     * @param regainLength not used by the stand-in
     * @param maxSpeechLength not used by the stand-in
     * @param maxRegainsBeforeTimeout not used by the stand-in
     * @param speechOffset not used by the stand-in
     */
    public SpeexEncoderPipe(int channels, int noiseOffset, int startOfSpeechLength, int volumeThreshold,
            int noiseTimeout, int regainLength, int maxSpeechLength, int maxRegainsBeforeTimeout, int speechOffset) {
        this.noiseOffset = noiseOffset;
        this.startOfSpeechLength = Math.max(1, startOfSpeechLength);
        this.volumeThreshold = volumeThreshold;
    }

    @Override
    protected AudioChunk process(AudioChunk chunk) {
        short[] samples = chunk.audioShorts;
        if (samples == null) {
            return chunk;
        }
        int frame = Math.max(1, chunk.audioType.frequency * FRAME_MS / 1000);
        for (int from = 0; from < samples.length; from += frame) {
            float energy = AudioEnergyCalculatorPipe.energy(samples, from, Math.min(samples.length, from + frame));
            if (Float.isNaN(this.noiseLevel) || energy < this.noiseLevel) {
                this.noiseLevel = energy;
            }
            boolean loud = energy > this.noiseLevel + this.noiseOffset + this.volumeThreshold;
            if (loud) {
                this.silenceFrames = 0;
                if (!this.inSpeech && ++this.speechFrames >= START_FRAMES) {
                    this.inSpeech = true;
                }
            } else {
                this.speechFrames = 0;
                if (this.inSpeech && ++this.silenceFrames >= this.startOfSpeechLength) {
                    this.inSpeech = false;
                }
            }
        }
        return new AudioChunk(chunk.audioType, samples, chunk.audioTimestamp,
                this.inSpeech ? SpeechStatus.SPEECH : SpeechStatus.NO_SPEECH);
    }
}
