package com.ixnotec.dragon.toolkit.audio2.pipes;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioEnergyListener;

/**
 * Passes chunks on unchanged and tells its listener the energy of each chunk of samples, in dB
 * below full scale, and whether a sample clipped.
 */
public class AudioEnergyCalculatorPipe extends AudioPipe {

    private final AudioEnergyListener listener;

    public AudioEnergyCalculatorPipe(AudioEnergyListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioChunk process(AudioChunk chunk) {
        if (chunk.audioShorts != null && chunk.audioShorts.length > 0 && this.listener != null) {
            this.listener.onEnergyLevelAvailable(energy(chunk.audioShorts, 0, chunk.audioShorts.length),
                    hardClip(chunk.audioShorts));
        }
        return chunk;
    }

    /**
     * @return the mean energy of samples[from, to) in dB relative to full scale, at least -100.
     */
    static float energy(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double mean = sum / Math.max(1, to - from) / (32768.0 * 32768.0);
        return (float) Math.max(-100.0, 10 * Math.log10(mean + 1e-10));
    }

    private static boolean hardClip(short[] samples) {
        for (short s : samples) {
            if (s == Short.MAX_VALUE || s == Short.MIN_VALUE) {
                return true;
            }
        }
        return false;
    }
}
