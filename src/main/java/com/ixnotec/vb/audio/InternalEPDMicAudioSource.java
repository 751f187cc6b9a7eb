/*
 * Captures microphone audio with Android's AudioRecord on a dedicated thread and passes each chunk
 * to consumers through a piped stream, which they drain with getAudioBuffer. startRecording builds
 * the pipe, an InternalRecorder and, if enabled, a fresh end point detector, then starts the
 * recorder thread from the BluetoothRecordingManager callback. stopRecording clears the recording
 * flag, stops the detector and joins the thread. Each chunk goes through handleNewAudio, which
 * uses one single-thread executor for the detector or VU meter, the optional WAV dump and the
 * waveform view, and a second one for writing to the pipe. Start, stop and the pause flag share
 * the mutex object, while the recording flag is set under the outer instance's monitor.
 */
package com.ixnotec.vb.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.ixnotec.vb.VbLog;
import com.ixnotec.vb.epd.EPDAudioSourceImpl;
import com.ixnotec.vb.epd.EndPointDetector;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implementation of audio source that creates a Pipe between recording process 
 * and user objects consuming the audio
 * 
 */
class InternalEPDMicAudioSource implements IMicroPhoneAudioSource {

    private static final String LOGTAG = InternalEPDMicAudioSource.class.getSimpleName();

    private boolean recordOutputWav = false;

    /**
     * Pipe capacity of 131072 bytes: at 16 kHz, 16-bit mono (32000 bytes per second) it holds
     * about 4.1 seconds of unread audio, and at 8 kHz about 8.2 seconds.
     */
    private static final int PIPE_SIZE_IN_BYTES = 32 * 4 * 1024;  // 128KB
    /**
     * Target AudioRecord buffer length, and also the default silence duration: at 8 kHz and 16
     * bits this gives 2 * 8000 * 400 / 1000 = 6400 bytes.
     */
    private static final int BUFFER_LENGTH_IN_MS = 400; 		  // 400ms
    /**
     * Length of each chunk read from AudioRecord: at 8 kHz and 16 bits, 2 * 8000 * 100 / 1000 =
     * 1600 bytes per read.
     */
    private static final int READ_BUFFER_LENGTH_IN_MS = 100; 	  // 100ms
    /**
     * Read by startRecording after the pipe is built; when true, start returns early and resets
     * it. It is accessed only through the synchronized accessors.
     */
    private boolean bForceStop = false;

    private String m_szFilePath = null;
    private WaveformView mWaveformView;

    private InternalRecorder recorderInstance = null;

    private Thread recorderThread = null;
    /**
     * The recorder loop polls this flag to decide when to exit. Writes also go through the
     * synchronized setRecording.
     */
    private volatile boolean bRecording = false;
    private PipedOutputStream pipedOutputStream = null;
    private PipedInputStream pipedInputStream = null;

    private WavIO wavFile = null;
    /**
     * Held for the whole of startRecording and stopRecording so they cannot interleave. It also
     * guards the recorder's pause flag and is the object the paused recorder thread waits on.
     */
    private final Object mutex = new Object();
    private Context context;

    private AudioFormat audioFormat = AudioFormat.Mono8KPCM16;

    private boolean bEndpointDetection = false;
    private EPDAudioSourceImpl epdAudioSource = null;
    private EndPointDetector endPointDetector = null;
    /**
     * Copied into each new EndPointDetector in startRecording, so a change takes effect at the
     * next start.
     */
    private int silenceDurationInMiliseconds = BUFFER_LENGTH_IN_MS; // default 400ms

    /**
     * Running byte total of the chunks handed to handleNewAudio since the last start; it feeds the
     * data size field of the WAV header.
     */
    private int audioDataSize = 0;
    /**
     * Single thread, so the detector, VU meter, WAV dump and waveform view receive chunks in read
     * order.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Single thread that performs every write to the pipe and its final close, so bytes arrive in
     * order and the close follows all queued writes.
     */
    private final ScheduledExecutorService bufferingAudioExecutor = Executors.newSingleThreadScheduledExecutor();

    private SpeechDetectionListener speechDetectionListener = null;
    private AudioRecorderListener audioRecorderListener = null;

    private boolean bBluetoothOn = false;

    /**
     * Set by stopRecording when no recorder thread exists; the next startRecording clears it and
     * returns without recording.
     */
    boolean isAborted = false;

