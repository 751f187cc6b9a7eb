package com.ixnotec.dragon.toolkit.audio2.sinks;

import android.os.Handler;
import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioType;
import com.ixnotec.dragon.toolkit.audio2.sources.SingleSinkSource;
import java.util.ArrayList;
import java.util.List;

/**
 * A sink that plays the chunks of its source. The work runs on the handler's thread: chunks are
 * taken from the source when it has some and when the player needs audio.
 */
public abstract class PlayerSink implements SingleSinkSource.Sink<AudioChunk> {

    public interface Listener {
        void onStarted(PlayerSink sink);

        void onChunksPlayed(PlayerSink sink, List<AudioChunk> chunks);

        void onStopped(PlayerSink sink);
    }

    private final AudioType audioType;
    private final Handler handler;
    private SingleSinkSource<AudioChunk> source;
    private Listener listener;

    protected PlayerSink(AudioType audioType, Handler handler) {
        this.audioType = audioType;
        this.handler = handler;
    }

    protected abstract boolean isCodecSupported(AudioType format);

    protected abstract boolean startPlayingInternal(AudioType format);

    protected abstract void stopPlayingInternal();

    protected abstract void newChunksInternal(List<AudioChunk> chunks);

    protected abstract void noNewChunksInternal();

    /**
     * Plays the chunks of the source until it closes; the listener may be null.
     *
     * @return false when the source's audio type is not this sink's or the codec is not supported.
     */
    public boolean startPlaying(final SingleSinkSource<AudioChunk> source, final Listener listener) {
        if (!isCodecSupported(this.audioType) || source.getAudioType() != this.audioType) {
            return false;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                PlayerSink.this.source = source;
                PlayerSink.this.listener = listener;
                if (startPlayingInternal(audioType)) {
                    source.connectAudioSink(PlayerSink.this);
                    handleAudioNeeded(0);
                }
            }
        });
        return true;
    }

    public void stopPlaying() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                stopPlayingInternal();
            }
        });
    }

    @Override
    public void chunksAvailable(SingleSinkSource<AudioChunk> source) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                handleAudioNeeded(0);
            }
        });
    }

    @Override
    public void sourceClosed(SingleSinkSource<AudioChunk> source) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                handleAudioNeeded(0);
                noNewChunksInternal();
            }
        });
    }

    /**
     * Takes the chunks the source has ready and hands them to the player.
     *
     * @param durationMs how much audio the player can take; the source's chunks are all taken.
     */
    protected void handleAudioNeeded(int durationMs) {
        if (this.source == null) {
            return;
        }
        List<AudioChunk> chunks = new ArrayList<AudioChunk>();
        AudioChunk chunk;
        while ((chunk = this.source.takeAudioChunk()) != null) {
            chunks.add(chunk);
        }
        if (!chunks.isEmpty()) {
            newChunksInternal(chunks);
        }
    }

    protected void handleStarted() {
        if (this.listener != null) {
            this.listener.onStarted(this);
        }
    }

    protected void handleChunksPlayed(List<AudioChunk> chunks) {
        if (this.listener != null) {
            this.listener.onChunksPlayed(this, chunks);
        }
    }

    protected void handleStopped() {
        if (this.source != null) {
            this.source.connectAudioSink(null);
            this.source = null;
        }
        if (this.listener != null) {
            this.listener.onStopped(this);
        }
    }
}
