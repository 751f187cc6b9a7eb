/*
 * Bundles audio from several channels into one chunk, with the sample or byte data laid out as
 * consecutive blocks, one per channel, and splits it back into single-channel AudioChunk objects.
 * All three public constructors funnel into one private constructor. It stores the channel count
 * and per-channel millisecond offsets, and hands the data itself to the superclass. The merging
 * constructor joins the given chunks' arrays in argument order and sets each offset to that
 * chunk's timestamp difference from the first chunk. getSingleChannelChunk later copies block
 * number channel out of whichever array is present.
 */
package com.ixnotec.dragon.toolkit.audio2;

import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.util2.checks.Checker;

/**
 * The MultiChannelAudioChunk class contains a chunk of the audio data from a multiple sources along with information
 * about it (timestamp, audio type).
 */
public class MultiChannelAudioChunk extends AbstractAudioChunk {

    /**
     * The number of multiple channels/sources whos audio is contained within this object
     */
    public final int      channelCount;
    
    /**
     * The offsets in ms of each channel/source
     */
    public final int[]    channelOffsetsMs;

    /**
     * Constructor.
     * @param audioType - Type of the audio data in the supplied array.
     * @param samples - The short array of interleaved samples.
     * @param channelCount - The number of channels present in this array of samples
     * @param speechStatus - MAY BE NULL if there is no speech associated with the audio buffer
     */
    public MultiChannelAudioChunk(AudioType audioType, short[] samples, int channelCount, SpeechStatus speechStatus) {
        // The duration audioType reports for the whole array is divided by the channel count, so
        // it describes one channel: 300 ms over 3 channels is stored as 100 ms. A channelCount of
        // zero throws ArithmeticException from this integer division. Offsets start as all zeros,
        // and the timestamp is the current uptime clock.
        this(audioType, samples, null, SystemClock.uptimeMillis(), audioType.getDuration(samples) / channelCount, channelCount, 
                new int[channelCount], speechStatus);
    }

    /**
     * Constructor.
     * @param audioType - Type of the audio data in the supplied array.
     * @param buffer - The byte array containing the raw audio data.
     * @param timestamp - The timestamp corresponding to the start of the audio data.
     * @param durationMs - The duration involved in ms from first listed channel NOT SUM OF ALL CHANNEL DURATIONS!!!
     * @param channelCount - The number of channels present in this array of samples
     * @param speechStatus - MAY BE NULL if there is no speech associated with the audio buffer
     */
    public MultiChannelAudioChunk(AudioType audioType, byte[] buffer, long timestamp, int durationMs, int channelCount,
            SpeechStatus speechStatus) {
        // No short array is kept on this path, all offsets are zero, and the caller's duration is
        // stored unchanged as the duration of one channel.
        this(audioType, null, buffer, timestamp, durationMs, channelCount, new int[channelCount], speechStatus);
    }

    /**
     * Constructor that merges a list of audio chunks; the first chunk supplies the type, timestamp, duration
     * and speech status.
     * 
     * @param audioChunks - The list of audio chunks to merge 
     */
    public MultiChannelAudioChunk(AudioChunk...audioChunks) {
        // If any chunk lacks shorts, the merged shorts are null, and likewise for bytes. The
        // channel count is the number of chunks. An empty argument list fails on index 0 with
        // ArrayIndexOutOfBoundsException.
        this(audioChunks[0].audioType, concatenateShorts(audioChunks), concatenateBytes(audioChunks), 
                audioChunks[0].audioTimestamp, audioChunks[0].audioDuration, audioChunks.length, 
                computeChannelOffsets(audioChunks), audioChunks[0].audioSpeechStatus);
    }

    /**
     * Either samples or buffer may be null; getSingleChannelChunk uses samples whenever they are
     * present.
     */
    private MultiChannelAudioChunk(AudioType audioType, short[] samples, byte[] buffer, long timestamp, int durationMs,
            int channelCount, int[] channelOffsetsMs, SpeechStatus speechStatus) {
        super(audioType, samples, buffer, timestamp, durationMs, speechStatus, null);
        this.channelCount = channelCount;
        this.channelOffsetsMs = channelOffsetsMs;
    }

    /**
     * Retrieves only the audio buffer with the specified channel 
     *
     * @param channel 0 to channelCount - 1
     * @return - The resulting data
     */
    public AudioChunk getSingleChannelChunk(int channel) {
        // Rejects indices outside 0 to channelCount - 1 before any slicing.
        Checker.checkArg("channel", "valid", channel >= 0 && channel < channelCount);

        if(audioShorts != null) {
            // retrieve the data for the requested channel
            int bufferSize = audioShorts.length / channelCount;
            short[] sampleBuffer = new short[bufferSize];
            System.arraycopy(audioShorts, channel * bufferSize, sampleBuffer, 0, bufferSize);
            // Keeps the combined chunk's start timestamp; the channel's entry in channelOffsetsMs
            // is not added.
            return new AudioChunk(audioType, sampleBuffer, audioTimestamp);
        } else {                
            // retrieve the data for the requested channel
            int bufferSize = audioBytes.length / channelCount;
            byte[] dataBuffer = new byte[bufferSize];
            System.arraycopy(audioBytes, channel * bufferSize, dataBuffer, 0, bufferSize);
            // The byte form passes the stored duration and speech status but no timestamp.
            return new AudioChunk(audioType, dataBuffer, audioDuration, audioSpeechStatus);
        }
    }

    /**
     * Simple function to compute the offset values based on timestamps
     * @param audioChunks
     */
    private static int[] computeChannelOffsets(AudioChunk... audioChunks) {
        // Offsets are timestamp differences from the first chunk, narrowed to int: chunks stamped
        // 1000, 1020 and 990 give offsets 0, 20 and -10.
        int[] offsets = new int[audioChunks.length];
        long firstTimestamp = audioChunks[0].audioTimestamp;
        offsets[0] = 0;
        for(int i=1; i<audioChunks.length; i++) {
            offsets[i] = (int) (audioChunks[i].audioTimestamp - firstTimestamp);
        }        
        return offsets;
    }

    /**
     * Sums the lengths in a first pass so only one array is allocated, then copies each chunk's
     * bytes end to end. It returns null as soon as any chunk has no byte data, so a mixed list
     * produces no byte buffer at all.
     */
    private static byte[] concatenateBytes(AudioChunk... audioChunks) {
        int len = 0;
        
        for (AudioChunk audioChunk: audioChunks) {
            if (audioChunk.audioBytes == null) {
                return null;
            }
            
            len += audioChunk.audioBytes.length;
        }

        byte[] concatData = new byte[len];
        int i = 0;
        
        for (AudioChunk audioChunk: audioChunks) {
            System.arraycopy(audioChunk.audioBytes, 0, concatData, i, audioChunk.audioBytes.length);
            i += audioChunk.audioBytes.length;
        }
        
        return concatData;
    }
  
    /**
     * Same two-pass concatenation as concatenateBytes, applied to the short arrays.
     */
    private static short[] concatenateShorts(AudioChunk... audioChunks) {
        int len = 0;
        
        for (AudioChunk audioChunk: audioChunks) {
            if (audioChunk.audioShorts == null) {
                return null;
            }
            
            len += audioChunk.audioShorts.length;
        }

        short[] concatData = new short[len];
        int i = 0;
        
        for (AudioChunk audioChunk: audioChunks) {
            System.arraycopy(audioChunk.audioShorts, 0, concatData, i, audioChunk.audioShorts.length);
            i += audioChunk.audioShorts.length;
        }
        
        return concatData;
    }
}
