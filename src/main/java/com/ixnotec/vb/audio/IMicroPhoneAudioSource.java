/*
 * Contract for a microphone source. It is configured through setters, reports events to listeners
 * and a waveform view, is driven by start, stop, pause and resume, and hands out captured bytes, a
 * WAV header and an optional dump file.
 */
package com.ixnotec.vb.audio;

import android.content.Context;

// This is the central interface for microphone based audio recording.
public interface IMicroPhoneAudioSource {

    // interface to receive notifications for speech detection
    interface SpeechDetectionListener {
        void onStartOfSpeech();
        void onEndOfSpeech();
    }

    /**
     * AudioSourceFactory calls this first on a new instance, then setAudioFormat, setEPDEnable and
     * setSilenceDuration.
     */
    void setContext(Context context);

    // Pass audioFormat (frequency, bitsPerSample and Channel Info)
    void setAudioFormat(AudioFormat audioFormat);

    AudioFormat getAudioFormat();

    // Set silence duration between two utterance (in milliseconds)
    void setSilenceDuration(int value);

    void setEPDEnable(boolean value);

    void registerAudioRecorderListener(AudioRecorderListener audioListener);

    void registerWaveformView(WaveformView view);

    void registerSpeechDetectionListener(SpeechDetectionListener listener);

    /**
     * Together with isRecording, this exposes the state that startRecording, stopRecording,
     * pauseRecording and resumeRecording change.
     */
    boolean isPause();

    boolean isRecording();

    void startRecording();

    void stopRecording();

    void pauseRecording();

    void resumeRecording();

    byte[] getWaveHeaders();

    // Read raw audio data.
    // len - wants len bytes at input
    // outPutBuf - wants a buffer of size len bytes
    // return - the actual len of bytes read
    int getAudioBuffer(int len, byte[] outPutBuf);

    int getAudioDataSize();

    // Set absolute path for an audio dump file.
    void setAudioDumpFilePath(String filePath);
    String getAudioDumpFilePath();
    void deleteAudioDumpFile();
}
