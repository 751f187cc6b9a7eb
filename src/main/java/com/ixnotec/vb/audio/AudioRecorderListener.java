/*
 * Callbacks that report when capture starts, finishes or fails, and each level reading.
 */
package com.ixnotec.vb.audio;

/**
 * An interface to report about capture audio events
 */
public interface AudioRecorderListener {
    void onStarted();
    void onFinished();
    void onError();
    void onUpdateVUMeter(double db);
}
