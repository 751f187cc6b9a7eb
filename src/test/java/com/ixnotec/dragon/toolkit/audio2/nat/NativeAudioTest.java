/*
 * Robolectric tests of the native audio manager, which reads and writes files named by environment
 * variables. A test writes PCM into the input file, the recorder source takes it in real time, and
 * await moves Robolectric's clock along while it waits. The first test chains the source through
 * an energy calculator, the encoder pipe and the end pointer into a sink, and checks that start
 * and end of speech are found. The second plays the recording through a player sink and compares
 * the output file with the input byte for byte. The third starts source and player twice, then
 * asks a separate device for a recorder it can't create.
 */
package com.ixnotec.dragon.toolkit.audio2.nat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.audio2.AudioChunk;
import com.ixnotec.dragon.toolkit.audio2.AudioType;
import com.ixnotec.dragon.toolkit.audio2.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio2.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio2.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio2.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio2.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio2.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio2.sources.SingleSinkSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {

    /** 16 kHz PCM: silence, a loud tone, silence, as the microphone replacement plays it. */
    static byte[] speechFile(int silenceMs, int toneMs, int afterMs) {
        // Sixteen samples per millisecond at 16 kHz; speechFile(300, 600, 600) gives 1500 ms,
        // 24000 samples and 48000 bytes, all zero except the tone.
        int total = (silenceMs + toneMs + afterMs) * 16;
        byte[] pcm = new byte[total * 2];
        // In that example the tone runs from sample 4800 up to, but not including, sample 14400.
        for (int i = silenceMs * 16; i < (silenceMs + toneMs) * 16; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian 16-bit samples: the low byte comes first, then the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Lets the device replacement run in real time while Robolectric's clock follows it. */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s, each moving Robolectric's clock as far as the
        // real sleep; the condition is checked once more after the loop, so a change in the last
        // round still counts.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void recordingThroughThePipesFindsStartAndEndOfSpeech() throws Exception {
        // The input is written before the source records: 300 ms of silence, 600 ms of tone, 600
        // ms of silence.
        try (FileOutputStream out = new FileOutputStream(System.getenv("DMT_AUDIO_INPUT"))) {
            out.write(speechFile(300, 600, 600));
        }
        final CountDownLatch start = new CountDownLatch(1), end = new CountDownLatch(1);
        // Callbacks may arrive on threads other than the test's, so results go into latches and
        // copy-on-write lists.
        final List<Float> energies = new CopyOnWriteArrayList<Float>();
        NativeAudioManager manager = new NativeAudioManager();
        RecorderSource<AudioChunk> source = manager.createRecorderSource(AudioType.PCM_16k);
        AudioEnergyCalculatorPipe energy = new AudioEnergyCalculatorPipe((level, clip) -> energies.add(level));
        energy.connectAudioSource(source);
        // Each pipe is connected to the one before it, so source, energy calculator, encoder, end
        // pointer and sink form one chain.
        SpeexEncoderPipe vad = new SpeexEncoderPipe(1, 0, 10, 15, 7, 0, 10, 5, 35);
        vad.connectAudioSource(energy);
        EndPointerPipe endPointer = new EndPointerPipe(new SpeechDetectionListener() {
            public void onStartOfSpeech() { start.countDown(); }
            public void onEndOfSpeech() { end.countDown(); }
        });
        endPointer.connectAudioSource(vad);
        final List<AudioChunk> chunks = new CopyOnWriteArrayList<AudioChunk>();
        // The sink takes chunks until takeAudioChunk returns null, so a notice that covers several
        // chunks loses none.
        endPointer.connectAudioSink(new SingleSinkSource.Sink<AudioChunk>() {
            public void chunksAvailable(SingleSinkSource<AudioChunk> s) {
                AudioChunk c;
                while ((c = s.takeAudioChunk()) != null) chunks.add(c);
            }
            public void sourceClosed(SingleSinkSource<AudioChunk> s) { }
        });
        source.startRecording(null);
        // End of speech is awaited only after start, and each wait has its own budget of about 5
        // s.
        assertTrue(await(() -> start.getCount() == 0));
        assertTrue(await(() -> end.getCount() == 0));
        source.stopRecording();
        manager.release();
        // At least ten chunks, and their timestamps must join: the first ends where the second
        // begins.
        assertTrue(chunks.size() >= 10);
        assertEquals(chunks.get(0).audioEndTimestamp, chunks.get(1).audioTimestamp);
        // At least one energy level is expected for each chunk that reached the sink.
        assertTrue(energies.size() >= chunks.size());
    }

    @Test
    public void recordedAudioPlaysThroughTheDevice() throws Exception {
        // 500 ms of tone with no silence: 8000 samples, 16000 bytes.
        byte[] input = speechFile(0, 500, 0);
        try (FileOutputStream out = new FileOutputStream(System.getenv("DMT_AUDIO_INPUT"))) {
            out.write(input);
        }
        // no output from an earlier run may count as played
        final File outputFile = new File(System.getenv("DMT_AUDIO_OUTPUT"));
        Files.deleteIfExists(outputFile.toPath());
        final CountDownLatch stopped = new CountDownLatch(1);
        NativeAudioManager manager = new NativeAudioManager();
        RecorderSource<AudioChunk> source = manager.createRecorderSource(AudioType.PCM_16k);
        PlayerSink player = manager.createPlayerSink(AudioType.PCM_16k);
        final List<AudioChunk> played = new CopyOnWriteArrayList<AudioChunk>();
        // The player takes its chunks straight from the recorder source, with no pipes in between.
        player.startPlaying(source, new PlayerSink.Listener() {
            public void onStarted(PlayerSink sink) { }
            public void onChunksPlayed(PlayerSink sink, List<AudioChunk> chunks) { played.addAll(chunks); }
            public void onStopped(PlayerSink sink) { stopped.countDown(); }
        });
        source.startRecording(null);
        // Recording goes on until the output file has grown to the input's size, and only then is
        // it stopped.
        assertTrue(await(() -> outputFile.length() >= input.length));
        source.stopRecording();
        // The file is read only after onStopped has arrived.
        assertTrue(await(() -> stopped.getCount() == 0));
        manager.release();
        byte[] output = Files.readAllBytes(outputFile.toPath());
        assertTrue(output.length >= input.length);
        // The output may be longer than the input, but its first 16000 bytes must equal the input.
        assertArrayEquals(input, Arrays.copyOf(output, input.length));
        assertTrue(played.size() > 0);
    }

    @Test
    public void sourceAndPlayerStartAgainAndAFailedDeviceGivesNoRecorder() throws Exception {
        // The counters add up over both rounds, so round n expects each of them to be n.
        final AtomicInteger recording = new AtomicInteger(), playing = new AtomicInteger(), stopped = new AtomicInteger();
        RecorderSource.Listener<AudioChunk> recorderListener = new RecorderSource.Listener<AudioChunk>() {
            public void onStarted(RecorderSource<AudioChunk> s) { recording.incrementAndGet(); }
            public void onStopped(RecorderSource<AudioChunk> s) { }
            public void onError(RecorderSource<AudioChunk> s) { }
        };
        NativeAudioManager manager = new NativeAudioManager();
        RecorderSource<AudioChunk> source = manager.createRecorderSource(AudioType.PCM_16k);
        PlayerSink player = manager.createPlayerSink(AudioType.PCM_16k);
        for (int round = 1; round <= 2; round++) {
            final int expected = round;
            // Each round gets a new player listener, while both starts of the source get the same
            // recorder listener.
            player.startPlaying(source, new PlayerSink.Listener() {
                public void onStarted(PlayerSink sink) { playing.incrementAndGet(); }
                public void onChunksPlayed(PlayerSink sink, List<AudioChunk> chunks) { }
                public void onStopped(PlayerSink sink) { stopped.incrementAndGet(); }
            });
            source.startRecording(recorderListener);
            // Both onStarted calls must arrive before the stop; in the second round this shows
            // that a stopped source and player can start again.
            assertTrue(await(() -> recording.get() == expected && playing.get() == expected));
            source.stopRecording();
            assertTrue(await(() -> stopped.get() == expected));
        }
        manager.release();

        // a recorder the device can't create is none
        NativeAudioImpl device = new NativeAudioImpl();
        // This device is initialized apart from the manager released above, and createRecorder(0)
        // must return null.
        assertTrue(device.initialize());
        assertNull(device.createRecorder(0));
        device.release();
    }
}
