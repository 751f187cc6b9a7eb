/*
 * Captures microphone audio with Android AudioRecord and sends each read to several consumers: a
 * bounded in-memory pipe that callers drain through getAudioBuffer, an optional WAV dump file, a
 * VU meter and a waveform view. startRecording moves to the main looper, starts a worker thread,
 * waits for a Bluetooth routing check, and then builds and starts an InternalRecorder on that
 * worker, which polls the recorder every 20 ms. With endpoint detection enabled, each 400 ms of
 * audio also becomes an AudioChunk queued for a pipe chain whose end pointer reports start and end
 * of speech. stopRecording posts a final drain to the same worker, after which the pipe is closed,
 * the source is marked closed and the worker is stopped.
 */
package com.ixnotec.vb.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio2.AudioType;
import com.ixnotec.dragon.toolkit.audio2.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio2.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio2.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio2.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio2.sources.SingleSinkSource;
import com.ixnotec.dragon.toolkit.util2.WorkerThread;
import com.ixnotec.vb.VbLog;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Serves two kinds of reader: as a SingleSinkSource it lets the pipe chain from createPipes pull
 * AudioChunks from buffer, and through IMicroPhoneAudioSource it hands out raw bytes from the
 * pipe.
 */
class MntMicAudioSource extends SingleSinkSource<AudioChunk> implements IMicroPhoneAudioSource {

    private static final String LOGTAG = MntMicAudioSource.class.getSimpleName();
    private static final int SOURCE_TYPE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    /**
     * Capture uses 16-bit mono PCM, so SAMPLE_SIZE_IN_BYTES of 2 is one sample; these values go to
     * both getMinBufferSize and the AudioRecord constructor.
     */
    private static final int AUDIO_FORMAT = android.media.AudioFormat.ENCODING_PCM_16BIT;
    private static final int SAMPLE_SIZE_IN_BYTES = 2;
    private static final int CHANNEL_CONFIG = android.media.AudioFormat.CHANNEL_IN_MONO;
    /**
     * Sizes one AudioRecord read: at 16 kHz, 32000 bytes per second * 100 / 1000 gives 3200 bytes
     * per read.
     */
    private static final int BUFFER_LENGTH_IN_MS = 100;
    /**
     * Capacity of the byte pipe between capture and getAudioBuffer: 131072 bytes hold about 4.1 s
     * of 16 kHz mono 16-bit audio (32000 bytes per second), or about 8.2 s at 8 kHz. Once it is
     * full, writes on bufferingAudioExecutor block until the reader catches up.
     */
    private static final int PIPE_SIZE_IN_BYTES = 131072;
    /**
     * Raw bytes captured since the last startRecording; getWaveHeaders uses it as the data length.
     */
    private int audioDataSize;
    private boolean recordOutputWav = false;
    /**
     * When set, the next startRecording clears it and returns without recording.
     */
    boolean isAborted = false;

    private boolean bForceStop = false;
    private String m_szFilePath = null;

    private volatile boolean bPause = false;
    private volatile boolean bRecording = false;

    private AudioType audioType = AudioType.PCM_8k;
    private WorkerThread workerThread;
    private Handler workerThreadHandler;
    private EndPointerPipe endPointerPipe;
    private SpeexEncoderPipe speexEncoderPipe;
    private AudioEnergyCalculatorPipe audioEnergyCalculatorPipe;
    private InternalRecorder internalRecorder;

    private PipedOutputStream pipedOutputStream = null;
    private PipedInputStream pipedInputStream = null;

    private WavIO wavFile = null;
    private final Object mutex = new Object();

    /**
     * audioType starts as this default's PCM_8k and follows setAudioFormat.
     */
    private AudioFormat audioFormat = AudioFormat.Mono8KPCM16;

    private boolean bEndpointDetection = false;
    /**
     * Holds the unit produced by setSilenceDuration; the default of 50 equals what 1000 ms
     * converts to.
     */
    private int silenceLength = 50;

