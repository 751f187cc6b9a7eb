/*
 * Records microphone audio into memory and wraps it as a WAVE byte array, driven by a small state
 * machine. Callers construct it, call prepare() to create the output stream, and then call
 * start(), which starts the source and spawns a reader thread. stop() stops the source; the caller
 * can call it directly, or the source's end-of-speech callback calls it. The reader thread copies
 * chunks into the stream and hands each chunk to the live-audio listener through a single-thread
 * executor. Once the source reports end of data, the reader thread builds the final buffer and
 * notifies the registered listener.
 */
package com.ixnotec.vb.audio;

import android.content.Context;
import android.util.Base64;

import com.ixnotec.vb.VbLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

class MicAudioRecorder {
    private static final String TAG = MicAudioRecorder.class.getSimpleName();

    /**
     * A single thread delivers live-audio chunks in the order they were read, and listener work
     * stays off the reader thread.
     */
    private final ScheduledExecutorService bufferingAudioExecutor = Executors.newSingleThreadScheduledExecutor();
    private AudioRecorder.LiveAudioUpdaterListener liveAudioUpdateListener;
    private Context context;
    /**
     * Kept so that reset() can rebuild the source with the same end-of-speech timeout; the
     * constructor and setSilenceDurationInMs overwrite it.
     */
    private int silenceDurationInMs = 1000;
    /**
     * reset() builds its new source with this format, not with the format passed to the
     * constructor.
     */
    private final AudioFormat audioFormat = AudioFormat.Mono8KPCM16;
    private IMicroPhoneAudioSource audioSource = null;
    /**
     * Holds the header followed by the samples; it is null until a recording finishes with data,
     * and null again after release().
     */
    private ByteBuffer audioBuffer;
    private ByteArrayOutputStream outputStream = null;
    /**
     * Still false when the constructor builds the source, so a later setEpdEnabled only takes
     * effect at the next start() or reset().
     */
    private boolean bEpdEnabled = false;
    private State state;
    private AudioRecorderListener listener = null;
    private WaveformView waveformView;

    /**
     * An end-of-speech event from the source ends the recording through the same stop() path as a
     * manual stop.
     */
    private final IMicroPhoneAudioSource.SpeechDetectionListener speechDetectionListener = new IMicroPhoneAudioSource.SpeechDetectionListener() {
        @Override
        public void onEndOfSpeech() {
            VbLog.d(TAG, "onEndOfSpeech");
            stop();
        }

        @Override
        public void onStartOfSpeech() {

        }
    };
    /**
     * Relays source callbacks to the registered listener; the listener's onFinished comes from
     * handleAudioFinished instead, once the WAVE buffer exists.
     */
    private final AudioRecorderListener audioRecorderListener = new AudioRecorderListener() {
        @Override
        public void onStarted() {
            if (listener != null) {
                listener.onStarted();
            }
        }

        @Override
        public void onError() {
            // The state is set before notifying, so a listener that calls getState() already sees
            // ERROR.
            state = State.ERROR;
            if (listener != null) {
                listener.onError();
            }
        }

        @Override
        public void onUpdateVUMeter(double volume) {
            if (listener != null) {
                listener.onUpdateVUMeter(volume);
            }
        }

        @Override
        public void onFinished() {

        }
    };

