/*
 * Implements NativeAudio on a JNI library. initialize creates a top-level native context, and each
 * recorder or player is created from it and holds its own native handle. The recorder copies each
 * filled native buffer into a new PCM_16k AudioChunk stamped with the native timestamp. The player
 * writes samples to the device and queues what was accepted. Once the device reports a start time,
 * it turns that queue into timestamped chunks, which callers pull back through getPlayedAudio to
 * learn what has been played. A handle of 0 marks a missing or released native object.
 */
package com.ixnotec.dragon.toolkit.audio2.nat;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioType;
import com.ixnotec.dragon.toolkit.util2.Logger;

import java.util.LinkedList;

/**
 * Implementation of {@link NativeAudio} in terms of JNI. 
 */
class NativeAudioImpl implements NativeAudio {

    static {
        // Runs once when the class is first initialised, so the native methods below are bound
        // before any instance exists. A missing library surfaces here as UnsatisfiedLinkError.
        System.loadLibrary("dmt_audio");
    }
    
    /**
     * Stays 0 until initialize succeeds and returns to 0 after release; createRecorder and
     * createPlayer return null while it is 0.
     */
    private long handle;

    static native long audioCreate();

    static native void audioDestroy(long handle);

    static native long recorderCreate(long handle, int sampleRate, int latency);

    static native void recorderDestroy(long handle);

    static native int recorderStart(long handle);

    static native int recorderStop(long handle);

    static native int getRecorderBufferSize(long handle);
    
    static native int getRecorderBufferDuration(long handle);

    static native int recorderRead(long handle, short[] buffer);

    static native long playerCreate(long handle, int sampleRate, int latency);

    static native void playerDestroy(long handle);

    static native boolean playerHasStartTime(long handle);
    
    static native int getPlayerStartTime(long handle);
    
    static native boolean playerStart(long handle);

    static native boolean playerStop(long handle);

    static native int playerWrite(long handle, short[] buffer);

    static native boolean playerStalled(long handle);

    private static final class NativeRecorder implements Recorder {
    
        private long handle;

        /**
         * Sized once from the native buffer size and reused for every read, so read copies it out
         * before building a chunk.
         */
        private final short[] buffer;
        
        private final int bufferDurationMs;
        
        /**
         * Kept only so the previous chunk's end timestamp can be compared with the next read's
         * start, with a warning when they differ.
         */
        private AudioChunk lastChunk;

        private NativeRecorder(long handle) {
            this.handle = handle;
            this.buffer = new short[getRecorderBufferSize(handle)];
            this.bufferDurationMs = getRecorderBufferDuration(this.handle);
        }
        
        @Override
        public final boolean start() {
            // A native result of 0 means success for both start and stop.
            return recorderStart(this.handle) == 0;
        }
    
        @Override
        public final boolean stop() {
            return recorderStop(this.handle) == 0;
        }
        
        @Override
        public final int getBufferSizeMs() {
            return this.bufferDurationMs;
        }

        /**
         * Reads the next buffer of audio from the audio device.
         * 
         * @return The audio chunk read, or null if no audio was available.
         */
        @Override
        public final AudioChunk read() {
            // A return of 0 means no buffer was ready; any other value is the start time of the
            // data just placed in buffer.
            int audioTimestamp = recorderRead(this.handle, this.buffer);
            if (audioTimestamp == 0) {
                return null;
            }
            
            // The copy keeps the returned chunk intact when the next read overwrites the shared
            // buffer.
            short[] audioData = new short[this.buffer.length];
            System.arraycopy(this.buffer, 0, audioData, 0, audioData.length);
            AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, audioData, audioTimestamp);
            if (lastChunk != null && lastChunk.audioEndTimestamp != audioTimestamp) {
            	Logger.warn(this, "Audio timestamp mismatch: " + lastChunk.audioTimestamp + " != " + audioTimestamp);
            }
            lastChunk = chunk;
            return chunk;
        }

