package com.ixnotec.vb.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixnotec.vb.voiceid.BiometricModuleTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @Test
    public void recordingGivesAWavThatWavIOReadsBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BiometricModuleTest.microphone(500);
        final AtomicBoolean started = new AtomicBoolean(), finished = new AtomicBoolean();
        AudioRecorder recorder = new AudioRecorder(activity);
        recorder.startAudio(false, new AudioRecorderListener() {
            public void onStarted() { started.set(true); }
            public void onFinished() { finished.set(true); }
            public void onError() { }
            public void onUpdateVUMeter(double db) { }
        });
        BiometricModuleTest.run(1000, () -> false);
        recorder.endAudio();
        BiometricModuleTest.run(5000, finished::get);
        assertTrue(started.get());
        assertTrue(finished.get());

        byte[] wav = recorder.getAudio();
        WavIO reader = new WavIO();
        assertTrue(reader.readWaveHeader(new ByteArrayInputStream(wav)));
        assertEquals(1, reader.getChannels());
        assertEquals(recorder.getAudioFormat().getFrequency(), reader.getSamplesPerSecond());
        assertEquals(wav.length - 44, reader.getSampleToPlaySize());
        assertTrue(reader.getSampleToPlaySize() > 8000);
    }

    @Test
    public void wavIOConvertsPcmWholeFramesOfAnySizeAndCountsEachFileAlone() throws Exception {
        File dir = Files.createTempDirectory("wav").toFile();
        WavIO converter = new WavIO();
        // 400 bytes are 100 stereo 16-bit frames, then 400 mono 8-bit frames
        int[][] formats = { { 2, 16 }, { 1, 8 } };
        for (int[] format : formats) {
            File pcm = new File(dir, format[0] + ".pcm");
            Files.write(pcm.toPath(), new byte[400]);
            assertTrue(converter.setWAVHeadersFromPCM(pcm.getPath(), format[0], 8000, format[1]));
            assertTrue(converter.convertPCMtoWAV());
            converter.closeFile();
            byte[] wav = Files.readAllBytes(new File(dir, format[0] + ".wav").toPath());
            WavIO reader = new WavIO();
            assertTrue(reader.readWaveHeader(new ByteArrayInputStream(wav)));
            assertEquals(444, wav.length);
            assertEquals(400, reader.getSampleToPlaySize());
        }
    }
}
