package com.ixnotec.dragon.toolkit.audio2.sources;

import com.ixnotec.dragon.toolkit.audio2.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioType;

/**
 * A source of audio chunks that hands them on to one sink: it tells the sink when chunks are
 * available, and the sink takes them.
 */
public abstract class SingleSinkSource<T extends AbstractAudioChunk> {

    /**
     * The receiving end of a source.
     */
    public interface Sink<T extends AbstractAudioChunk> {
        void chunksAvailable(SingleSinkSource<T> source);

        void sourceClosed(SingleSinkSource<T> source);
    }

    private Sink<T> sink;

    public abstract AudioType getAudioType();

    public abstract boolean isActive();

    public abstract int getChunksAvailable();

    /** @return the oldest chunk not yet taken, or null. */
    protected abstract T getAudioChunk();

    /**
     * Connects the sink that receives this source's chunks, in place of any earlier one.
     */
    public void connectAudioSink(Sink<T> sink) {
        this.sink = sink;
    }

    /** @return the oldest chunk not yet taken, or null; called by the sink. */
    public final T takeAudioChunk() {
        return getAudioChunk();
    }

    protected void notifyChunksAvailable() {
        if (this.sink != null) {
            this.sink.chunksAvailable(this);
        }
    }

    protected void notifySourceClosed() {
        if (this.sink != null) {
            this.sink.sourceClosed(this);
        }
    }
}
