package com.ixnotec.dragon.toolkit.audio2.pipes;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio2.SpeechStatus;

/**
 * Passes chunks on unchanged and tells its listener where speech starts and ends, from the speech
 * status that the speech detection before it gave the chunks. Each is told once per recording.
 */
public class EndPointerPipe extends AudioPipe {

    private final SpeechDetectionListener listener;
    private boolean started;
    private boolean ended;

    public EndPointerPipe(SpeechDetectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioChunk process(AudioChunk chunk) {
        if (!this.started && chunk.audioSpeechStatus == SpeechStatus.SPEECH) {
            this.started = true;
            this.listener.onStartOfSpeech();
        } else if (this.started && !this.ended && chunk.audioSpeechStatus == SpeechStatus.NO_SPEECH) {
            this.ended = true;
            this.listener.onEndOfSpeech();
        }
        return chunk;
    }
}
