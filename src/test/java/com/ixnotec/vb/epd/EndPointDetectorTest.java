/*
 * Robolectric tests of the end point detector. One feeds a synthetic recording, chunk by chunk,
 * through an audio source and checks the times reported for start and end of speech. The other
 * checks the features of single frames.
 */
package com.ixnotec.vb.epd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndPointDetectorTest {

    @Test
    public void findsStartAndEndOfSpeech() throws Exception {
        final CountDownLatch start = new CountDownLatch(1), end = new CountDownLatch(1);
        final AtomicLong startMs = new AtomicLong(), endMs = new AtomicLong();
        EPDAudioSourceImpl source = new EPDAudioSourceImpl();
        EndPointDetector detector = new EndPointDetector();
        // 400 ms of silence ends speech; the tone stops at 1200 ms, so the end is expected between
        // 1200 and 2000 ms.
        detector.setSilenceDuration(400);
        detector.registerAudioSource(source);
        detector.registerEPDListener(new EndPointDetector.EPDListener() {
            public void onStartofSpeech(long ms) { startMs.set(ms); start.countDown(); }
            public void onEndOfSpeech(long ms) { endMs.set(ms); end.countDown(); }
        });
        detector.startDetector();
        // 8 kHz 16-bit chunks of 20 ms: 0.4 s silence, 0.8 s of a voiced tone, 1.2 s silence
        java.util.Random noise = new java.util.Random(7);
        for (int chunk = 0; chunk < 120; chunk++) {
            byte[] pcm = new byte[320];
            for (int i = 0; i < 160; i++) {
                // n counts samples from the first chunk, so the tone's phase carries on across
                // chunk borders.
                int n = chunk * 160 + i;
                double v = noise.nextGaussian() * 20;
                // Chunks 20 to 59 carry the tone, from 400 to 1200 ms; the two sines together peak
                // at no more than 11000, within a short's range.
                if (chunk >= 20 && chunk < 60) v += 8000 * Math.sin(2 * Math.PI * 220 * n / 8000.0) + 3000 * Math.sin(2 * Math.PI * 660 * n / 8000.0);
                short s = (short) v;
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            source.createAudioChunk(pcm, pcm.length, 8000, 1, 16);
        }
        assertTrue(start.await(5, TimeUnit.SECONDS));
        assertTrue(end.await(5, TimeUnit.SECONDS));
        detector.stopDetector();
        // Start of speech may be found up to 100 ms before or 300 ms after the tone's onset at 400
        // ms.
        assertTrue("start " + startMs, startMs.get() >= 300 && startMs.get() <= 700);
        assertTrue("end " + endMs, endMs.get() >= 1200 && endMs.get() <= 2000);
    }

    @Test
    public void frameFeaturesTakeTheFftLengthAndEverySample() {
        EndPointDetector detector = new EndPointDetector();
        // 10 ms of a 1000 Hz tone at 16 kHz: 160 samples, zero padded to a 256-point FFT
        byte[] tone = new byte[320];
        for (int i = 0; i < 160; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 16000.0));
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        // A 256-point FFT at 16 kHz has bins 62.5 Hz wide, which is the tolerance used; 1000 Hz
        // falls exactly on bin 16.
        assertEquals(1000, detector.handleAudioFrame(tone, tone.length, 16000).dFrequency, 62.5);
        // 10 ms at 22050 Hz mono 16-bit is an odd 441 bytes
        byte[] odd = new byte[441];
        // In little-endian order the first sample is 16 << 8, which is 4096, and every other byte
        // is zero, so the energy is above zero only if that sample is read.
        odd[1] = 16;
        assertTrue(detector.handleAudioFrame(odd, odd.length, 22050).dEnergy > 0);
    }
}
