/*
 * Puts a processing step between a source and a sink. connectAudioSource makes the pipe the sink
 * of its source. Each notification from that source drains it through process into a queue that
 * the pipe's lock guards, and then the pipe's own sink is told and takes from that queue. The
 * audio type comes from the source upstream, and the close is passed downstream only after the
 * last chunks are drained.
 */
package com.ixnotec.dragon.toolkit.audio2.pipes;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioType;
import com.ixnotec.dragon.toolkit.audio2.sources.SingleSinkSource;
import java.util.LinkedList;

/**
 * A sink of one source that is itself a source: each chunk taken passes through process and
 * queues for the next sink.
 */
public abstract class AudioPipe extends SingleSinkSource<AudioChunk> implements SingleSinkSource.Sink<AudioChunk> {

    /**
     * The processed chunks wait here for the sink downstream. chunksAvailable adds to the queue
     * and the sink takes from it, so every access holds the pipe's monitor.
     */
    private final LinkedList<AudioChunk> chunks = new LinkedList<AudioChunk>();
    private SingleSinkSource<AudioChunk> source;
    private boolean closed;

    /** @return the chunk to hand on, or null to hand on none. */
    protected abstract AudioChunk process(AudioChunk chunk);

    public void connectAudioSource(SingleSinkSource<AudioChunk> source) {
        this.source = source;
        source.connectAudioSink(this);
    }

    @Override
    public AudioType getAudioType() {
        return this.source == null ? null : this.source.getAudioType();
    }

    @Override
    public boolean isActive() {
        // The pipe is active only once a source is connected and until that source has closed.
        return this.source != null && !this.closed;
    }

    @Override
    public synchronized int getChunksAvailable() {
        return this.chunks.size();
    }

    @Override
    protected synchronized AudioChunk getAudioChunk() {
        return this.chunks.poll();
    }

    @Override
    public void chunksAvailable(SingleSinkSource<AudioChunk> source) {
        AudioChunk chunk;
        boolean added = false;
        // Every chunk the source holds is taken, so chunks queued before one notification do not
        // wait for the next.
        while ((chunk = source.takeAudioChunk()) != null) {
            AudioChunk out = process(chunk);
            if (out != null) {
                synchronized (this) {
                    this.chunks.add(out);
                }
                added = true;
            }
        }
        // The sink downstream is told once per batch, and not at all when process returned null
        // for every chunk.
        if (added) {
            notifyChunksAvailable();
        }
    }

    @Override
    public void sourceClosed(SingleSinkSource<AudioChunk> source) {
        // Chunks still in the source are drained first, so the sink receives them before it hears
        // of the close.
        chunksAvailable(source);
        this.closed = true;
        notifySourceClosed();
    }
}
