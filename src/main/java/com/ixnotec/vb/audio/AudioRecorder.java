/*
 * Wraps one MicAudioRecorder, created in the constructor, for one capture at a time. startAudio
 * checks the recorder state, stores the caller's listener, then prepares and starts the recorder;
 * endAudio stops it. Recorder events come back through the internal audioRecorderListener, which
 * forwards them to the caller and releases the recorder on finish or error. On finish it first
 * stores the captured bytes in rawAudio. rawAudio can also be set from a byte array or a file, and
 * read back raw or as Base64 bytes.
 */
package com.ixnotec.vb.audio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioRecorder {

    /**
     * The callback is passed straight to the MicAudioRecorder by registerLiveAudioUpdaterListener.
     */
    public interface LiveAudioUpdaterListener{
        public void onUpdateAudioData(byte[] rawData, int bytesRead);
    }

    /**
     * Holds the last captured or loaded audio; it is null until a recording finishes or setAudio
     * is called.
     */
    private byte[] rawAudio = null;
    private AudioRecorderListener mListener = null;
    MicAudioRecorder recorder = null;
    private AudioFormat audioFormat = AudioFormat.Mono8KPCM16;
    private Context context;

    private final int DEFAULT_SILENCE_DURATION = 1000;
    private int silenceDurationInMs = DEFAULT_SILENCE_DURATION;

    public enum AudioError {
        AudioStartFailed, AudioAlreadyRunning, AudioNotRunning
    }

    /**
     * Non-static inner class, so an instance needs an enclosing AudioRecorder; without an explicit
     * error its type stays AudioStartFailed.
     */
    public class AudioException extends Exception {

        private static final long serialVersionUID = 8835863294338045682L;
        private AudioError error = AudioError.AudioStartFailed;

        public AudioError getType() {
            return error;
        }

        void setType(AudioError error) {
            this.error = error;
        }

        AudioException(String message) {
            super(message);
        }

        AudioException(Exception e) {
            super(e);
        }

        AudioException(String message, AudioError error) {
            super(message);
            setType(error);
        }
    }


    /**
     * The recorder's only listener: it forwards each event to mListener, which may be null and is
     * then skipped.
     */
    final AudioRecorderListener audioRecorderListener = new AudioRecorderListener() {
        @Override
        public void onStarted() {
            if (mListener!=null) {
                mListener.onStarted();
            }
        }

        @Override
        public void onFinished() {
            // The audio is stored before the caller's onFinished runs, so getAudio called inside
            // that callback already returns the new recording.
            setAudio(recorder.getAudio());
            if (mListener!=null) {
                mListener.onFinished();
            }
            // Release comes after the caller's callback returns, both here and on error.
            recorder.release();
        }

        @Override
        public void onError() {
            if (mListener!=null) {
                mListener.onError();
            }
            recorder.release();
        }

        @Override
        public void onUpdateVUMeter(double db) {
            if (mListener!=null) {
                mListener.onUpdateVUMeter(db);
            }
        }
    };

    public void registerLiveAudioUpdaterListener(LiveAudioUpdaterListener listener) {
        this.recorder.registerLiveAudioUpdaterListener(listener);
    }

    /**
     * Non-positive values fall back to 1000 ms, so 0 and -5 both give 1000; the result is also
     * pushed to the recorder.
     */
    public void setSilenceDurationInMs(int ms) {
        if (ms > 0) {
            silenceDurationInMs = ms;
        } else {
            silenceDurationInMs = DEFAULT_SILENCE_DURATION;
        }
        recorder.setSilenceDurationInMs(silenceDurationInMs);
    }


    public AudioRecorder(Context context) {
        this(context, AudioFormat.Mono8KPCM16);
    }

    public AudioRecorder(Context context, AudioFormat audioFormat) {
        this.context = context;
        this.audioFormat = audioFormat;
        // Field initializers run before this body, so the recorder gets the default 1000 ms
        // silence duration.
        this.recorder = new MicAudioRecorder(context, audioFormat, silenceDurationInMs);
    }

    public byte[] getAudio() {
        return rawAudio;
    }

    /**
     * Returns the bytes of the Base64 text, not the audio itself, and null when no audio is held.
     */
    public byte[] getAudioBase64() {
        if (rawAudio != null)
            return Base64.encodeToString(rawAudio, Base64.DEFAULT).getBytes();
        else
            return null;
    }

    public void setAudio(byte[] rawAudio) {
        this.rawAudio = rawAudio;
    }

    public void setAudio(File file) {
        if (file == null) {
            this.rawAudio = null;
            return;
        }

        byte[] bFile = new byte[(int) file.length()];

        try {
            //convert file into array of bytes
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                fileInputStream.read(bFile);
            }
            this.rawAudio = bFile;
        } catch (FileNotFoundException e) {
            // A missing file becomes IllegalArgumentException and other I/O errors become
            // IllegalAccessError; rawAudio keeps its previous value in both cases.
            throw new IllegalArgumentException("File not found: " + file.getPath());
        } catch (IOException e) {
            throw new IllegalAccessError("Failure to access file: " + file.getPath());
        }
    }

    public void setWaveformView(WaveformView waveformView) {
        this.recorder.setWaveformView(waveformView);
    }

    /**
     * Throws AudioAlreadyRunning while a recording is active. The listener is stored before start
     * so onStarted can reach it. After the locked setup, an ERROR state is reported as
     * AudioStartFailed.
     */
    public void startAudio(boolean epdEnabled, AudioRecorderListener mListener)  throws AudioException {
        if (recorder.getState() == MicAudioRecorder.State.RECORDING) {
            throw new AudioException("Audio Recorder is running", AudioError.AudioAlreadyRunning);
        }

        this.mListener = mListener;

        synchronized (this) {
            recorder.setEpdEnabled(epdEnabled);
            recorder.registerAudioRecorderListener(audioRecorderListener);
            recorder.prepare();
            recorder.start();
        }

        if (recorder.getState() == MicAudioRecorder.State.ERROR ) {
            throw new AudioException("Audio Recorder fail to start", AudioError.AudioStartFailed);
        }

    }

    /**
     * Returns quietly when there is no recorder; otherwise only a recorder in the RECORDING state
     * may be stopped.
     */
    public void endAudio() throws AudioException {
       if (recorder == null) return;

        if (recorder.getState() != MicAudioRecorder.State.RECORDING) {
            throw new AudioException("Audio Recorder is not running", AudioError.AudioNotRunning);
        }
        recorder.stop();
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    /**
     * Returns the text before the last '/', so 'a/b/c.wav' gives 'a/b'; null or empty input, or a
     * path whose only slash is at index 0 such as '/x', comes back unchanged.
     */
    private String getFolderPath(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        int index = value.lastIndexOf("/");
        if (index > 0) {
            return value.substring(0, index);
        } else {
            return value;
        }
    }
}
