package com.ixnotec.dragon.toolkit.audio2;

/**
 * A TtsMarkerListener is notified when a TTS marker becomes available.
 */
public interface TtsMarkerListener {

    /**
     * Notifies the listener that the marker has been set.
     *
     * @param marker - marker information
     */
    public void onTtsMarkerAvailable(TtsMarker marker);
}
