/*
 * Turns each recording callback into one emit call, pairing a fixed event name from the static
 * fields with a payload: a constant string for start and finish, the percentage for the VU meter,
 * and the Error object for errors.
 */
package com.ixnotec.vb.voiceid.recorder;

public class AudioRecordManager implements AudioManager {

    public static String onStarted = "OnStarted";
    public static String onFinished = "OnFinished";
    public static String onUpdateVuMeter = "onUpdateVUMeter";
    public static String onError = "onError";

    public AudioRecordManager() {
    }
    
    @Override
    public void emit(String eventName, Object params) {
    }
        
    @Override
    public void sendEventOnStarted() {
        emit(onStarted, "OnStarted");
    }

    @Override
    public void sendEventOnFinished() {
        emit(onFinished, "onFinished");
    }

    @Override
    public void sendEventOnUpdateVUMeter(Double percent) {
        emit(onUpdateVuMeter, percent);
    }

    @Override
    public void sendEventOnError(Error error) {
        emit(onError, error);
    }
}
