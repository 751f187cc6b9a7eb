/*
 * Plays 16 kHz 16-bit PCM audio through a NativeAudio player, keeping incoming chunk arrays in a
 * queue and feeding them to the device as it accepts data. Draining happens both when new chunks
 * arrive and from a poll loop started with playback. Each drain reports playback started on the
 * first successful write, asks for more audio when the queue empties, and passes on the chunks the
 * player reports as played. Once told no more chunks are coming, the sink stops itself after the
 * player stalls with nothing left queued.
 */
package com.ixnotec.dragon.toolkit.audio2.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioType;
import com.ixnotec.dragon.toolkit.audio2.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.util2.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final class NativePlayerSink extends PlayerSink {

    private final NativeAudio nativeAudio;
    /**
     * Arrays the player has not accepted yet, in play order; a partly written array is replaced at
     * the head by its unwritten tail.
     */
    private final LinkedList<short[]> pendingAudio;
    private NativeAudio.Player player;
    private boolean started;
    private boolean startNotified;
    /**
     * Set once no more chunks are expected, which switches the poll loop to checking for a stall.
     */
    private boolean drainRequested;

    NativePlayerSink(AudioType audioType, NativeAudio nativeAudio, Handler handler) {
        super(audioType, handler);
        this.nativeAudio = nativeAudio;
        this.pendingAudio = new LinkedList<short[]>();
    }

    @Override
    protected final boolean isCodecSupported(AudioType format) {
        return format.encoding == AudioType.Encoding.PCM_16 && format.frequency == 16000;
    }

    @Override
    protected final boolean startPlayingInternal(AudioType format) {
        // A second start while a player exists is refused.
        if (this.player != null) {
            return false;
        }
        this.player = this.nativeAudio.createPlayer(format.frequency);
        if (this.player == null) {
            return false;
        }
        // A player that fails to start is released at once, so a later start can create a fresh
        // one.
        if (!this.player.start()) {
            this.player.release();
            this.player = null;
            return false;
        }

        this.started = true;

        // at regular intervals (200 ms), poll the player to see if more
        // data can be written to the PCM buffer
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A run that finds the sink stopped does not repost, which ends the loop. started
                // is checked again after draining, since playback may have stopped while the drain
                // ran.
                if (player == null || !started) {
                    return;
                }
                boolean didWrite = drainToPlayer();
                if (!started) {
                    return;
                }

                // When nothing was written, a drain has been requested and nothing is queued, the
                // loop checks for a stall and slows to 400 ms; otherwise it keeps polling every
                // 200 ms.
                if (!didWrite && drainRequested && pendingAudio.isEmpty()) {
                    stopIfStalled();
                    if (started) {
                        handler.postDelayed(this, 400);
                    }
                    return;
                }

                handler.postDelayed(this, 200);
            }
        });
        return true;
    }

    @Override
    protected final void stopPlayingInternal() {
        // Guards against repeated stops, so only the first releases the player and reports
        // stopped.
        if (!this.started) {
            return;
        }

        this.player.stop();
        this.player.release();
        this.player = null;
        this.started = false;
        // a later start begins a new session: it reports its own start and plays no old audio
        this.startNotified = false;
        this.drainRequested = false;
        this.pendingAudio.clear();
        
        handleStopped();
    }

    @Override
    protected final void newChunksInternal(List<AudioChunk> chunks) {
        for (AudioChunk chunk : chunks) {
            // Empty arrays are never queued, so a zero-length entry cannot hold up the drain loop.
            if (chunk.audioShorts.length > 0) {
                this.pendingAudio.add(chunk.audioShorts);
            } else {
                Logger.warn(this, "Skipping empty audio chunk");
            }
        }

        // Writes right away rather than waiting for the next poll.
        drainToPlayer();
    }

    @Override
    protected final void noNewChunksInternal() {
        if (!this.started) {
            return;
        }

        stopIfStalled();
    }

    private boolean drainToPlayer() {
        if (!this.started) {
            return false;
        }

        int writeCount = 0;

        // Stops at the first error, refusal or partial write. After an error, the array already
        // removed is not put back.
        while (!this.pendingAudio.isEmpty()) {
            short[] chunk = this.pendingAudio.remove();
            int wrote = this.player.write(chunk);
            if( wrote < 0 ) {
                Logger.error(this, "Error writing audio buffer");
                break;
            } else if( wrote == 0 ) {
                if( chunk.length > 0 ) {
                    this.pendingAudio.addFirst(chunk);
                }
                break;
            } else {
                writeCount += wrote;
                // If the player accepts 600 of 1000 samples, the last 400 go back to the head of
                // the queue and the loop ends.
                if( wrote < chunk.length ) {
                    short[] remain = new short[chunk.length - wrote];
                    System.arraycopy(chunk, wrote, remain, 0, remain.length);
                    this.pendingAudio.addFirst(remain);
                    break;
                }
            }
        }

        if (this.pendingAudio.isEmpty()) {
            // Once the queue is empty, more audio is requested from the superclass with a value of
            // 400.
            handleAudioNeeded(400);
        }

        if( !this.startNotified && writeCount > 0 ) {
            this.startNotified = true;
            handleStarted();
        }

        // Played chunks are collected only after a successful write, because the player creates
        // them inside write.
        if (writeCount > 0) {     
            ArrayList<AudioChunk> playedChunks = new ArrayList<AudioChunk>();
            
            AudioChunk playedChunk = null;
            do {
                playedChunk = this.player.getPlayedAudio();
                if (playedChunk != null) {
                    playedChunks.add(playedChunk);
                }
            } while (playedChunk != null);
            
            
            if (!playedChunks.isEmpty()) {
                handleChunksPlayed(playedChunks);
            }
        }

        return writeCount > 0;
    }

    private void stopIfStalled() {
        // The drain is marked as requested even when the sink cannot stop yet, so the poll loop
        // keeps checking for a stall.
        this.drainRequested = true;

        if (this.player.isStalled() && this.pendingAudio.isEmpty()) {
            stopPlayingInternal();
        }
    }

}
