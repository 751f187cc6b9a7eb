/*
 * Detects the start and end of speech in a stream of 16-bit audio. A worker thread started by
 * startDetector pulls chunks from the registered EPDAudioSource. handleAudioChunk cuts each chunk
 * into roughly 10 ms frames, and handleAudioFrame measures each frame's energy, peak frequency and
 * spectral flatness using the in-place FFT. Frames are judged against minima gathered in the first
 * frames plus fixed primary thresholds, and counters of speech and silence frames fire EPDListener
 * callbacks on the worker thread, while energy levels reach an EnergyCalculatorListener on the
 * main thread. Register the source and listeners before startDetector; stopDetector ends the loop.
 */
package com.ixnotec.vb.epd;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.vb.VbLog;

import java.util.Locale;

/**
 * <p>An end of speech detector.</p>
 *
 * <p>End of speech detection is done based on the lower bound of the energy,
 * and threshold of the frequency and spectral flatness.
 * It then continuously check for {@code nEndOfSpeechDuration} of duration.</p>
 *
 */
public class EndPointDetector {

    /** Log tag string used by the epd module */
    private static final String LOGTAG = "EPD";

    /** Frame size in milliseconds */
    final int frameSize = 10;

    /** Minimum frequency */
    final double minFrequency = 1000.0;

    /**
     * Used only by hamming to form the cosine argument.
     */
    private static final double TWO_PI = 2.0 * Math.PI;

    private double primEnergyThreshold = 40.0;
    private double primFThreshold = 185.0;
    private double primSFMThreshold = 5.0;
    private int nEndOfSpeechDuration = 500;

    /**
     * Silence length in frames needed to declare end of speech; with the defaults 500 / 10 gives
     * 50 frames, and any setter or constructor that changes the duration must recompute it.
     */
    private int nEndOfSpeechFrame = nEndOfSpeechDuration / frameSize ;
    /*
 Energy Threshold = Primary Energy Threshold * Log(Energy)
 Frequency Threshold = Primary Frequency Threshold
 SF Threshold = Primary SF Threshold        */

    private double energyThresh = primEnergyThreshold;
    /**
     * Frequency and flatness thresholds are reloaded from the primary values at the start of every
     * chunk, while the energy threshold is rebuilt from Min_E.
     */
    private double fThresh = primFThreshold;
    private double sfmThresh = primSFMThreshold;


    /** flags, silence counter, speech counter etc
     *Silence Count = 0
     Speech Count = 0
     Start of Speech = False
     End of Speech = False  */
    private int nSilenceCount = 0;
    private int nSpeechCount = 0;
    private boolean bStartOfSpeech = false;
    private boolean bEndOfSpeech = false;

    /**
     * Start at the largest double so the first measured frame always becomes the minimum;
     * startDetector does not reset these, so minima carry over between runs.
     */
    private double Min_E = Double.MAX_VALUE;
    private double Min_F = Double.MAX_VALUE;
    private double Min_SF = Double.MAX_VALUE;

    /**
     * Per-frame measures produced by handleAudioFrame and consumed by the speech/silence decision
     * in handleAudioChunk.
     */
    class ShortTermFeatures {
        double dEnergyLevel = 0.0;
        double dEnergy = 0.0;
        double dFrequency = 0.0;
        double dSFM = 0.0;

        @Override
        public String toString() {
            return String.format(Locale.US,"(Energy Level: %.3f, Energy: %.3f, Frequency: %.3fHz, SFM: %.3f)", dEnergyLevel, dEnergy, dFrequency, dSFM);
        }
    }

    /** Flag variable to enable/disable detecting logic. */
    private boolean bRunning = false;

    /** Audio source that provides audio chunks*/
    private EPDAudioSource audioSource = null;

    private EPDListener epdListener = null;

    private EnergyCalculatorListener energyCalculatorListener = null;

    /** Thread context that runs main detection logic*/
    private Thread workerThread = null;

