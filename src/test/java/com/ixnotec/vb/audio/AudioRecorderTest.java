/*
 * Robolectric tests of the audio recorder and its parts: a recording read back as a WAV, a stop
 * issued right after the start, a Bluetooth headset check that never connects, a stop of the
 * internal source while it is paused, and the conversion of raw PCM to WAV files. The recording
 * tests call BiometricModuleTest.microphone first. They wait through BiometricModuleTest.run,
 * which takes a limit in ms and a condition.
 */
package com.ixnotec.vb.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.ixnotec.vb.voiceid.BiometricModuleTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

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
        // The condition never holds, so this call is only a pause of up to 1000 ms while recording
        // goes on.
        BiometricModuleTest.run(1000, () -> false);
        recorder.endAudio();
        // After endAudio the test waits up to 5000 ms for onFinished.
        BiometricModuleTest.run(5000, finished::get);
        assertTrue(started.get());
        assertTrue(finished.get());

        byte[] wav = recorder.getAudio();
        WavIO reader = new WavIO();
        assertTrue(reader.readWaveHeader(new ByteArrayInputStream(wav)));
        assertEquals(1, reader.getChannels());
        assertEquals(recorder.getAudioFormat().getFrequency(), reader.getSamplesPerSecond());
        // Everything after a 44-byte header must count as samples, and there must be more than
        // 8000 bytes of them.
        assertEquals(wav.length - 44, reader.getSampleToPlaySize());
        assertTrue(reader.getSampleToPlaySize() > 8000);
    }

    @Test
    public void aStopRightAfterTheStartEndsTheRecording() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BiometricModuleTest.microphone(500);
        final AtomicBoolean ended = new AtomicBoolean();
        AudioRecorder recorder = new AudioRecorder(activity);
        // Either onFinished or onError counts as ended; the test only needs the recording to come
        // to an end.
        recorder.startAudio(false, new AudioRecorderListener() {
            public void onStarted() { }
            public void onFinished() { ended.set(true); }
            public void onError() { ended.set(true); }
            public void onUpdateVUMeter(double db) { }
        });
        // before the main looper has set up the source's worker
        recorder.endAudio();
        BiometricModuleTest.run(5000, ended::get);
        assertTrue(ended.get());
    }

    @Test
    public void aHeadsetThatNeverConnectsLeavesNoReceiverBehind() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The audio manager is set up as if a Bluetooth headset were present, but nothing here
        // ever reports a SCO connection.
        audio.setBluetoothA2dpOn(true);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        final CountDownLatch decided = new CountDownLatch(1);
        // The flag starts as true, so a false can only come from the callback.
        final AtomicBoolean bluetooth = new AtomicBoolean(true);
        BluetoothRecordingManager.checkAndRecord(activity, flag -> { bluetooth.set(flag); decided.countDown(); });
        assertTrue(decided.await(5, TimeUnit.SECONDS));
        assertFalse(bluetooth.get());
        // Once the decision is made, no receiver for SCO audio state updates may stay registered.
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        }
    }

    @Test
    public void theInternalSourceStopsPromptlyWhilePausedAndEndsItsStream() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BiometricModuleTest.microphone(500);
        IMicroPhoneAudioSource source = AudioSourceFactory.getAudioSourceInstance(activity, AudioFormat.Mono8KPCM16,
                EPDSolution.Options.USE_INTERNAL_SOLUTION, false, 1000);
        source.startRecording();
        BiometricModuleTest.run(300, () -> false);
        // The stop is issued while the source is paused and must return within 1000 ms, measured
        // with nanoTime divided down to ms.
        source.pauseRecording();
        long begin = System.nanoTime();
        source.stopRecording();
        assertTrue((System.nanoTime() - begin) / 1000000 < 1000);
        byte[] data = new byte[8192];
        int read = 0;
        // A read of 0 means no data yet and -1 marks the end of the stream; up to 2000 reads, with
        // a 20 ms sleep after each empty one, leave about 40 s for the end to arrive.
        for (int i = 0; i < 2000 && read != -1; i++) {
            read = source.getAudioBuffer(data.length, data);
            if (read == 0) Thread.sleep(20);
        }
        assertEquals(-1, read);
    }

    @Test
    public void wavIOConvertsPcmWholeFramesOfAnySizeAndCountsEachFileAlone() throws Exception {
        File dir = Files.createTempDirectory("wav").toFile();
        // One converter serves both files, so the second file's sizes show that its counts start
        // again for each file.
        WavIO converter = new WavIO();
        // 400 bytes are 100 stereo 16-bit frames, then 400 mono 8-bit frames
        int[][] formats = { { 2, 16 }, { 1, 8 } };
        for (int[] format : formats) {
            File pcm = new File(dir, format[0] + ".pcm");
            // 400 zero bytes: a stereo 16-bit frame takes 4 bytes and a mono 8-bit frame takes 1.
            Files.write(pcm.toPath(), new byte[400]);
            assertTrue(converter.setWAVHeadersFromPCM(pcm.getPath(), format[0], 8000, format[1]));
            assertTrue(converter.convertPCMtoWAV());
            converter.closeFile();
            // The WAV is written beside the PCM, with the same base name.
            byte[] wav = Files.readAllBytes(new File(dir, format[0] + ".wav").toPath());
            WavIO reader = new WavIO();
            assertTrue(reader.readWaveHeader(new ByteArrayInputStream(wav)));
            // 444 bytes are the 400 data bytes after a 44-byte header, the same for both formats
            // because 400 bytes hold a whole number of frames in each.
            assertEquals(444, wav.length);
            assertEquals(400, reader.getSampleToPlaySize());
        }
    }
}
