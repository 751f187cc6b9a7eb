/*
 * Owns one native audio context and a worker thread. The thread's handler runs the native
 * initialisation and release, and is also handed to every recorder source and player sink the
 * manager creates. Sources and sinks are tracked only through weak references, so the manager does
 * not keep them alive. release uses the surviving ones to stop recording and playback before the
 * native context is released on the worker thread. Stale references are pruned each time a new
 * source or sink is added.
 */
package com.ixnotec.dragon.toolkit.audio2.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioType;
import com.ixnotec.dragon.toolkit.audio2.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio2.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.util2.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The NativeAudioManager class provides methods for creating RecorderSource and PlayerSink objects
 * that perform audio-related tasks directly on the Android hardware.
 */
public class NativeAudioManager {

    private final WorkerThread                      workerThread;
    private final NativeAudio                       nativeAudio;
    /**
     * Weak references let abandoned sources be garbage collected; cleared entries are removed
     * lazily in createRecorderSource.
     */
    private final List<WeakReference<RecorderSource<AudioChunk>>> recorderSources;
    private final ArrayList<WeakReference<PlayerSink>> playerSinks;
    private final Handler                           handler;

    public NativeAudioManager() {
        this.workerThread = new WorkerThread("com.ixnotec.dragon.toolkit.audio.nat.NativeAudioManager");
        
        this.nativeAudio = new NativeAudioImpl();
        
        this.recorderSources = new ArrayList<WeakReference<RecorderSource<AudioChunk>>>();
        this.playerSinks = new ArrayList<WeakReference<PlayerSink>>();
        
        // The thread is started before its handler is fetched and used.
        this.workerThread.start();
        
        this.handler = this.workerThread.getHandler();
        // Posted rather than called directly so native setup runs on the worker thread, whose
        // handler every source and sink also receives.
        this.handler.post(new Runnable() {

            @Override
            public final void run() {
                NativeAudioManager.this.nativeAudio.initialize();
            }

        });
    }

    /**
     * Releases all resources and stops recording and audio playback.
     */
    public void release() {   
    	// Make sure all audio sinks and sources are stopped before releasing native audio
        for(WeakReference<RecorderSource<AudioChunk>> ref: recorderSources) {
            // Sources that were already collected give null and are skipped.
            RecorderSource<AudioChunk> source = ref.get();
            if(source != null) {
                source.stopRecording();
            }
        }

        for(WeakReference<PlayerSink> ref: playerSinks) {
            PlayerSink sink = ref.get();
            if(sink != null) {
                sink.stopPlaying();
            }
        }

        // Queued on the worker handler after the stop calls above, and the worker thread is
        // stopped right after posting.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                NativeAudioManager.this.nativeAudio.release();
            }
        });
        
        this.workerThread.stop();
    }

    /**
     * Creates a new RecorderSource for recording AudioChunk data from the microphone device.
     *
     * @param audioType - the type of data the RecorderSource should produce
     * @return the RecorderSource
     */
    public RecorderSource<AudioChunk> createRecorderSource(AudioType audioType) {

        // The source shares this manager's native context and worker handler.
        NativeRecorderSource audioSource = new NativeRecorderSource(
                audioType, 
                this.nativeAudio,  
                this.handler
        );

        // remove any source objects that have been garbage collected
        for (int i = 0; i<this.recorderSources.size(); i++) {
            // Stepping i back after a removal revisits the slot the next element has shifted into;
            // without it, the second of two adjacent cleared references would stay in the list.
            if (this.recorderSources.get(i).get() == null) {
                this.recorderSources.remove(i);
                i--;
            }
        }

        this.recorderSources.add(new WeakReference<RecorderSource<AudioChunk>>(audioSource));
        return audioSource;
    }

    /**
     * Creates a new PlayerSink for performing audio playback directly on the audio device.
     *
     * @param audioType - the type of data the PlayerSink should accept
     * @return the PlayerSink
     */
    public PlayerSink createPlayerSink(AudioType audioType) {

        NativePlayerSink playerSink = new NativePlayerSink(
                audioType, 
                this.nativeAudio,  
                this.handler
        );

        // remove any sink objects that have been garbage collected
        for (int i = 0; i<this.playerSinks.size(); i++) {
            // Same pruning as for recorder sources, including the step back after each removal.
            if (this.playerSinks.get(i).get() == null) {
                this.playerSinks.remove(i);
                i--;
            }
        }

        this.playerSinks.add(new WeakReference<PlayerSink>(playerSink));
        return playerSink;
    }

}