    /** Task associated with worker thread. Implement main EPD logic*/
    private Runnable runnerTask = new Runnable() {
        @Override
        public void run() {
            EPDAudioChunk audioChunk;
            VbLog.d(LOGTAG, "-------- Endpoint Detector is started --------");

            // Loops until stopDetector clears the flag, the source reports inactive with no data,
            // or the sleep is interrupted.
            while(isRunning()) {
                audioChunk = null;
                try {
                    if (audioSource != null) {
                        audioChunk = audioSource.getAudioChunk();
                    }

                    if (audioChunk != null) {
                        handleAudioChunk(audioChunk);
                    } else {
                        // No chunk yet: poll again after 100 ms while the source is still active,
                        // otherwise end the loop.
                        if (audioSource.isActive()) {
                            Thread.sleep(100);
                        } else {
                            setRunning(false);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    setRunning(false);
                }
            }

            VbLog.d(LOGTAG, "-------- Endpoint Detector is stoped --------");
        }
    };

    /** Count number of frame in which EDP was run */
    private long nHandledFrames = 0;

    /** Handler used to deliver energy updates on the main thread */
    private Handler mHandler = null;

    /**
     * Public constructor
     */
    public EndPointDetector() {
        super();

        // Binding to the main looper lets energy updates reach the UI thread whichever thread
        // built the detector.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public EndPointDetector(double energyThresh, double freqThreshold, double sfThreshold,int silenceDuration ) {
        super();

        primEnergyThreshold = energyThresh;
        primFThreshold = freqThreshold;
        primSFMThreshold = sfThreshold;
        nEndOfSpeechDuration = silenceDuration;

        // Recomputed here because the field initializer already ran with the default 500 ms.
        nEndOfSpeechFrame = nEndOfSpeechDuration / frameSize ;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Set the silence duration threshold in ms
     * @param duration silence threshold that indicate end of speech, in milliseconds
     */
    public void setSilenceDuration(int duration) {
        nEndOfSpeechDuration = duration;

        // Integer division, so 505 ms gives 50 frames and any duration under 10 ms gives 0 frames.
        nEndOfSpeechFrame = nEndOfSpeechDuration / frameSize;
    }

    /**
     * Register audio source to the detector
     * Replace old source is need
     * @param source new audio source
     */
    public void registerAudioSource(EPDAudioSource source) {
        audioSource = source;
    }

    /**
     * Register event listener to the detector
     * @param epdListener listener
     */
    public void registerEPDListener(EPDListener epdListener) {
        this.epdListener = epdListener;
    }

    public void registerEnergyCalculatorListener(EnergyCalculatorListener listener) {
        energyCalculatorListener = listener;
    }

    /** Start detector */
    public void startDetector() {
        VbLog.enter(LOGTAG, "startDetector");

        // Only counters and flags are reset; the Min_E, Min_F and Min_SF minima and thresholds
        // keep their previous values.
        nHandledFrames = 0;
        nSilenceCount = 0;
        nSpeechCount =0;
        bStartOfSpeech = false;
        bEndOfSpeech = false;

        if(audioSource != null) {
            workerThread = new Thread(runnerTask);
            // The flag must be set before the thread starts, or the worker loop would see it false
            // and exit at once; the source is started before the thread so isActive holds on the
            // first empty poll.
            setRunning(true);

            audioSource.startAudioSource();
            workerThread.start();
        } else {
            VbLog.w(LOGTAG, "There is no audio soure. Endpoint detection is disable!!!");
        }
    }

    /** Stop detector */
    public void stopDetector() {
        VbLog.enter(LOGTAG, "stopDetector");

        setRunning(false);

        if (audioSource != null) {
            audioSource.stopAudioSource();
        }

        if (workerThread != null) {
            try {
                // Waits up to 2 seconds for the loop to notice the cleared flag, then interrupts
                // it so a pending 100 ms sleep ends.
                workerThread.join(2*1000);
                if(workerThread.isAlive()) {
                    workerThread.interrupt();
                }
            } catch (InterruptedException e) {
                // Interrupted
            }
        }
    }

    /**
     * Get running flag
     * @return Return working mode of detector
     */
    private synchronized boolean isRunning() {
        return bRunning;
    }

    /**
     * Adjust terminating flag
     * @param running new flag's value
     */
    private synchronized void setRunning(boolean running) {
        bRunning = running;
    }

    /**
     * Hamming window weight for index n of a window of the given size, returning 0 for indices
     * outside the window.
     */
    private double hamming(int n,int size)
    {
        if(n < 0 || n > size - 1)
            return 0;
        return 0.54 - 0.46 * Math.cos(TWO_PI * n / (size - 1));
    }

    /**
     * In-place FFT on interleaved complex data (real, imaginary).
     * The input array is modified and returned.
     */
    double[] FFT(double[] fftData, boolean bForward)
    {
        // The array holds interleaved real and imaginary parts, so n is the count of complex
        // points; n must be a power of two for the bit reversal and butterflies to cover every
        // point.
        int n = fftData.length / 2;
        double sign = bForward ? 1.0 : -1.0;

        // Bit reversal
        int j = 1;
        double tmpReal;
        double tmpImg;
        // Swaps each point with its bit-reversed partner using 1-based indices i and j; the j > i
        // test ensures each pair is swapped once.
        for(int i = 1;i < n; i++)
        {
            if (j > i)
            {
                tmpReal = fftData[2 * (j - 1)];
                tmpImg = fftData[2 * (j-1) + 1];
                fftData[2 * (j-1)] = fftData[2 * (i-1)];
                fftData[2 * (j-1) + 1] = fftData[2 * (i-1) + 1];
                fftData[2 * (i-1)] = tmpReal;
                fftData[2 * (i-1) + 1] = tmpImg;
            }

            int k = n / 2;
            while (k < j && k > 0)
            {
                j = j - k;
                k = k / 2;
            }
            j = j + k;
        }

        //point derived by FFT
        double wr2,wi2,wr,wi,dr,di;
        double d;
        double r;

        // Butterfly stages double the span le1 each pass; the twiddle factor (wr, wi) is advanced
        // by rotation with cos and sin of d rather than calling the trig functions per point.
        for( int le1 = 1;le1 < n;le1 = le1 << 1)
        {
            int le2 = le1 << 1;

            wr = + 1;

            wi = 0;

            d = Math.PI * sign / le1;

            wr2 = Math.cos(d);

            wi2 = Math.sin(d);

            for(int kj = 0;kj < le1;kj++)
            {
                for( int ki = kj;ki + le1 < n;ki += le2)
                {
                    int ip = ki+le1;
                    dr = wr*fftData[2*ip] - wi*fftData[2*ip+1];
                    di = wr*fftData[2*ip+1] + wi*fftData[2*ip];

                    fftData[2*ip] = fftData[2*ki] - dr;
                    fftData[2*ip+1] = fftData[2*ki+1] - di;

                    fftData[2*ki] = fftData[2*ki] + dr;
                    fftData[2*ki+1] = fftData[2*ki+1] + di;
                }

                r = wr;
                wr = wr*wr2 - wi*wi2;
                wi = r*wi2 + wi*wr2;
            }
        }

        // Scale data if inverse transformation
        if (!bForward)
        {
            // The inverse transform divides every component by n so that a forward then inverse
            // pass returns the input.
            for (int i = 0;i < n ;i++)
            {
                fftData[2 * i] = fftData[2 * i]/n;
                fftData[2 * i + 1] = fftData[2 * i + 1]/n;
            }
        }

        return fftData;
    }

    /**
     * readSize is in bytes and is capped at the array length; each byte pair is one little-endian
     * 16-bit sample stored as a complex value with zero imaginary part.
     */
    ShortTermFeatures handleAudioFrame(byte[] dataAudio ,int readSize,int frequency)
    {
        ShortTermFeatures features = new ShortTermFeatures();

        if(dataAudio != null )
        {
            int sampleSize = readSize;

            if(readSize >dataAudio.length)
                sampleSize = dataAudio.length;

            double log2n =Math.log(sampleSize)/Math.log(2);
            log2n=(int)log2n;
            // Rounds up to a power of two: 320 bytes gives log2 of about 8.32, so 256, which is
            // below 320, becomes 512 doubles, that is 256 complex points, the last 96 zero padded.
            int fftLen = 1<<(int)log2n;
            // Make sure we have amount of data as power of 2
            fftLen = fftLen < sampleSize ? fftLen * 2 : fftLen;

            double[] inData = new double[fftLen];
            double energy = 0.0;
            double devEnergy = 0.0;

            // Assuming our data is 16 bit
            int cnt = 0;
            // An odd byte count leaves its last half sample out.
            while(cnt + 1 < sampleSize)
            {
                // Combines the high byte at cnt+1 and the low byte at cnt into a signed sample;
                // cnt advances by two per sample, matching the real and imaginary slots.
                short val = (short) ((dataAudio[cnt+1] & 0xFF) << 8 | dataAudio[cnt] & 0xFF);

                inData[cnt++] = val;
                inData[cnt++] = 0.0;
                // energy and devEnergy accumulate the same sum of squared samples.
                energy += Math.pow(val, 2);
                devEnergy += Math.pow(val, 2);
            }

            // Zeroing rest of the data if any
            while(cnt < inData.length)
                inData[cnt++] =0.0;

       //     calculate Energy level
            features.dEnergyLevel = Math.abs(10 * Math.log10(energy/(sampleSize/2)));
        //    Energy [E] independent of time for global thresholding
            features.dEnergy = devEnergy;

            //do the FFT operation
            double[] fftOut = FFT(inData,true);

            // Find max freq in fft out

            double max = Math.sqrt(Math.pow(fftOut[0],2) + Math.pow(fftOut[1],2));


            double dAvg = max;
            double sCentroid = Math.log(max);
            double dSpecFlt = 0.0;

            // Index i steps over complex bins; the bin with the largest magnitude sets the
            // frequency as i*frequency/fftLen, for example i = 32, frequency = 16000 and
            // fftLen = 512 give 1000 Hz.
            for(int i = 2;i < sampleSize ;i += 2)
            {

                dSpecFlt = Math.sqrt(Math.pow(fftOut[i],2) + Math.pow(fftOut[i+1],2));
                if(dSpecFlt > max)
                {
                    max = dSpecFlt;
                    features.dFrequency = (double)i*frequency/fftLen;
                }
                dAvg = dAvg + dSpecFlt;
                sCentroid += Math.log(dSpecFlt);
            }

            // When no bin beats the first (DC) magnitude the frequency stays 0 and is replaced by
            // the sample rate.
            if (features.dFrequency == 0.0)
                features.dFrequency = frequency;

            // dAvg is the mean of the magnitudes and sCentroid the exponential of the mean of
            // their logarithms, so their ratio is a flatness measure; a zero magnitude makes the
            // log sum negative infinity and sCentroid 0.
            dAvg = dAvg / (double)sampleSize / 2.0;
            sCentroid = Math.exp(sCentroid / (double)sampleSize / 2.0);


            // A zero mean or zero geometric term would make the logarithm undefined, so the
            // flatness is forced to the maximum.
            if( dAvg==0 || sCentroid == 0)
            {
                features.dSFM = Double.MAX_VALUE;
            }
            else
            {
                features.dSFM = Math.abs( 10.0 * Math.log10(sCentroid/dAvg));
            }

        }

        VbLog.d(LOGTAG, "handleAudioFrame - "+ features.toString());

        if (energyCalculatorListener != null) {
            final double normalizedLevel = normalizeEnergy(features.dEnergyLevel);
            // Posted to the main thread because this method runs on the worker thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    energyCalculatorListener.onEnergyAvailable(normalizedLevel);
                }
            });
        }

        return features;
    }

