package com.ixnotec.dragon.toolkit.audio2.nat;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;

/**
 * The native audio device: a context from which recorders and players are created.
 */
interface NativeAudio {

    boolean initialize();

    void release();

    /** @return the recorder, or null when the context is not initialized. */
    Recorder createRecorder(int sampleRate);

    /** @return the player, or null when the context is not initialized or the device refuses. */
    Player createPlayer(int sampleRate);

    interface Recorder {
        boolean start();

        boolean stop();

        int getBufferSizeMs();

        /** @return the next buffer of recorded audio, or null when none is available. */
        AudioChunk read();

        void release();
    }

    interface Player {
        boolean start();

        boolean stop();

        /** @return the number of samples accepted, or a negative value on error. */
        int write(short[] samples);

        /** @return the next chunk that has been played, or null. */
        AudioChunk getPlayedAudio();

        boolean isStalled();

        void release();
    }
}