    /**
     * Length of one AudioChunk in milliseconds: chunkSize is bytesPerSec * 400 / 1000, e.g. 12800
     * bytes at 16 kHz.
     */
    private final int CHUNK_LENGTH_IN_MS = 400;
    /**
     * Each single-thread executor runs its tasks in submission order. bufferingAudioExecutor keeps
     * pipe writes in capture order and runs the pipe close only after all earlier writes, while
     * executor takes VU, WAV and waveform work off the capture thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService bufferingAudioExecutor = Executors.newSingleThreadScheduledExecutor();
    private IMicroPhoneAudioSource.SpeechDetectionListener epdListener = null;
    private AudioRecorderListener audioRecorderListener = null;
    private WaveformView mWaveformView;

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private boolean bStartOfSpeech = false;
    private Context context;

    private boolean bBluetoothOn = false;

    public MntMicAudioSource() {
        super();
        setRecording(false);

        m_szFilePath = null;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public AudioType getAudioType() {
        return audioType;
    }

    @Override
    public boolean isActive() {
        return isRecording();
    }

    @Override
    public int getChunksAvailable() {
        return buffer.size();
    }

    @Override
    protected AudioChunk getAudioChunk() {
        // Chunks leave in FIFO order, and the method returns null when none are queued.
        if (!buffer.isEmpty()) {
            return buffer.remove(0);
        }

        return null;
    }

    @Override
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public void setAudioFormat(AudioFormat audioFormat) {
        // A null format is ignored. Any frequency other than 8000 or 16000 throws before a field
        // changes, so the previous format and audio type stay in place.
        if (null != audioFormat) {
            if ((8000 != audioFormat.getFrequency()) && (16000 != audioFormat.getFrequency())) {
                throw new IllegalArgumentException("The frequency must be 8khz or 16khz");
            }

            this.audioFormat = audioFormat;

            this.audioType = mapAudioType(this.audioFormat);
        }
    }

    @Override
    public void setEPDEnable(boolean b) {
        this.bEndpointDetection = b;
    }

    @Override
    public void setSilenceDuration(int silenceLength) {
        VbLog.d(LOGTAG, "setSilenceDuration = " + silenceLength);
        // Integer conversion from milliseconds, silenceLength * 50 / 1000: 1000 ms gives 50 (the
        // default), 1500 gives 75, and anything below 20 gives 0. createPipes reads the result, so
        // it must be set before startRecording to reach the pipes.
        this.silenceLength = (silenceLength * (CHUNK_LENGTH_IN_MS >> 3)) / 1000;
    }

    @Override
    public void registerSpeechDetectionListener(IMicroPhoneAudioSource.SpeechDetectionListener epdListener) {
        this.epdListener = epdListener;
    }

    @Override
    public void registerAudioRecorderListener(AudioRecorderListener audioRecorderListener) {
        this.audioRecorderListener = audioRecorderListener;
    }

    @Override
    public void setAudioDumpFilePath(String path) {
        // extension is fixed for this implementation
        if (!TextUtils.isEmpty(path)) {
            this.m_szFilePath = path;
            recordOutputWav = true;
            if (this.m_szFilePath.endsWith(".pcm") == true) {
                // String.replace swaps every occurrence, e.g. take.pcm becomes take.wav.
                this.m_szFilePath = this.m_szFilePath.replace(".pcm", ".wav");
                VbLog.w(LOGTAG, "setOutputFilename - Sanitized .pcm extension to .wav");
            }
        }
    }

    @Override
    public void deleteAudioDumpFile() {
        if (m_szFilePath == null) {
            return;
        }

        File file = new File(m_szFilePath);
        VbLog.d(LOGTAG, m_szFilePath);

        // File.delete returns false when the file does not exist, so a missing dump is only
        // skipped here.
        boolean statusDeleted = file.delete();
        VbLog.d(LOGTAG, '\"' + m_szFilePath + '\"');
        if (statusDeleted) {
            VbLog.d(LOGTAG, "Deleted \"" + m_szFilePath + '\"');
        }
    }

    @Override
    public String getAudioDumpFilePath() {
        return m_szFilePath;
    }

    @Override
    public void pauseRecording() {
        // Uses the same monitor as setRecording and isRecording; stopRecording also clears this
        // flag.
        synchronized (this) {
            bPause = true;
        }

    }

    @Override
    public void resumeRecording() {
        synchronized (this) {
            bPause = false;
        }

    }

    @Override
    public boolean isPause() {
        boolean bStatus = false;
        synchronized (this) {
            bStatus = bPause;
        }

        return bStatus;
    }


    void resetAudioChunk() {
        // Drops queued chunks that the pipe chain has not pulled yet.
        buffer.clear();
    }

    private synchronized void setForceStop(boolean b) {
        bForceStop = b;
    }

    private synchronized boolean isForceStop() {
        return bForceStop;
    }

    private AudioType mapAudioType(AudioFormat format) {
        if (format.getFrequency() == 8000) {
            return AudioType.PCM_8k;
        }
        if (format.getFrequency() == 16000) {
            return AudioType.PCM_16k;
        }
        // Default audio type
        return AudioType.PCM_8k;
    }

    @Override
    public void startRecording() {
        VbLog.d(LOGTAG, "Start - IN");
        // The abort flag is consumed here, so only one start is skipped per abort.
        if (isAborted) {
            isAborted = false;
            return;
        }

        // mutex serializes start and stop, so a stop cannot interleave with pipe and file setup.
        synchronized (mutex) {
            VbLog.d(LOGTAG, "Start mutex notified!");

            bStartOfSpeech = false;
            setRecording(true);

            if (null != mWaveformView) {
                mWaveformView.setAudioFormat(audioFormat);
                mWaveformView.reset();
            }

            audioDataSize = 0;

            VbLog.d(LOGTAG, "Start - m_szFilePath=" + m_szFilePath);

            // The previous dump is removed before a new WAV header is written to the same path.
            deleteAudioDumpFile();
            if (recordOutputWav) {
                VbLog.d(LOGTAG, "Start - setting WAV header");
                wavFile = new WavIO();
                wavFile.setWAVHeadersFromPCM(m_szFilePath, audioFormat.getChannel(),
                                             audioFormat.getFrequency(), audioFormat.getBitsPerSample());
            }

            try {
                // A fresh pipe is made for each recording because handleSourceClosed closes the
                // write end of the previous one.
                pipedOutputStream = new PipedOutputStream();
                pipedInputStream = new PipedInputStream(pipedOutputStream, PIPE_SIZE_IN_BYTES);
            } catch (IOException e) {
                e.printStackTrace(System.err);
                VbLog.e(LOGTAG, "Failed to create audio pipe");
                setRecording(false);
                return;
            }

            // The pipe is already created when this returns, but no recorder is started.
            if (isForceStop()) { // force Stop occurred before init resources
                VbLog.d(LOGTAG, "AudioStart END before init resources");
                setForceStop(false);
                return;
            }

            // The recorder is created and started on a worker thread
            mainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Runs on the main looper. The worker's Handler is kept in workerThreadHandler
                    // so that stopRecording can post the final drain to the thread that reads
                    // audio.
                    workerThread = new WorkerThread("MntMicrophoneRecorderSource");
                    workerThread.start();
                    workerThreadHandler = workerThread.getHandler();
                    // Pipes are built only with endpoint detection, using the current
                    // silenceLength; without them createNewAudioChunk returns null and no chunks
                    // are queued.
                    if (bEndpointDetection) {
                        createPipes();
                    }
                    //check bluetooth
                    BluetoothRecordingManager.checkAndRecord(context, new BluetoothRecordingManager.OnStartRecording() {
                        @Override
                        public void onStartRecording(boolean bluetoothFlag) {
                            VbLog.d(LOGTAG, "onStartRecording - bluetoothFlag = " + bluetoothFlag);
                            bBluetoothOn = bluetoothFlag;
                            // The recorder is built on the worker, so the writeHandler created in
                            // its constructor binds to the worker looper, and polling, stop and
                            // cleanup all share that one thread.
                            workerThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    internalRecorder = new InternalRecorder();
                                    internalRecorder.start();
                                    // start only posts the first poll 20 ms ahead, so onStarted
                                    // fires before any audio is delivered.
                                    handleStarted();
                                    // a stop that came before this recorder existed ends it now
                                    if (!isRecording()) {
                                        internalRecorder.stop();
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
        VbLog.d(LOGTAG, "Start END");
    }

    @Override
    public void stopRecording() {
        synchronized (mutex) {
            // Clearing bRecording first lets getAudioBuffer report end of stream once the closed
            // pipe is drained.
            setRecording(false);
            setForceStop(false);
            bPause = false;

            // workerThreadHandler stays null until the main-looper task from startRecording runs,
            // so a stop before then posts nothing. Otherwise the drain queues behind any pending
            // poll on the worker.
            if (workerThreadHandler != null) {
                workerThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // null while the recorder is not built yet; its start then stops it
                        if (internalRecorder != null) {
                            internalRecorder.stop();
                        }
                    }
                });
                VbLog.d(LOGTAG, "Stop END");
            }
        }
    }

    @Override
    public boolean isRecording() {
        synchronized (this) {
            return bRecording;
        }
    }

    private synchronized void setRecording(boolean value) {
        bRecording = value;
    }

    @Override
    public int getAudioBuffer(int sizeRequested, byte buffer[]) {
        // Returns the bytes read; 0 when no pipe exists yet, or when the pipe has ended while
        // still recording; -1 for end of stream, a failed read or a request of zero or less.
        int result = -1;

        if (null == pipedInputStream) {
            return 0;
        }

        if (sizeRequested > 0) {
            try {
                // Flushing a PipedOutputStream wakes readers waiting on the pipe.
                pipedOutputStream.flush();

                // PipedInputStream.read blocks while the pipe is empty and returns -1 only after
                // the write end is closed and all data has been read.
                int bufsize = pipedInputStream.read(buffer, 0, sizeRequested);

                if (bufsize < 0) {
                    // no data while still recording
                    result = 0;
                    // After the close, -1 is passed on only once recording has stopped; while the
                    // flag is still true the caller gets 0.
                    if (!isRecording()) {
                        VbLog.v(LOGTAG, "getAudioBuffer - recording stopped, end of stream!");
                        release();

                        result = -1;    // end of stream
                    }
                } else {
                    result = bufsize;
                }
            } catch (IOException e) {
                result = -1;
                e.printStackTrace(System.err);
            } catch (Exception e) {
                result = -1;
                e.printStackTrace(System.err);
            }
        }

        return result;
    }

    @Override
    public int getAudioDataSize() {
        return audioDataSize;
    }

    @Override
    public byte[] getWaveHeaders() {
        // The data length comes from audioDataSize, so the header matches the bytes captured so
        // far.
        return AudioUtils.createWaveHeader(audioFormat.getFrequency(), audioFormat.getChannel(), audioFormat.getBitsPerSample(), audioDataSize);
    }

    @Override
    public void registerWaveformView(WaveformView waveformView) {
        mWaveformView = waveformView;
    }


    private void handleNewAudio(final byte[] buffer, final int offset, final int length) {

        // A copy is needed because the next AudioRecord read reuses readBuffer while the queued
        // tasks still use this data.
        final byte[] audio = new byte[length];
        System.arraycopy(buffer, offset, audio, 0, length);

        if (length > 0) {
            // audioDataSize is updated on the capture thread, while the pipe write and the side
            // outputs run later on their executors.
            audioDataSize += length;
            bufferingAudioExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocks when the 131072-byte pipe is full, which holds back later writes
                        // but not capture.
                        pipedOutputStream.write(audio, 0, length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (bEndpointDetection) {
                        if (null != audioRecorderListener && isRecording()) {
                            // The VU level is computed only with endpoint detection enabled and
                            // while recording.
                            double value = AudioUtils.calcolaPotenza(audio, length);
                            audioRecorderListener.onUpdateVUMeter(value);
                        }
                    }

                    if (recordOutputWav) {
                        // Bytes to sample frames: 3200 bytes * 8 / (1 channel * 16 bits) = 1600.
                        int numberOfSamples = length * 8 / (audioFormat.getChannel() * audioFormat.getBitsPerSample());
                        wavFile.saveData(audio, numberOfSamples);
                    }

                    if (mWaveformView != null && isRecording()) {
                        // Bytes per second, e.g. 16000 * 1 * 16 / 8 = 32000, so a 3200-byte read
                        // lasts 3200 * 1000 / 32000 = 100 ms.
                        int rate = audioFormat.getFrequency() * audioFormat.getChannel() * audioFormat.getBitsPerSample() / 8;
                        int duration = length * 1000 / rate;

                        mWaveformView.updateAudioData(audio, duration);
                    }
                }
            });

        }
    }

    private void handleStarted() {
        if (audioRecorderListener != null) {
            audioRecorderListener.onStarted();
        }
    }

    private void handleReady() {

    }

    /**
     * Called with true from stop, and with false when the recorder fails to initialize or reads
     * nothing. The listener hears first. The pipe close then queues behind pending writes. The
     * source is marked closed and the worker stopped on the main looper, and Bluetooth routing is
     * released if it was used.
     */
    private void handleSourceClosed(final boolean success) {
        if (audioRecorderListener != null) {
            if (success) {
                audioRecorderListener.onFinished();
            } else {
                audioRecorderListener.onError();
            }
        }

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

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                notifySourceClosed();
                workerThread.stop();
            }
        });

        if (bBluetoothOn) {
            BluetoothRecordingManager.stopBluetoothRecording(context);
        }
    }

    private void release() {

    }

    /**
     * Owns one AudioRecord for one recording and polls it from a Handler on the worker thread.
     * Once done is set, no later read happens and the recorder has been released.
     */
    private class InternalRecorder {
        private final AudioRecord recorder;
        private final byte[] readBuffer;
        private final int readBufferSize;
        private final int readInterval;
        private final Handler writeHandler = new Handler();
        /**
         * Reposts itself every readInterval ms until done. Each pass blocks in readBuffer until a
         * full chunk is gathered or a read fails.
         */
        private final Runnable readRunnable = new Runnable() {
            @Override
            public void run() {
                if (done) return;
                AudioChunk chunk = readBuffer();
                if (chunk != null) {
                    handleNewAudio(chunk);
                }
                if (!done) {
                    writeHandler.postDelayed(this, readInterval);
                }
            }
        };

        private boolean done = false;
        private int totalRead = 0;

        private final int chunkSize;
        private long startTimestamp;

        InternalRecorder() {
            int sampleRate = audioFormat.getFrequency();
            // At 16 kHz mono 16-bit: bytesPerSec = 16000 * 1 * 16 >> 3 = 32000, and the
            // recommended size is 16000 * 2 * 100 / 1000 = 3200.
            int bytesPerSec = sampleRate * audioFormat.getChannel() * audioFormat.getBitsPerSample() >> 3;
            int recommendedRecorderBufSize = sampleRate * SAMPLE_SIZE_IN_BYTES * BUFFER_LENGTH_IN_MS / 1000;
            int minBufSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
            // The platform minimum replaces the 100 ms size only when it is not an error code and
            // is larger; at 16 kHz a minimum below 3200, or an error, keeps 3200.
            int bufferSize = minBufSize != AudioRecord.ERROR_BAD_VALUE && minBufSize != AudioRecord.ERROR && minBufSize > recommendedRecorderBufSize ? minBufSize : recommendedRecorderBufSize;

            // At 16 kHz each read asks for at most 3200 bytes and a chunk is 12800 bytes (400 ms),
            // so four reads fill readBuffer; at 8 kHz these are 1600 and 6400.
            readBufferSize = bytesPerSec * BUFFER_LENGTH_IN_MS / 1000;
            chunkSize = bytesPerSec * CHUNK_LENGTH_IN_MS / 1000;
            readBuffer = new byte[chunkSize];
            readInterval = 20;

            recorder = new AudioRecord(SOURCE_TYPE, sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
            // A recorder that fails to initialize is released and reported as a failed close at
            // once, which also sets done.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                cleanup();
                handleSourceClosed(false);
                return;
            }

            handleReady();
        }

        void start() {
            // A recorder that failed to initialize is already released.
            if (done) return;
            // The first poll is posted before startRecording and runs on this looper about 20 ms
            // later.
            writeHandler.postDelayed(readRunnable, readInterval);
            recorder.startRecording();
        }

        void stop() {
            // A repeat stop, or a stop after a failure, returns here.
            if (done) return;
            // One last chunk is read so that audio still buffered in AudioRecord reaches the
            // outputs before release.
            AudioChunk chunk = readBuffer();
            if (chunk != null) {
                handleNewAudio(chunk);
            }

            cleanup();
            handleSourceClosed(true);
        }

        private void cleanup() {
            // done is set first so that any poll still queued returns at once; the cleared
            // recording flag lets the reader see the end of the stream.
            done = true;
            setRecording(false);
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
            recorder.release();
            writeHandler.removeCallbacksAndMessages(null);
        }

        private AudioChunk readBuffer() {
            if (done) return null;
            // The first request is one read's worth, capped at the chunk size.
            int len = Math.min(readBufferSize, chunkSize);
            int remaining = chunkSize;
            int pos = 0;
            int bytesRead = 0;
            while (true) {
                bytesRead = recorder.read(readBuffer, pos, len);

                // A negative result is an AudioRecord error code; the loop stops with what was
                // read so far.
                if (bytesRead < 0) break;

                // Each partial read reaches the raw outputs immediately, before the chunk is
                // complete.
                handleNewAudio(readBuffer, pos, bytesRead);
                pos += bytesRead;
                remaining -= bytesRead;
                // Shrinks the last request to the bytes still missing: with 3200-byte reads and
                // 12800 needed, remaining goes 9600, 6400, 3200, 0.
                len = Math.min(len, remaining);
                if (remaining <= 0) {
                    break;
                }
            }

            // A pass with no bytes at all ends the recording as a failure.
            if (pos <= 0) {
                VbLog.e(LOGTAG, "Raw recorder didn't read any audio");
                cleanup();
                handleSourceClosed(false);
                return null;
            }

            byte[] out;
            // A short chunk is copied to an array of its exact length, while a full chunk uses
            // readBuffer directly.
            if (pos < chunkSize) {
                VbLog.w(LOGTAG, "Raw recorder didn't read expected len -- expected: " + chunkSize + ", actual: " + pos);
                out = new byte[pos];
                System.arraycopy(readBuffer, 0, out, 0, pos);
            } else {
                out = readBuffer;
            }

            // The first chunk dates the start back by its own length, so the timestamp marks its
            // first sample; later chunks add the duration of all earlier samples. totalRead counts
            // 16-bit samples, e.g. 6400 after one 12800-byte chunk.
            if (totalRead == 0) {
                startTimestamp = SystemClock.uptimeMillis() - audioType.getDuration(pos / SAMPLE_SIZE_IN_BYTES);
            }

            final long timestamp = startTimestamp + audioType.getDuration(totalRead);

            totalRead += pos / SAMPLE_SIZE_IN_BYTES;
            short[] shorts = AudioUtils.convToShortArr(out);

            return createNewAudioChunk(audioType, shorts, timestamp);
        }

        protected AudioChunk createNewAudioChunk(AudioType audioType, short[] shorts, long timestamp) {
            // Without endpoint detection no chunk is built, so readRunnable and stop skip
            // handleNewAudio(AudioChunk).
            return bEndpointDetection ? new AudioChunk(audioType, shorts, timestamp) : null;
        }
    }

    /**
     * Filled on the main looper by handleNewAudio(AudioChunk); getAudioChunk removes from its
     * head.
     */
    private final List<AudioChunk> buffer = new LinkedList<AudioChunk>();

    /**
     * Maps RecorderSource events onto this source: a stop clears the recording flag and queued
     * chunks before reporting success, and an error reports failure.
     */
    private final RecorderSource.Listener<AudioChunk> listener = new RecorderSource.Listener<AudioChunk>() {

        @Override
        public void onStarted(RecorderSource<AudioChunk> source) {
            VbLog.d(LOGTAG, " Audio recorder started");
            handleStarted();
        }

        @Override
        public void onStopped(RecorderSource<AudioChunk> source) {
            VbLog.d(LOGTAG, " Audio recorder stoped");
            setRecording(false);
            resetAudioChunk();
            handleSourceClosed(true);

        }

        @Override
        public void onError(RecorderSource<AudioChunk> source) {
            VbLog.d(LOGTAG, " Audio recorder has an error");
            setRecording(false);
            handleSourceClosed(false);
        }
    };

    /**
     * Given to the EndPointerPipe; it forwards both events to the registered listener and records
     * that speech has started, which startRecording resets.
     */
    final com.ixnotec.dragon.toolkit.audio2.SpeechDetectionListener speechDetectionListener = new com.ixnotec.dragon.toolkit.audio2.SpeechDetectionListener() {

        @Override
        public void onStartOfSpeech() {
            VbLog.d(LOGTAG, "SpeechDetectionListener.onStartOfSpeech -  Start of speech detected...");
            if (null != epdListener) epdListener.onStartOfSpeech();
            bStartOfSpeech = true;
        }

        @Override
        public void onEndOfSpeech() {
            VbLog.d(LOGTAG, "SpeechDetectionListener.onEndOfSpeech -  End of speech detected...");
            if (null != epdListener) epdListener.onEndOfSpeech();
        }
    };


    /**
     * Builds the chain this, energy calculator, Speex encoder, end pointer, with each pipe
     * connected to the one before it, so chunks queued in buffer reach speechDetectionListener.
     * startRecording calls it on the main looper before the recorder exists.
     */
    void createPipes() {
        VbLog.d(LOGTAG, "createPipes with silenceLength = " + silenceLength);
        AudioEnergyListener audioEnergyListener = new AudioEnergyListener() {

            @Override
            public void onEnergyLevelAvailable(float energy, boolean hardClip) {
                // energy level is not forwarded to the listener
            }
        };
        audioEnergyCalculatorPipe = new AudioEnergyCalculatorPipe(audioEnergyListener);
        audioEnergyCalculatorPipe.connectAudioSource(this);
        int noiseOffset = 0;
        // The start-of-speech length and the maximum speech length both take the converted
        // silenceLength; the other values are fixed and passed in SpeexEncoderPipe constructor
        // order.
        int startOfSpeechLength = silenceLength;
        int volumeThreshold = 15;
        int noiseTimeout = 7;
        int regainLength = 0;
        int maxSpeechLength = startOfSpeechLength;
        int maxRegainsBeforeTimeout = 5;
        int speechOffset = 35;

        speexEncoderPipe = new SpeexEncoderPipe(1, noiseOffset, startOfSpeechLength,
                                                volumeThreshold, noiseTimeout, regainLength, maxSpeechLength, maxRegainsBeforeTimeout, speechOffset);
        speexEncoderPipe.connectAudioSource(audioEnergyCalculatorPipe);
        endPointerPipe = new EndPointerPipe(speechDetectionListener);
        endPointerPipe.connectAudioSource(speexEncoderPipe);
    }

    private void handleNewAudio(final AudioChunk audio) {
        // Appending on the main looper keeps all additions on one thread, and
        // notifyChunksAvailable then lets the connected pipe pull.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                buffer.add(audio);
                notifyChunksAvailable();
            }
        });
    }

}