        @Override
        public final void release() {
            recorderDestroy(this.handle);
            // Zeroed so later calls pass 0 rather than the destroyed native handle.
            this.handle = 0;
        }
    
    }

    private static final class NativePlayer implements Player {

        /**
         * Accepted sample arrays that cannot be stamped until the device start time is known.
         */
        private final LinkedList<short[]> pendingWrites;
        /**
         * Stamped chunks waiting to be collected through getPlayedAudio, oldest first.
         */
        private final LinkedList<AudioChunk> playedChunks;
        private long handle;
        private boolean startTimeKnown;
        /**
         * startTimeMs is the device's reported start, and playedMs is the running duration of the
         * chunks already stamped; each new chunk starts at their sum.
         */
        private int startTimeMs;
        private int playedMs;
        
        private NativePlayer(long handle) {
            this.handle = handle;
            this.pendingWrites = new LinkedList<short[]>();
            this.playedChunks = new LinkedList<AudioChunk>();
        }

        @Override
        public final boolean start() {
            return playerStart(this.handle);
        }

        @Override
        public final boolean stop() {
            return playerStop(this.handle);
        }

        @Override
        public final int write(short[] samples) {
            int wrote = playerWrite(this.handle, samples);
            
            if(wrote > 0) {
                // Create a new array exactly of the number of samples written
                if(wrote < samples.length) {
                    short[] writtenBuffer = new short[wrote];
                    System.arraycopy(samples, 0, writtenBuffer, 0, wrote);
                    samples = writtenBuffer;
                }
                
                pendingWrites.add(samples);
            }
            
            // The start time is read only on the change from unknown to known, which also resets
            // playedMs. If the device later stops reporting a start time, stamping pauses, and the
            // next report begins a fresh timeline.
            if(!startTimeKnown) {
                // determine if it's valid for reading the timestamp yet
                if(playerHasStartTime(handle)) {
                    startTimeKnown = true;
                    startTimeMs = getPlayerStartTime(handle);
                    playedMs = 0;
                }
            } else {
                // the start time is no longer available, so wait for it again
                if(!playerHasStartTime(handle)) {
                    startTimeKnown = false;
                }
            }

            if(startTimeKnown) {
                // Generate new audio chunks for the pending writes
                for(short[] data: pendingWrites) {
                    AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, data, startTimeMs + playedMs);
                    playedMs += chunk.audioDuration;
                    playedChunks.add(chunk);
                }
                pendingWrites.clear();
            }

            return wrote;
        }

        @Override
        public final AudioChunk getPlayedAudio() {
            if(playedChunks.isEmpty()) {
                return null;
            } else {
                // Returns one chunk per call, so callers loop until they get null.
                return playedChunks.remove();
            }
        }
        
        @Override
        public final boolean isStalled() {
            return playerStalled(this.handle);
        }

        @Override
        public final void release() {
            playerDestroy(this.handle);
            this.handle = 0;
        }
    }

    NativeAudioImpl() {
    }

    @Override
    public boolean initialize() {
        // A repeated call destroys the previous native context before creating a new one instead
        // of leaving the old one allocated.
        if (this.handle != 0) {
            audioDestroy(this.handle);
        }
        this.handle = audioCreate();
        return this.handle != 0;
    }

    @Override
    public void release() {
        if (this.handle != 0) {
            audioDestroy(this.handle);
            this.handle = 0;
        }
    }

    @Override
    public Recorder createRecorder(int sampleRate) {
        Recorder recorder = null;
        if (this.handle != 0) {
            // Recorder and player both pass a latency of 400 straight to their native create call.
            int latency = 400;
            long recHandle = recorderCreate(this.handle, sampleRate, latency);
            // A native create failure returns 0, in which case null is returned.
            if (recHandle != 0) {
                recorder = new NativeRecorder(recHandle);
            }
        }
        return recorder;
    }

    @Override
    public Player createPlayer(int sampleRate) {
        Player player = null;
        if (this.handle != 0) {
            int latency = 400;
            long playHandle = playerCreate(this.handle, sampleRate, latency);
            // A native create failure returns 0, in which case no player is built and null is
            // returned.
            if (playHandle != 0) {
                player = new NativePlayer(playHandle);
            }
        }
        return player;
    }

}