    /**
     * Handle audio chunk, chunk is subdivided into frames.
     * Support energy caltulation for each chunk and notify event listener.
     * @param audioChunk audio chunk to handle, contain one or more frame
     */
    void handleAudioChunk(EPDAudioChunk audioChunk) {
        if (audioChunk == null) {
            return;
        }
        VbLog.d(LOGTAG, "handleAudioChunk, duration = " + audioChunk.getDuration());

        byte[] audioData = audioChunk.getBytesData();
        int chunkDuration =  audioChunk.getDuration();

        int chunkSize = audioData.length;
        // Frame length in bytes scaled from the chunk's duration: a 3200-byte chunk lasting 100 ms
        // gives 320-byte frames; the final frame may be shorter, and extracted tells
        // handleAudioFrame how much is valid.
        int frameSize = (chunkSize * this.frameSize) / chunkDuration; // Estimate frame size - 10 milliseconds
        byte[] frame = new byte[frameSize];

        fThresh = primFThreshold;
        sfmThresh = primSFMThreshold;

        for (int i = 0; i < chunkSize && isRunning();) {
            int extracted = Math.min(frameSize, chunkSize - i);

            nHandledFrames++;
            VbLog.d(LOGTAG, "--- handle frame " + nHandledFrames + " ---");
            System.arraycopy(audioData, i, frame, 0, extracted);
            i += extracted;
            ShortTermFeatures features = handleAudioFrame(frame, extracted, audioChunk.getFrequency());

            // Process first 30 frames to determine global thresholds
            if (!bStartOfSpeech && nHandledFrames < 30) {
                Min_E = Math.min(Min_E, features.dEnergy);
                Min_F = Math.min(Min_F, features.dFrequency);
                Min_SF = Math.min(Min_SF, features.dSFM);

                energyThresh = primEnergyThreshold * Math.log(Min_E);
            }

            // Analyze energy and the the SFM of this segement
            // Speech currently active ((E>Th || F>Th) && SFM>Th)
            if (((features.dEnergy - Min_E) > energyThresh
                    || (features.dFrequency - Min_F) > fThresh) &&
                     (features.dSFM - Min_SF) > sfmThresh) {
                nSpeechCount++;
                VbLog.d(LOGTAG, "Frame is marked as speech");

                // Track user speech at start of speech from random noise
                if (nSpeechCount > 5) {
                    nSilenceCount = 0;
                    // Notify user about speech in this frame
                    if (!bStartOfSpeech) {
                        bStartOfSpeech = true;
                        VbLog.d(LOGTAG, "Start of Speech");
                        if(epdListener != null) {
                            epdListener.onStartofSpeech(nHandledFrames * this.frameSize);
                        }
                    }
                }
            } else {
                VbLog.d(LOGTAG, "Frame is marked as silence");

                // Silent frames pull Min_E toward a running average: with Min_E 100, three earlier
                // silent frames and energy 200, the new Min_E is (300 + 200) / 4 = 125.
                Min_E = (Min_E * nSilenceCount + features.dEnergy) / (nSilenceCount + 1);
                energyThresh = primEnergyThreshold * Math.log(Min_E);

                nSilenceCount++;

                // Keep the speech counter while user only pauses briefly after start of speech
                if (!bStartOfSpeech || nSilenceCount > 10) {
                    // Reset speech counter
                    nSpeechCount = 0;
                }

                /* Stop signal processing, if required silence duration is reached (at
                   least sample count)
                 */
                if (nSilenceCount >= nEndOfSpeechFrame &&
                        bStartOfSpeech &&
                        !bEndOfSpeech) {
                    VbLog.d(LOGTAG, "End of Speech");
                    // Mark end of speech
                    bEndOfSpeech = true;

                    if(epdListener != null ) {
                        // Calculate end of speech
                        long eos = (nHandledFrames - nEndOfSpeechFrame) * this.frameSize;
                        // Notify stop of speech
                        epdListener.onEndOfSpeech(eos);
                    }
                }
            }
            VbLog.d(LOGTAG, "nSilenceCount: " + nSilenceCount);
            VbLog.d(LOGTAG, "nSpeechCount: " + nSpeechCount);
        }
    }

    /**
     * Linear rescale of the dB level: a level of 60 maps to (60 - 20) * 1.2817, about 51.27.
     */
    private double normalizeEnergy(double inputEnergy) {
        double normEnergy =  1.2816901408450705;
        return (inputEnergy - 20) * normEnergy;
    }

    /**
     * Both callbacks run on the detector's worker thread and receive a time in milliseconds
     * counted from the first frame of the run.
     */
    public interface EPDListener {
        void onStartofSpeech(long duration);
        void onEndOfSpeech(long duration);
    }

    /**
     * Called on the main thread once per frame with the rescaled energy level.
     */
    public interface EnergyCalculatorListener {
        void onEnergyAvailable(double energy);
    }
}
