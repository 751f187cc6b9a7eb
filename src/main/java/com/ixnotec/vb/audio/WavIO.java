/*
 * Writes PCM audio into a canonical 44-byte RIFF/WAVE file, and reads the same header layout back
 * from a stream. setWAVHeadersFromPCM must run first. It opens outFile, writes the header and
 * records the file offsets of the RIFF chunk-size field and the data-size field. Each saveData
 * call, made directly or through convertPCMtoWAV (which loads a whole raw file), adds to the
 * running data size. save then patches both size fields before appending the samples, so the
 * header matches the data written so far after each call. closeFile ends the sequence, and every
 * multi-byte header field is little-endian.
 */
package com.ixnotec.vb.audio;

import android.util.Log;

import com.ixnotec.vb.VbLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class WavIO {
    private static final String LOGTAG = "WAVIO";

    // RIFF chunk
    private long myChunkSize;
    private int myFormat;

    // SubChunk 1
    private long mySubChunk1Size;
    private int myChannels;
    private long mySampleRate;
    private long myByteRate;
    private int myBlockAlign;
    private int myBitsPerSample;

    // SubChunk 2
    private long myDataSize;
    /**
     * Holds the buffer last passed to saveData (the same array, not a copy) or the bytes loaded by
     * convertPCMtoWAV; save writes its first dataLen bytes.
     */
    public byte[] myData;

    // Path of the wav file from which the header and data will be loaded/stored
    private String myPath = null;

    // Path of the wav file when PCM -> WAV conversion is done
    private String myPathOut = null;

    /**
     * Becomes true only after the header has been written without an exception; convertPCMtoWAV
     * refuses to run while it is false.
     */
    private boolean wavHeadersSet;

    /**
     * Byte offset of the RIFF chunk-size field (4 in the written header), and below it the offset
     * of the data-size field (40); save seeks back to both to rewrite them after each append.
     */
    private long myChunkSizeOffset;
    private long myDataSizeOffset;
    /**
     * Zero means no sample data has been written yet; afterwards it is the end of the last data
     * write, where the next block is appended.
     */
    private long myDataOffset = 0;

    /**
     * Opened by setWAVHeadersFromPCM and kept open across saveData calls until closeFile.
     */
    RandomAccessFile outFile = null;

    /**
     * Constructor without arguments, use setPath() method instead to
     * set the Path of the wave file.
     */
    public WavIO()
    {
        myDataSize = 0;

        myPath = "";
        setupIVars();
    }

    /**
     * Constructor with argument path
     */
    public WavIO(String path)
    {
        myDataSize = 0;

        myPath = path;
        setupIVars();
    }

    /**
     * @param path
     *            the path to the file used to set the wav headers. This method
     *            must be called right before converting PCM to WAV.
     */
    public boolean setWAVHeadersFromPCM(String path, int out_channel, long out_sample_rate, int out_sample_bits_width)
    {
        // A ".pcm" path gets an output path with every ".pcm" in it replaced by ".wav"; any other
        // path is used as both input and output.
        if (path.endsWith(".pcm")) {
            myPathOut = path.replace(".pcm", ".wav");
            myPath = path;
        }
        else {
            myPathOut = path;
            myPath = path;
        }

        myFormat = 1; // PCM
        myChannels = out_channel;
        mySampleRate = out_sample_rate;
        myBitsPerSample = out_sample_bits_width;
        // Integer division drops partial bytes: 16000 Hz, 1 channel and 16 bits give a byte rate
        // of 16000*1*2 = 32000 and a block align of 2.
        myByteRate = out_sample_rate * out_channel * (myBitsPerSample / 8);
        myBlockAlign = out_channel * (myBitsPerSample / 8);
        mySubChunk1Size = 16L;

        myDataOffset = 0;
        myDataSize = 0;

        try {
            // Mode "rws" opens the file for reading and writing, with each update written
            // synchronously to storage, and creates the file if it is absent; an existing file is
            // emptied first. An open failure is only logged here.
            outFile = new RandomAccessFile(myPathOut, "rws");
            outFile.setLength(0);
        }
        catch (IOException e1) {
            VbLog.d(LOGTAG, "Exception thrown while creating outFile in \" rws mode\".");
            e1.printStackTrace();
        }

        // Write the wav header info

        try {
            outFile.writeBytes("RIFF");
            // The number of bytes (minus 8) in the rest of the file, only known at the end of the recording (for now)
            myChunkSizeOffset = outFile.getFilePointer();
            // Placeholder value; save overwrites these four bytes once the data size is known.
            outFile.write(intToByteArray((int)myChunkSize), 0, 4);

            outFile.writeBytes("WAVE");

            outFile.writeBytes("fmt ");
            // Wave header: fmt sub-chunk size in bytes (16 for PCM)
            outFile.write(intToByteArray((int)mySubChunk1Size), 0, 4);

            // Wave header: audio format (1 for PCM)
            outFile.write(shortToByteArray((short)myFormat), 0, 2);

            // Wave header: Number of channels
            outFile.write(shortToByteArray((short)myChannels), 0, 2);

            // Wave header: sample rate for this audio format
            outFile.write(intToByteArray((int)mySampleRate), 0, 4);

            // Wave header: byte rate, byteRate = nChannels * sampleRate * bytesPerSample. (in bytes/second)
            outFile.write(intToByteArray((int)myByteRate), 0, 4);

            // Wave header: nChannels * bytesPerSample = nBytes in a frame (block align)
            outFile.write(shortToByteArray((short)myBlockAlign), 0, 2);

            // Wave header: bits per Sample
            outFile.write(shortToByteArray((short)myBitsPerSample), 0, 2);

            outFile.writeBytes("data");

            // The data-size field is not written here, so the header ends after "data" at offset
            // 40. The first save fills bytes 40 to 43, which leaves the file pointer at 44, where
            // the samples start.
            myDataSizeOffset = outFile.getFilePointer();
        }
        catch (Exception ex) {
            // wavHeadersSet keeps its previous value, so a failed header on a fresh instance
            // blocks convertPCMtoWAV.
            return false;
        }

        wavHeadersSet = true;

        return true;
    }

    /**
     * Reads the fields in fixed order, assuming a 16-byte fmt chunk followed directly by the data
     * chunk. Only the "RIFF" and "WAVE" tags are compared; the "fmt " and "data" tags are read and
     * skipped. On success the stream sits at the first sample byte, ready for readData. Fields
     * parsed before a mismatch stay updated.
     */
    public boolean readWaveHeader(InputStream in_stream)
    {
        byte[] myBytes = new byte[4];
        byte[] myShorts = new byte[2];
        String myStr;
        boolean result = false;

        try {
            // Read the RIFF header "RIFF"
            in_stream.read(myBytes);
            myStr = new String(myBytes);
            if (!"RIFF".equals(myStr)) {
                return false;
            }

            // Read the ChunkSize
            in_stream.read(myBytes);
            myChunkSize = byteArrayToLong(myBytes);

            // Read the Format "WAVE"
            in_stream.read(myBytes);
            myStr = new String(myBytes);
            if (!"WAVE".equals(myStr)) {
                return false;
            }

            // Read the SubChunk1 Id "fmt "
            in_stream.read(myBytes);

            // Read the SubChunk1 Size
            in_stream.read(myBytes);
            mySubChunk1Size = byteArrayToLong(myBytes);

            // Read the AudioFormat
            in_stream.read(myShorts);
            myFormat = byteArrayToInt(myShorts);

            // Read the number of Channels
            in_stream.read(myShorts);
            myChannels = byteArrayToInt(myShorts);

            // Read the Sample Rate
            in_stream.read(myBytes);
            mySampleRate = byteArrayToLong(myBytes);

            // Read the Byte Rate
            in_stream.read(myBytes);
            myByteRate = byteArrayToLong(myBytes);

            // Read the Block Align
            in_stream.read(myShorts);
            myBlockAlign = byteArrayToInt(myShorts);

            // Read the Bits per Sample
            in_stream.read(myShorts);
            myBitsPerSample = byteArrayToInt(myShorts);

            // Read the "data" Label
            in_stream.read(myBytes);

            // Read the Data Size
            in_stream.read(myBytes);
            myDataSize = byteArrayToLong(myBytes);

            result = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    public void closeFile()
    {
        try {
            outFile.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Size of the data chunk in bytes, as parsed by readWaveHeader or accumulated by saveData.
     */
    public long getSampleToPlaySize()
    {
        return myDataSize;
    }

    public int getChannels()
    {
        return myChannels;
    }

    public int getSamplesPerSecond()
    {
        return (int)mySampleRate;
    }

    public int getBitsPerSample()
    {
        return myBitsPerSample;
    }

    /**
     * Loads the whole file at myPath into memory and writes it as one block. The frame count is
     * the length over the block align: mono 16-bit 32000 bytes give 16000 frames and a dataLen of
     * 32000.
     */
    public boolean convertPCMtoWAV()
    {
        myData = readFileContents(myPath);

        if (myPath == null || myData == null || !wavHeadersSet) {
            VbLog.e(LOGTAG,"The conversion could not be performed, check the filePath and make sure to setup the WAV headers.");
            return false;
        }

        this.saveData(myData, myData.length / myBlockAlign);

        return true;
    }

    /**
     * Reads at most maxLength bytes, always stored from buffer index 0; returns the count read, or
     * -1 at end of stream or on an exception.
     */
    public int readData(InputStream in_stream, byte[] buffer, int maxLength)
    {
        int raw_data_length = 0;

        try {
            raw_data_length = in_stream.read(buffer, 0, maxLength);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

        return raw_data_length;
    }

    public boolean saveData(byte[] buf, final int frame_no)
    {
        if (myPath == null || buf == null || myPathOut == null) {
            VbLog.e(LOGTAG, "saveData failed.");
            return false;
        }

        // Sizes add up across calls: frames times channels times bytes per sample. With mono
        // 16-bit, 16000 frames add 32000 bytes, and the chunk size becomes 16 + 8 + 4 + (32000 +
        // 8) = 32036, which is the file length of 44 + 32000 minus the 8-byte RIFF preamble.
        int dataLen = frame_no * myChannels * (myBitsPerSample / 8);
        myDataSize += dataLen;
        myChunkSize = mySubChunk1Size + 8 + 4 + (myDataSize + 8);

        myData = buf;

        return save(dataLen);
    }


    public String getPath()
    {
        return myPath;
    }


    public void setPath(String path)
    {
        myPath = path;
    }


    private void setupIVars()
    {
        wavHeadersSet = false;
    }

    /**
     * Rewrites both size fields before writing the samples, so the header describes all data
     * written so far; returns false on any I/O error.
     */
    private boolean save(int dataLen)
    {
        try {
            outFile.seek(myChunkSizeOffset);
            outFile.write(intToByteArray((int)myChunkSize), 0, 4);

            outFile.seek(myDataSizeOffset);
            outFile.write(intToByteArray((int)myDataSize), 0, 4);

            // the first write goes right after the header; later writes continue at the saved offset
            if (myDataOffset == 0) {
                outFile.write(myData, 0, dataLen);
                myDataOffset = outFile.getFilePointer();
            }
            else {
                // Seeking is needed here because the header patches above moved the pointer back
                // to offset 44.
                outFile.seek(myDataOffset);
                outFile.write(myData, 0, dataLen);
                myDataOffset = outFile.getFilePointer();
            }
        }
        catch (Exception err) {
            VbLog.d(LOGTAG, "Exception thrown when saving audio buffer data");
            err.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Formats the header fields as an HTML string, with a line break between fields.
     */
    public String getSummary()
    {
        return "<html>" + "Format: " + myFormat + "<br>" + "Channels: " + myChannels + "<br>" + "SampleRate: " + mySampleRate + "<br>" + "ByteRate: " + myByteRate + "<br>" + "BlockAlign: " + myBlockAlign + "<br>" + "BitsPerSample: " + myBitsPerSample + "<br>" + "DataSize: " + myDataSize + "</html>";
    }


    /**
     * Builds an unsigned little-endian 16-bit value from the first two bytes: {0x40, 0x1F} gives
     * 0x1F40 = 8000.
     */
    public static int byteArrayToInt(byte[] b)
    {
        return b[0] & 0xFF | (b[1] & 0xFF) << 8;
    }

    /**
     * Builds an unsigned little-endian 32-bit value from the first four bytes into a long, so
     * values at or above 2^31 stay positive: {0x44, 0xAC, 0, 0} gives 44100.
     */
    public static long byteArrayToLong(byte[] b)
    {
        int shift = 0;
        long result = 0;

        int i = 0;
        while (shift < 32) {
            result |= (long)(b[i] & 0xFF) << shift;
            shift += 8;
            i++;
        }

        return result;
    }


    public RandomAccessFile getFile()
    {
        return outFile;
    }


    /**
     * Returns the file's whole content, or null when it cannot be opened; the length is cast to
     * int, so the file must fit in one array.
     */
    public static final byte[] readFileContents(String filename)
    {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(filename, "r");
        }
        catch (FileNotFoundException fnfEx) {
            Log.d(LOGTAG, "File '" + filename + "' not found.");
        }
        byte buf[] = null;
        if (file == null) {
            return buf;
        }
        try {
            buf = new byte[(int)file.length()];
            file.readFully(buf);
            file.close();
        }
        catch (IOException Ex) {
            Log.d(LOGTAG, "Unable to load file '" + filename + "'.");
            try {
                file.close();
            }
            catch (IOException closeEx) {
                // the load has already failed
            }
        }

        return buf;
    }

    /**
     * Splits an int little-endian, low byte first: 32036 (0x7D24) becomes {0x24, 0x7D, 0, 0}.
     */
    private static byte[] intToByteArray(int i)
    {
        byte[] b = new byte[4];

        b[0] = (byte)(i & 0xFF);
        b[1] = (byte)((i >> 8) & 0xFF);
        b[2] = (byte)((i >> 16) & 0xFF);
        b[3] = (byte)((i >> 24) & 0xFF);

        return b;
    }


    /**
     * The short is widened with sign extension before the shift, but the 0xff mask keeps only its
     * own two bytes, so -1 becomes {0xFF, 0xFF} and 1 becomes {0x01, 0x00}.
     */
    public static byte[] shortToByteArray(short data)
    {
        return new byte[]{
            (byte)(data & 0xff),
            (byte)((data >>> 8) & 0xff)
        };
    }

}