    MicAudioRecorder(Context context, AudioFormat format, int eosTimeout) {
        VbLog.d(TAG, "MicAudioRecorder constructor");
        try {
            this.context = context;
            this.silenceDurationInMs = eosTimeout;
            // If building or registering the source throws, the state is ERROR, and a later
            // prepare() or start() only reports an error again.
            audioSource = AudioSourceFactory.getAudioSourceInstance(context, format, EPDSolution.epdOption, bEpdEnabled, eosTimeout);
            audioSource.registerSpeechDetectionListener(speechDetectionListener);
            audioSource.registerAudioRecorderListener(audioRecorderListener);
            state = State.INITIALIZING;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                VbLog.e(MicAudioRecorder.class.getName(), e.getMessage());
            } else {
                VbLog.e(MicAudioRecorder.class.getName(), "Unknown error occurred while initializing recording");
            }
            state = State.ERROR;
        }
    }

    public void setEpdEnabled(boolean bEpdEnabled) {
        this.bEpdEnabled = bEpdEnabled;
    }

    public void registerAudioRecorderListener(AudioRecorderListener listener) {
        this.listener = listener;
    }

    public void registerLiveAudioUpdaterListener(AudioRecorder.LiveAudioUpdaterListener liveAudioUpdateListener) {
        this.liveAudioUpdateListener = liveAudioUpdateListener;
    }

    /**
     * @return The captured audio in base64 format
     */
    public byte[] getAudioBase64() {
        VbLog.d("audioBase64", "buffer.length=" + audioBuffer.capacity());
        // Encodes the whole backing array, header included; audioBuffer is null before a recording
        // finishes and after release(), so call this only between those points.
        return Base64.encode(audioBuffer.array(), Base64.DEFAULT);
    }

    public byte[] getAudio() {
        VbLog.d("audio", "buffer.length=" + audioBuffer.capacity());
        // Returns the backing array itself, header plus samples, under the same timing rule as
        // getAudioBase64.
        return audioBuffer.array();
    }

    public State getState() {
        return state;
    }

    /**
     * Stored for reset() and also pushed to the current source.
     */
    void setSilenceDurationInMs(int eosTimeout) {
        this.silenceDurationInMs = eosTimeout;
        if (audioSource != null) {
            audioSource.setSilenceDuration(eosTimeout);
        }
    }

    /**
     * Creates the in-memory stream the captured audio is written to and moves to the READY state.
     */
    public void prepare() {
        VbLog.d(TAG, "prepare: state =" + state.name());
        try {
            // STOPPED is accepted so the recorder can take another recording; each call creates a
            // fresh stream, so earlier samples are not appended to.
            if (state == State.INITIALIZING || state == State.STOPPED) {
                outputStream = new ByteArrayOutputStream();
                state = State.READY;
            } else {
                VbLog.e(MicAudioRecorder.class.getName(), "prepare() method called on illegal state");
                // Any other state, for example a second prepare() while READY, drops the buffers
                // and leaves ERROR.
                release();
                state = State.ERROR;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                VbLog.e(MicAudioRecorder.class.getName(), e.getMessage());
            } else {
                VbLog.e(MicAudioRecorder.class.getName(), "Unknown error occured in prepare()");
            }
            state = State.ERROR;
        }
    }

    /**
     * Releases the resources associated with this class, stopping a running recording first.
     */
    public void release() {
        VbLog.d(TAG, "release: state =" + state.name());
        // Stops the source first, so a running recording does not keep feeding a stream that is
        // about to be dropped.
        if (state == State.RECORDING) {
            stop();
        }
        outputStream = null;
        if (audioBuffer != null) {
            audioBuffer.clear();
            audioBuffer = null;
        }
    }

    /**
     * Resets the recorder to the INITIALIZING state, as if it was just created.
     * In case the class was in RECORDING state, the recording is stopped.
     * In case of exceptions the state is set to ERROR.
     */
    public void reset() {
        VbLog.d(TAG, "reset: state =" + state.name());
        try {
            // From ERROR nothing happens and the state stays ERROR.
            if (state != State.ERROR) {
                release();
                audioSource = AudioSourceFactory.getAudioSourceInstance(context, audioFormat, EPDSolution.epdOption, bEpdEnabled, silenceDurationInMs);
                audioSource.registerSpeechDetectionListener(speechDetectionListener);
                audioSource.registerAudioRecorderListener(audioRecorderListener);
                state = State.INITIALIZING;
            }
        } catch (Exception e) {
            VbLog.e(MicAudioRecorder.class.getName(), e.getMessage());
            state = State.ERROR;
        }
    }

    public void start() {
        VbLog.d(TAG, "start: state = " + state.name());
        if (state == State.READY) {
            audioSource.setEPDEnable(bEpdEnabled);
            audioSource.startRecording();
            audioSource.registerWaveformView(waveformView);
            // The reader thread polls the source until it returns -1, then finishes with
            // handleAudioFinished.
            new Thread(new WriteAudioData()).start();
            state = State.RECORDING;
            VbLog.e(MicAudioRecorder.class.getName(), "state=" + state);
        } else {
            VbLog.e(MicAudioRecorder.class.getName(), "start() called on illegal state");
            state = State.ERROR;
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Stops the recording, and sets the state to STOPPED.
     */
    public void stop() {
        VbLog.d(TAG, "stop: state = " + state.name());
        // Only a RECORDING recorder stops its source, but the state always ends as STOPPED, which
        // lets prepare() run again.
        if (state == State.RECORDING) {
            VbLog.d(MicAudioRecorder.class.getName(), "about to stop...");
            audioSource.stopRecording();
            state = State.STOPPED;
        } else {
            VbLog.e(MicAudioRecorder.class.getName(), "stop() called on illegal state: " + state);
        }
        state = State.STOPPED;
    }

    private void handleAudioFinished() {
        // A missing or empty stream is reported as an error instead of a finished recording.
        if (outputStream != null && outputStream.size() > 0) {
            // 44 bytes reserved for the WAVE header
            audioBuffer = ByteBuffer.allocate(outputStream.size() + 44);
            // With a 44-byte header and 16000 recorded bytes, capacity is 16044 and the samples
            // land at offsets 44 through 16043.
            audioBuffer.put(audioSource.getWaveHeaders());

            try {
                outputStream.flush();
                audioBuffer.put(outputStream.toByteArray());
                // STOPPED is set before onFinished, so a listener can call getAudio() from the
                // callback.
                state = State.STOPPED;
                outputStream.close();
                if (listener != null) {
                    listener.onFinished();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            VbLog.e(MicAudioRecorder.class.getName(), "No audio data " + state);
            state = State.ERROR;
            if (listener != null) {
                listener.onError();
            }
        }
    }

    private void onUpdateAudioData(byte[] audio, int length) {
        if (liveAudioUpdateListener != null) {
            // The task keeps a reference to the chunk array rather than a copy, which is why the
            // reader allocates a new array on every read.
            bufferingAudioExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    liveAudioUpdateListener.onUpdateAudioData(audio, length);
                }
            });
        }

    }

    public void setWaveformView(WaveformView waveformView) {
        this.waveformView = waveformView;
    }

    enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}

    private class WriteAudioData implements Runnable {
        @Override
        public void run() {
            // Each read asks the source for at most 8192 bytes.
            int buffer_size = 1024 * 8;
            int bytesRead = 0;
            // The stream this recording writes to, which a release() during the drain can't null.
            ByteArrayOutputStream stream = outputStream;
            // -1 is the only way out: 0 means no data yet and sleeps 300 ms, while a positive
            // count is appended to the stream and forwarded to the live listener.
            while (bytesRead != -1) {
                // A new array per read, because the previous one may still be queued in the
                // executor when the next read would overwrite it.
                byte[] data = new byte[buffer_size];
                bytesRead = audioSource.getAudioBuffer(buffer_size, data);

                if (bytesRead > 0) {
                    stream.write(data, 0, bytesRead);
                }
                if (bytesRead > 0) {
                    onUpdateAudioData(data, bytesRead);
                } else if (bytesRead == 0) {
                    try {
                        Thread.sleep(300);

                    } catch (InterruptedException e) {
                    }
                }
            }//end of while loop
            // Runs on the reader thread, so onFinished and onError from here reach the listener on
            // that thread.
            handleAudioFinished();
        }
    }
}
