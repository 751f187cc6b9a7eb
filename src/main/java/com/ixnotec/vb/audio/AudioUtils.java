/*
 * Byte-level helpers for little-endian PCM audio: they unpack 2- and 4-byte integers, pack ints
 * and shorts, convert between byte arrays and 16-bit sample arrays, build a 44-byte WAV header,
 * and compute a scaled level from 16-bit samples. createWaveHeader uses intToByteArray and
 * shortToByteArray for its little-endian number fields.
 */
package com.ixnotec.vb.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AudioUtils {
    /**
     * Reads b[0] as the low byte and b[1] as the high byte, both unsigned; for example, {0x40,
     * 0x1F} gives 0x1F40 = 8000.
     */
    public static int byteArrayToInt(byte[] b) {
        int i0 = b[0] & 0xFF;
        int i1 = b[1] & 0xFF;
        int result = i1 << 8 | i0;
        return result;
    }

    /**
     * Reads the first four bytes little-endian into a long without sign extension, so four 0xFF
     * bytes give 4294967295 rather than -1; fewer than four bytes throws.
     */
    public static long byteArrayToLong(byte[] b) {
        long value = 0;
        int i = 0;
        for (int shift = 0; shift < 32; shift +=8) {
             value |= (long)(b[i] & 0xff) << shift;
            i++;
        }
        return  value;
    }


    /**
     * @param sampleRate sample rate expressed in Hertz
     * @param nChannel number of channels (1 = mono, 2 = stereo ...)
     * @param bitsPerSample number of bits per sample (16 or 8)
     * @param totalAudioLen length of pure audio data in bytes (e.g. 3600284 bytes)
     * @return a valid wav file header.
     */
    public static byte[] createWaveHeader(int sampleRate, int nChannel, int bitsPerSample, int totalAudioLen) {
        final int FMT_CHUNK_SIZE = 16;

        // The RIFF size counts everything after the first 8 header bytes, which is 36 header bytes
        // plus the data; for example, 16000 data bytes give 16036.
        int totalDataLen = totalAudioLen + FMT_CHUNK_SIZE + 20;

        // For example, 8000 Hz 16-bit mono gives 8000*16*1/8 = 16000 bytes per second and a block
        // align of 2.
        int bytesPerSec = sampleRate * bitsPerSample * nChannel / 8;
        short blockAlign = (short) (nChannel * bitsPerSample / 8);

        // The fields below fill exactly 44 bytes. The buffer's own byte order does not matter,
        // because every number is already packed little-endian.
        ByteBuffer header = ByteBuffer.allocate(44);

        header.put("RIFF".getBytes());                          // RIFF/WAVE header
        header.put(intToByteArray(totalDataLen), 0, 4);
        header.put("WAVE".getBytes(), 0, 4);
        header.put("fmt ".getBytes(), 0, 4);
        header.put(intToByteArray(FMT_CHUNK_SIZE), 0, 4);       // chunk size
        header.put(shortToByteArray((short) 1), 0, 2);          // format
        header.put(shortToByteArray((short) nChannel), 0, 2);
        header.put(intToByteArray(sampleRate), 0, 4);
        header.put(intToByteArray(bytesPerSec), 0, 4);
        header.put(shortToByteArray(blockAlign), 0, 2);         // block align
        header.put(shortToByteArray((short) bitsPerSample), 0, 2); // bits per sample
        header.put("data".getBytes(), 0, 4);
        header.put(intToByteArray(totalAudioLen), 0, 4);

        return header.array();
    }

    /**
     * Sums the squares of little-endian 16-bit samples over the first bufferReadResult bytes,
     * takes 10*log10 of the mean square, subtracts 20 and scales by about 1.28. For example, one
     * sample of 1000 gives 60, then 40, then about 51.27. An even byte count is expected; all-zero
     * samples give negative infinity and a zero count gives NaN.
     */
    public static double calcolaPotenza(byte[] buffer, int bufferReadResult) {
        double dbSum = 0;
        short sample;
        for (int i = 0; i < bufferReadResult; i += 2) {
            sample = (short) ((buffer[i + 1] & 0xff) << 8 | buffer[i] & 0xff);
            double pow = Math.pow(sample, 2);
            dbSum += pow;
        }
        double rmsDb = Math.log10(dbSum / (bufferReadResult / 2)) * 10;
        rmsDb -= 20;    //-20 si adegua x far rientrare nella vumetro
        rmsDb *= 1.2816901408450705; //si adegua al sonoro
        return rmsDb;
    }

    /**
     * Pairs bytes little-endian into samples, dropping a trailing odd byte; null or empty input
     * returns null.
     */
    public static short[] convToShortArr(byte[] data) {
        if (data != null && data.length > 0) {
            short[] shorts = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            return shorts;
        } else {
            return null;
        }
    }

    /**
     * The inverse of convToShortArr: each sample is written as its low byte, then its high byte.
     */
    public static byte[] convToByteArr(short[] buffer) {
        if (buffer != null && buffer.length > 0) {
            byte [] bytes = new byte[buffer.length * 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer);
            return bytes;
        } else {
            return null;
        }
    }

    /**
     * Little-endian; for example, 16000 (0x3E80) gives {0x80, 0x3E, 0, 0}.
     */
    public static byte[] intToByteArray(int i) {
        byte[] b = new byte[4];
        b[0] = (byte) (i & 0x00FF);
        b[1] = (byte) ((i >> 8) & 0x000000FF);
        b[2] = (byte) ((i >> 16) & 0x000000FF);
        b[3] = (byte) ((i >> 24) & 0x000000FF);
        return b;
    }

    /**
     * Low byte first, so 1 gives {1, 0}.
     */
    public static byte[] shortToByteArray(short data) {
        return new byte[]{(byte) (data & 0xff), (byte) ((data >>> 8) & 0xff)};
    }
}
