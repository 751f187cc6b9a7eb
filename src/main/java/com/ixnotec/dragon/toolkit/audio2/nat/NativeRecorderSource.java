/*
 * Records 16 kHz 16-bit PCM audio through a NativeAudio recorder and delivers it from a poll loop
 * on the starting thread's looper. Each poll reads until the recorder has nothing ready, reporting
 * start on the first chunk and passing every chunk on. Stopping drains what remains, releases the
 * recorder and reports the source closed.
 */
package com.ixnotec.dragon.toolkit.audio2.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioType;
import com.ixnotec.dragon.toolkit.audio2.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.util2.Logger;

final class NativeRecorderSource extends RecorderSource<AudioChunk> {

    private final NativeAudio nativeAudio;
    private boolean started;
    private boolean startNotified;
    private NativeAudio.Recorder recorder;

    NativeRecorderSource(AudioType audioType, NativeAudio nativeAudio, Handler handler) {
        super(audioType, handler);
        this.nativeAudio = nativeAudio;
    }

    @Override
    protected final boolean isCodecSupported(AudioType format) {
        return format.encoding == AudioType.Encoding.PCM_16 && format.frequency == 16000;
    }

    @Override
    protected final boolean startRecordingInternal(AudioType format) {
        // Only one recorder may be active; a second start fails without touching the current one.
        if (this.recorder != null) {
            Logger.error(this, "Recorder already active");
            return false;
        }
        this.recorder = this.nativeAudio.createRecorder(format.frequency);
        if (this.recorder == null) {
            return false;
        }
        // each recording reports its own start
        this.startNotified = false;

        // Captured so that a poll loop from an earlier start exits once a newer recorder replaces
        // this one or a stop clears the field.
        final NativeAudio.Recorder newRecorder = this.recorder;

        final int bufferSizeMs = this.recorder.getBufferSizeMs();
        final Handler handler = new Handler();

        this.recorder.start();
        // The first poll waits half the buffer duration, and later polls keep that interval, so a
        // 100 ms buffer is polled every 50 ms. Handler posts run only after this method returns on
        // the same thread, so started is already true when the first poll checks it.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                AudioChunk audioChunk;
                do {
                    // stop polling once this recorder has been replaced or released
                    if (NativeRecorderSource.this.recorder != newRecorder) {
                        return;
                    }
                    audioChunk = NativeRecorderSource.this.recorder.read();
                    if (audioChunk != null) {
                        if (!NativeRecorderSource.this.startNotified) {
                            NativeRecorderSource.this.startNotified = true;
                            handleStarted();
                        }
                        handleNewAudio(audioChunk);
                    }
                } while (audioChunk != null);

                // Reposting ends once stopRecordingInternal clears started.
                if (NativeRecorderSource.this.started) {
                    // poll again after half the buffer duration
                    handler.postDelayed(this, bufferSizeMs / 2);
                }
            }
        }
        , bufferSizeMs / 2);

        this.started = true;
        return true;
    }

    @Override
    protected final void stopRecordingInternal() {
        // A stop with no started recorder does nothing.
        if (!this.started) {
            return;
        }

        // drain all remaining audio
        AudioChunk chunk;
        do {
            chunk = this.recorder.read();
            if (chunk != null) {
                handleNewAudio(chunk);
            }
        } while (chunk != null);
        this.recorder.stop();
        this.recorder.release();
        // Clearing the field makes a pending poll return at its recorder check instead of reading
        // from the released recorder.
        this.recorder = null;

        this.started = false;
        
        handleSourceClosed();
    }

}
