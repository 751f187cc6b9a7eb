/*
 * Buffers the chunks from a subclass's recorder for one sink. startRecording and stopRecording
 * post to the handler, so the codec check, the subclass's start and stop, and the error callback
 * all run on that thread. The subclass reports back through handleStarted, handleNewAudio and
 * handleSourceClosed. These queue chunks under the object's lock, notify the sink, and finally
 * mark the source inactive and tell the sink of the close. The active flag is volatile, so
 * isActive called from another thread sees the value the handler thread set.
 */
package com.ixnotec.dragon.toolkit.audio2.sources;

import android.os.Handler;
import com.ixnotec.dragon.toolkit.audio2.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioType;
import java.util.LinkedList;

/**
 * A source that records audio. Starting and stopping run on the handler's thread, where the
 * recorder of the subclass also delivers its chunks; they queue until the sink takes them.
 */
public abstract class RecorderSource<T extends AbstractAudioChunk> extends SingleSinkSource<T> {

    public interface Listener<T extends AbstractAudioChunk> {
        void onStarted(RecorderSource<T> source);

        void onStopped(RecorderSource<T> source);

        void onError(RecorderSource<T> source);
    }

    private final AudioType audioType;
    private final Handler handler;
    private final LinkedList<T> chunks = new LinkedList<T>();
    private Listener<T> listener;
    private volatile boolean active;

    protected RecorderSource(AudioType audioType, Handler handler) {
        this.audioType = audioType;
        this.handler = handler;
    }

    protected abstract boolean isCodecSupported(AudioType format);

    protected abstract boolean startRecordingInternal(AudioType format);

    protected abstract void stopRecordingInternal();

    /**
     * Starts recording; the listener, which may be null, hears of the start, the stop or an error.
     */
    public void startRecording(final Listener<T> listener) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is stored before the subclass starts, so the handleStarted and
                // handleSourceClosed calls that follow find it.
                RecorderSource.this.listener = listener;
                // The codec is checked first, so startRecordingInternal never runs for an
                // unsupported type. If either step fails, the source stays inactive and onError is
                // sent. On success, onStarted waits until the subclass calls handleStarted.
                active = isCodecSupported(audioType) && startRecordingInternal(audioType);
                if (!active && listener != null) {
                    listener.onError(RecorderSource.this);
                }
            }
        });
    }

    public void stopRecording() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // This only asks the subclass to stop; the source stays active until the subclass
                // calls handleSourceClosed.
                stopRecordingInternal();
            }
        });
    }

    @Override
    public AudioType getAudioType() {
        return this.audioType;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public synchronized int getChunksAvailable() {
        return this.chunks.size();
    }

    @Override
    protected synchronized T getAudioChunk() {
        // poll returns null on an empty queue, which tells the sink there is nothing left to take.
        return this.chunks.poll();
    }

    protected void handleStarted() {
        if (this.listener != null) {
            this.listener.onStarted(this);
        }
    }

    protected void handleNewAudio(T chunk) {
        // Only the add holds the lock, and the sink is notified after the lock is released, so its
        // callback runs without this source's monitor.
        synchronized (this) {
            this.chunks.add(chunk);
        }
        notifyChunksAvailable();
    }

    protected void handleSourceClosed() {
        // The flag is cleared before the listener and the sink are told, so both already see the
        // source as inactive.
        this.active = false;
        if (this.listener != null) {
            this.listener.onStopped(this);
        }
        notifySourceClosed();
    }
}