    // ////////////////////////////////////////////////////////////////////////
    /**
     * Construct the Microphone recorder
     */
    public InternalEPDMicAudioSource() {
        setRecording(false);
        m_szFilePath = null;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @return the audioFormat
     */
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    /**
     * @param audioFormat the audioFormat to set
     */
    public void setAudioFormat(AudioFormat audioFormat) {
        // A null format is ignored and the current format is kept; only 8000 or 16000 Hz is
        // accepted.
        if (audioFormat != null) {
            if (audioFormat.getFrequency() == 8000 || audioFormat.getFrequency() == 16000) {
                this.audioFormat = audioFormat;
            } else {
                throw new IllegalArgumentException("The frequency must be 8khz or 16khz");
            }
        }
    }

    /**
     * @param bEnable True to enable EPD, False to disable EPD
     */
    public void setEPDEnable(boolean bEnable) {
        bEndpointDetection = bEnable;
    }

    /**
     * 
     * @param durationInMSec silence duration used by the end point detector
     */
    @Override
    public void setSilenceDuration(int durationInMSec) {
        silenceDurationInMiliseconds = durationInMSec;
    }

    /**
     * @param listener notified on start and end of speech
     */
    @Override
    public void registerSpeechDetectionListener(SpeechDetectionListener listener) {
        speechDetectionListener = listener;
    }

    @Override
    public void registerAudioRecorderListener(AudioRecorderListener listener) {
        audioRecorderListener = listener;
    }

    /**
     * Set the fileName for storing the audio
     */
    public void setAudioDumpFilePath(String szFileName) {
        // A null or empty name leaves the earlier path unchanged; a non-empty one also turns on
        // WAV dumping for later starts.
        if (!TextUtils.isEmpty(szFileName)) {
            m_szFilePath = szFileName;
            recordOutputWav = true;
            if (szFileName.endsWith(".pcm")) {
                // Example: rec.pcm becomes rec.wav.
                m_szFilePath = m_szFilePath.replace(".pcm", ".wav");
                VbLog.w(LOGTAG,  "setOutputFilename - Sanitized .pcm extension to .wav");
            }
        }
    }

    /**
     * Delete the audio file if it exists. It might has already been deleted
     */
    public void deleteAudioDumpFile() {
        if (m_szFilePath == null) {
            return;
        }
        File f = new File(m_szFilePath);
        VbLog.d (LOGTAG, m_szFilePath);
        // File.delete returns false without throwing when the file is absent, so this may run
        // before any dump exists.
        boolean bstatus = f.delete();
        VbLog.d (LOGTAG, "\"" + m_szFilePath+"\"");
        if (bstatus) VbLog.d (LOGTAG, "Deleted \"" + m_szFilePath + "\"");
    }

    /**
     * @return WAV output file for the audio recording, if configured using {@link #setAudioDumpFilePath(String)}, or null 
     */
    public String getAudioDumpFilePath() {
        return m_szFilePath;
    }

    /**
     * Pause the recording
     */
    public void pauseRecording() {
        // The outer monitor protects the read of recorderInstance; setPaused then takes the mutex
        // itself.
        synchronized (this) {
            if (recorderInstance != null) {
                recorderInstance.setPaused(true);
            }
        }
    }

    /**
     * Resume the recording
     */
    public void resumeRecording() {
        synchronized (this) {
            if (recorderInstance != null) {
                recorderInstance.setPaused(false);
            }
        }
    }

    /**
     * Check whether the audio source is paused or not
     * @return true if AudioSource is paused.  
     */
    public boolean isPause() {
        // Reports false before the first start, when no recorder exists yet.
        synchronized (this) {
            if (recorderInstance != null) {
                return recorderInstance.isPaused();
            }
        }
        return false;
    }

    private synchronized void setForceStop(boolean bStop) {
        bForceStop = bStop;
    }

    private synchronized boolean isForceStop() {
        return bForceStop;
    }

    /**
     * Starts the Audio Recorder and set paused to false
     */
    @Override
    public void startRecording() {
        VbLog.d(LOGTAG, "Start - IN");
        if (isAborted) {
            isAborted = false;
            return;
        }
        // Holding the mutex for the whole setup keeps stopRecording from running until the thread,
        // pipe and detector are in place.
        synchronized (mutex) {
            VbLog.d(LOGTAG, "Start mutex notified!");
            if (mWaveformView != null) {
                mWaveformView.setAudioFormat(audioFormat);
                mWaveformView.reset();
            }
            // Reset here and set again by epdListener when the detector reports speech.
            bStartOfSpeech = false;
            setRecording(true);
            recorderInstance = null;
            audioDataSize = 0;

            VbLog.d(LOGTAG, "Start - m_szFilePath=" + m_szFilePath);
            // Removes the previous dump before a new WAV header is written to the same path.
            deleteAudioDumpFile();

            // save audio as .wav file, used for testing
            if (recordOutputWav) {
                VbLog.d(LOGTAG, "Start - setting WAV header");
                wavFile = new WavIO();
                // Only the header is prepared here; handleNewAudio appends sample frames to it
                // chunk by chunk.
                wavFile.setWAVHeadersFromPCM(m_szFilePath, audioFormat.getChannel(), audioFormat.getFrequency(), audioFormat.getBitsPerSample());
            }

            try {
                pipedOutputStream = new PipedOutputStream();
                pipedInputStream = new PipedInputStream(pipedOutputStream, PIPE_SIZE_IN_BYTES);
            } catch (java.io.IOException e) {
                e.printStackTrace(System.err);
                VbLog.e(LOGTAG, "Failed to create audio pipe");
                // Clearing the flag leaves the source in the not-recording state, with no thread
                // started.
                setRecording(false);
                return;
            }
            if (isForceStop()) {
                VbLog.d(LOGTAG, "AudioStart END before init resources");
                setForceStop(false);
                return;
            }
            recorderInstance = new InternalRecorder(audioFormat);
            // A recorder that failed to initialise has cleared the recording flag.
            if (recorderInstance != null && isRecording()) {
                recorderThread = new Thread(recorderInstance);

                // Start EPD
                if (bEndpointDetection == true) {
                    // A new detector and audio source are built on each start. handleNewAudio
                    // feeds epdAudioSource, and the detector's energy values drive the VU meter
                    // instead of the direct calculation.
                    epdAudioSource = new EPDAudioSourceImpl();
                    endPointDetector = new EndPointDetector();
                    endPointDetector.setSilenceDuration(silenceDurationInMiliseconds);
                    endPointDetector.registerAudioSource(epdAudioSource);
                    endPointDetector.registerEPDListener(epdListener);
                    endPointDetector.registerEnergyCalculatorListener(new EndPointDetector.EnergyCalculatorListener() {
                        @Override
                        public void onEnergyAvailable(double energy) {
                            if (audioRecorderListener != null) {
                                audioRecorderListener.onUpdateVUMeter(energy);
                            }
                        }
                    });
                    endPointDetector.startDetector();
                }
                // The recorder thread starts only inside this callback, and the Bluetooth flag it
                // receives decides whether stopRecording must end Bluetooth recording.
                BluetoothRecordingManager.checkAndRecord(context, new BluetoothRecordingManager.OnStartRecording() {
                    @Override
                    public void onStartRecording(boolean bluetoothFlag) {
                        VbLog.d(LOGTAG, "onStartRecording - bluetoothFlag = " + bluetoothFlag);
                        bBluetoothOn = bluetoothFlag;
                        recorderThread.start();
                    }
                });
            } else {
                VbLog.e(LOGTAG, "Failed to create Audio Recorder");
                setRecording(false);
            }
            VbLog.d(LOGTAG, "Start END");
        }
    }

    /**
     * Stop the Audio Recorder
     */
    @Override
    public void stopRecording() {
        synchronized (mutex) {
            VbLog.d(LOGTAG, "Stop START");
            // Clearing the flag makes the recorder loop exit after its current read. The thread
            // then runs cleanup and handleSourceClosed(true), which closes the pipe.
            setRecording(false);
            setForceStop(false);
            if (bEndpointDetection == true && endPointDetector != null) {
                endPointDetector.stopDetector();
            }
            try {
                if (recorderThread != null) {
                    // Waits up to 2000 ms for the thread to finish. mutex.wait releases the mutex,
                    // which the thread takes after each read. An interrupt wakes a paused thread
                    // from mutex.wait, and its handler clears the recording flag.
                    for (long waited = 0; recorderThread.isAlive() && waited < 2000; waited += 50) {
                        mutex.wait(50);
                    }
                    if (recorderThread.isAlive()) {
                        VbLog.d(LOGTAG, "AudioStop interrupting audio");
                        recorderThread.interrupt();
                    }
                } else {
                    // No thread means stop arrived before any recorder started; the next
                    // startRecording sees isAborted and returns immediately.
                    isAborted = true;
                }
            } catch (java.lang.InterruptedException e) {
                // ignore
            }
            if (bBluetoothOn) {
                BluetoothRecordingManager.stopBluetoothRecording(context);
            }
            VbLog.d(LOGTAG, "Stop END");
        }
    }

    /**
     * @return recording status
     */
    public boolean isRecording() {
        synchronized (this) {
            return bRecording;
        }
    }

    /**
     * Set recording status
     */
    private synchronized void setRecording(boolean recording) {
        bRecording = recording;
    }

    /**
     * Gets the recorded audio stream.
     * <p> The stream contains WAVE data, speech chunks (up to 100ms), without a header
     * @param bufferSize is the maximum buffer size.
     * @param buffer is the data buffer where audio chunk is returned.
     * @return the number of bytes read, between 0 and bufferSize on successful read;
     * 0 if the audio source is not initialized or no data is available while still recording;
     * -1 on end of stream (after stopRecording has been called) or on error
     */
    @Override
    public int getAudioBuffer(int bufferSize, byte[] buffer) {
        // Returns 0 before the first start, while no pipe exists yet.
        if (pipedInputStream == null) {
            return 0;
        }
        int nBytes = -1;
        if (bufferSize > 0) {
            try {
                pipedOutputStream.flush();
                // PipedInputStream.read blocks until at least one byte is available. It returns -1
                // once the writer is closed and the buffer is drained; after stop that path calls
                // release and returns -1. An exception leaves nBytes at -1.
                nBytes = pipedInputStream.read(buffer, 0, bufferSize);
                if (nBytes < 0 && isRecording() == false) {
                    // Reach the end of the stream
                    VbLog.v(LOGTAG, "getAudioBuffer - recording stopped, end of stream!");
                    release();
                    nBytes = -1;
                } else if (nBytes < 0) {
                    // Still recording, no data available yet
                    nBytes = 0;
                }
            } catch (java.io.IOException e) {
                e.printStackTrace(System.err);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        return nBytes;
    }

    /**
     * Gets the audio data length used to create the waveform header (44 bytes)
     * 
     * @return int, the data size to be used in the WAV file header (bytes)
     */
    @Override
    public int getAudioDataSize() {
        // Example: 3 seconds at 8 kHz, 16-bit mono adds up to 48000 bytes.
        return audioDataSize;
    }

    /**
     * Returns the format-specific wav header
     */
    @Override
    public byte[] getWaveHeaders() {
        // The header uses the current audioDataSize, so it matches the data only once recording
        // has ended.
        return AudioUtils.createWaveHeader(audioFormat.getFrequency(), audioFormat.getChannel(), audioFormat.getBitsPerSample(), audioDataSize);
    }

    // /////////////////////////////////////////////////////////
    // give the listener to micAudioSource
    // ///////////////////////////////////////////////////////
    EndPointDetector.EPDListener epdListener = new EndPointDetector.EPDListener() {
        @Override
        public void onStartofSpeech(long timeMsec) {
            VbLog.d(LOGTAG, "EndPointDetector: Start of Speech");
            if (speechDetectionListener != null) {
                speechDetectionListener.onStartOfSpeech();
            }
            bStartOfSpeech = true;
        }

        @Override
        public void onEndOfSpeech(long timeMsec) {
            VbLog.d(LOGTAG, "EndPointDetector: End of Speech");
            if (speechDetectionListener != null) {
                speechDetectionListener.onEndOfSpeech();
            }
        }
    };

    @Override
    public void registerWaveformView(WaveformView waveView) {
        mWaveformView = waveView;
    }

    /**
     * Handle complete audio frame from recording
     * @param audio - the buffer containing the audio data
     * @param length - the length of the audio data
     * @param frequency - the frequency the audio should be played at
     * @param numberOfChannels - the number of channels in the audio recording
     * @param bitsPerSample - the audio sampling size of the audio recording
     */
    private void handleNewAudio(final byte[] audio, final int length, final int frequency, final int numberOfChannels, final int bitsPerSample) {
        // Empty or failed reads are dropped without counting or dispatching.
        if (length <= 0 || audio == null || audio.length <= 0) {
            return;
        }

        // Counted on the recorder thread before dispatch, so the total includes chunks still
        // queued on the executors.
        audioDataSize += length;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With EPD on, the chunk goes only to the detector and the VU meter is fed by its
                // energy callback. Otherwise the level comes from calcolaPotenza, and only while
                // recording.
                if (bEndpointDetection == true && epdAudioSource != null) {
                    epdAudioSource.createAudioChunk(audio, length, frequency, numberOfChannels, bitsPerSample);
                } else if (audioRecorderListener != null && isRecording() == true) {
                    audioRecorderListener.onUpdateVUMeter(AudioUtils.calcolaPotenza(audio, length));
                }

                // save audio as .wav file, used for testing
                if (recordOutputWav) {
                    // Frames = bytes * 8 / (channels * bits): 1600 bytes of 16-bit mono gives 800
                    // frames.
                    int framesNb = (length * 8) / (numberOfChannels * bitsPerSample);
                    wavFile.saveData(audio, framesNb);
                }

                if (mWaveformView != null && isRecording()) {
                    // Chunk duration = bytes * 1000 / bytes per second: 1600 * 1000 / (8000 * 1 *
                    // 16 / 8) = 100 ms.
                    int chunkDurationMs = (length * 1000) / (frequency * numberOfChannels * bitsPerSample / 8);
                    mWaveformView.updateAudioData(audio, chunkDurationMs);
                }
            }
        });

        // Write the audio data to the pipe that is used to read in
        // getAudioBuffer(int, byte[]). handleNewAudio is running in the
        // recorder thread so must not call getAudioBuffer in the same
        // thread. We must write to another thread to avoid deadlock since once
        // the pipe buffer is full we block till it has space available. The
        // only way for that to happen is for the getAudioBuffer routine to be
        // called by another thread.
        bufferingAudioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks while the pipe already holds PIPE_SIZE_IN_BYTES unread bytes, which
                    // stalls only this executor and not the recorder.
                    pipedOutputStream.write(audio, 0, length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The audio recording has started
     */
    private void handleStarted() {
        if (audioRecorderListener != null) {
            audioRecorderListener.onStarted();
        }
    }

    private boolean bStartOfSpeech = false;

    /**
     * The audio recording has stopped
     * @param success - false if the recording failed at some point, otherwise true
     */
    private void handleSourceClosed(final boolean success) {
        // success is false when AudioRecord failed to initialise in the constructor, and true when
        // the run loop ends.
        if (audioRecorderListener != null) {
            if (success) {
                audioRecorderListener.onFinished();
            } else {
                audioRecorderListener.onError();
            }
        }
        // Close the pipedOutputStream
        // The pipe of this recording, not of one started before the close runs.
        final PipedOutputStream pipe = pipedOutputStream;
        bufferingAudioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    pipe.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The Audio Source is now ready to use
     */
    private void handleReady() {
    }

    /**
     * Drops the detector references once the reader hits end of stream; the detector was already
     * stopped in stopRecording.
     */
    private void release() {
        epdAudioSource = null;
        endPointDetector = null;
    }

    // /////////////////////////////////////////////////////
    // AudioRecord Thread - gets data from audio source
    // ///////////////////////////////////////////////////
    private class InternalRecorder implements Runnable {

        AudioRecord recordInstance = null;
        private int frequency = 8000;
        private int channelCount = 1;
        /**
         * Volatile and also read and written under the mutex, so the pause loop in run sees
         * changes from setPaused.
         */
        private volatile boolean isPaused;
        private int channelConfiguration = 0;
        private int audioEncoding = android.media.AudioFormat.ENCODING_PCM_16BIT;

        private final int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

        private int bitsPerSample = 16;
        private int readBufferSize;

        public InternalRecorder(AudioFormat format) {
            frequency = format.getFrequency();
            channelCount = format.getChannel();
            channelConfiguration = format.getChannel() == 1 ? android.media.AudioFormat.CHANNEL_IN_MONO : android.media.AudioFormat.CHANNEL_IN_STEREO;
            audioEncoding = format.getBitsPerSample() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT : android.media.AudioFormat.ENCODING_PCM_16BIT;
            bitsPerSample = format.getBitsPerSample();

            setPaused(false);

            // Bytes per sample times sample rate times 0.4 seconds: 16-bit at 16 kHz gives 2 *
            // 16000 * 400 / 1000 = 12800 bytes.
            int audioBufferSize = bitsPerSample >> 3;
            audioBufferSize = audioBufferSize * frequency;
            audioBufferSize = audioBufferSize * BUFFER_LENGTH_IN_MS / 1000;
            // getMinBufferSize returns ERROR_BAD_VALUE or ERROR for unsupported parameters; in
            // that case, or when it is smaller, the computed size is kept.
            int minAudioBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            if (minAudioBufferSize != AudioRecord.ERROR_BAD_VALUE && minAudioBufferSize != AudioRecord.ERROR
                    && minAudioBufferSize > audioBufferSize) {
                audioBufferSize = minAudioBufferSize;
            }

            // 100 ms per read: 16-bit at 8 kHz gives 1600 bytes.
            readBufferSize = bitsPerSample >> 3;
            readBufferSize = readBufferSize * frequency;
            readBufferSize = readBufferSize * READ_BUFFER_LENGTH_IN_MS / 1000; // 100ms

            //Construct the object
            recordInstance = new AudioRecord(audioSource, frequency, channelConfiguration, audioEncoding, audioBufferSize);
            //Check to make sure it has been successfully created and the microphone is exclusively available for us.
            if (recordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
                VbLog.w(LOGTAG, "Failed to init Audio Recorder");
                // cleanup releases the AudioRecord and clears the recording flag, and
                // handleSourceClosed(false) reports onError to the listener.
                cleanup();
                handleSourceClosed(false);
            } else {
                handleReady();
            }
        }

        @Override
        public void run() {
            //Start the recording process
            VbLog.d(LOGTAG, "Recorder.Run - instanceSR=" + recordInstance.getSampleRate());
            // Gives the capture thread audio priority so reads keep pace with the hardware.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            recordInstance.startRecording();
            handleStarted();
            //Continuously read out the microphone audio chunks and post them to the queue
            synchronized (this) {
                while (isRecording()) {
                    // A new array on each read is needed because the chunk is passed to both
                    // executors asynchronously; a reused array would be overwritten while still
                    // queued.
                    byte[] buffer = new byte[readBufferSize];
                    // Blocks until data is ready, then returns the byte count or a negative
                    // AudioRecord error code.
                    int nAmount = recordInstance.read(buffer, 0, readBufferSize);
                    synchronized (mutex) {
                        // While paused, the chunk just read is held and the thread waits in 250 ms
                        // slices. setPaused's notify wakes it early, and a stop or an interrupt
                        // ends recording.
                        while (isPaused() && isRecording()) {
                            try {
                                mutex.wait(250);
                            } catch (InterruptedException e) {
                                VbLog.d (LOGTAG," Thread is interupted");
                                setRecording(false);
                            }
                        }
                    }
                    // Checked again after a possible pause, so a chunk read just before stop is
                    // dropped rather than written to a closing pipe.
                    if (isRecording()) {
                        if (nAmount > 0) {
                            handleNewAudio(buffer, nAmount, frequency, channelCount, bitsPerSample);
                        } else if (nAmount == AudioRecord.ERROR_INVALID_OPERATION) {
                            // the device is released and the pipe closed before the error ends
                            // the thread
                            cleanup();
                            handleSourceClosed(false);
                            throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                        } else if (nAmount == AudioRecord.ERROR_BAD_VALUE) {
                            cleanup();
                            handleSourceClosed(false);
                            throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
                        }
                    } else {
                        break;
                    }
                }
            }
            VbLog.d(LOGTAG, "Recorder.Run - end recording");
            // cleanup must run before handleSourceClosed so the device is released before
            // listeners hear onFinished and the pipe is closed.
            cleanup();
            handleSourceClosed(true);
            VbLog.d(LOGTAG, "Recorder.Run - DONE");
        }

        /**
         * Set pause, notify mutex
         * @param paused true to pause, false to resume
         */
        public void setPaused(boolean paused) {
            synchronized (mutex) {
                isPaused = paused;
                // Wakes the recorder thread waiting on the mutex in run, so resume takes effect
                // without waiting out the 250 ms timeout.
                mutex.notify();
            }
        }

        /**
         * @return true if audio source is paused
         */
        public boolean isPaused() {
            synchronized (mutex) {
                return isPaused;
            }
        }

        /**
         * Cleanup the audio source
         */
        private void cleanup() {
            // stop is called only while actively recording, then release always runs and the
            // recording flag is cleared.
            if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recordInstance.stop();
            }
            recordInstance.release();
            recordInstance = null;
            setRecording(false);
        }
    } //End class InternalRecorder

}
