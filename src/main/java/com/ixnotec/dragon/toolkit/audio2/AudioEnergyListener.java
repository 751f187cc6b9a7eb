package com.ixnotec.dragon.toolkit.audio2;

/**
 * Receives the energy level of the audio that passes a pipe.
 */
public interface AudioEnergyListener {

    /**
     * @param energy the energy of the last chunk, in dB
     * @param hardClip true when a sample of the chunk reached full scale
     */
    void onEnergyLevelAvailable(float energy, boolean hardClip);
}
