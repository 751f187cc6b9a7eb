/*
 * Drives BiometricModule the way its JavaScript caller would, on Robolectric and against the NSS
 * server replacement that VoiceIdStart provides. Before each test, launch starts that server if
 * needed, launches the activities and takes the module from the app's packages. Each call gets a
 * fresh JsPromise. Speech is faked with a sine tone on the shadow microphone: 440 Hz to enroll and
 * to match, and 1900 Hz for a mismatch.
 */
package com.ixnotec.vb.voiceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.ixnotec.vb.voiceid.nss.tasks.NssTaskUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class BiometricModuleTest {

    private MainActivity activity;
    private BiometricModule module;

    @Before
    public void launch() throws Exception {
        // This runs first so that nss.server.url already names the replacement when the activity
        // and module are created.
        VoiceIdStart.serverReplacement();
        activity = VoiceIdStart.launchMainActivity();
        module = VoiceIdStart.biometricModule(activity);
    }

    /** The microphone hears a tone of the given frequency. */
    public static void microphone(final double hertz) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Writes 16-bit samples, low byte first. The bound fills only whole pairs, so an
                // odd last byte is left unwritten even though the full size is reported.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    // The sample index keeps counting across reads, so the tone stays continuous.
                    // At the 8000-per-second rate used here, 440 Hz repeats about every 18.2
                    // samples.
                    short s = (short) (9000 * Math.sin(2 * Math.PI * hertz * sample++ / 8000.0));
                    buffer[i] = (byte) s;
                    buffer[i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    /** Runs the main looper through the given time, or until the condition holds. */
    public static void run(long millis, java.util.function.BooleanSupplier until) throws InterruptedException {
        // Each pass advances the looper clock by 20 ms, so 1500 ms allows at most 75 passes. The
        // real 2 ms sleep lets work on other threads progress between passes.
        for (long t = 0; t < millis && !until.getAsBoolean(); t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    /**
     * The result is read as soon as the method returns, with no looper step in between.
     */
    private JsPromise call(java.util.function.Consumer<JsPromise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        return promise;
    }

    private void record(double hertz) throws InterruptedException {
        microphone(hertz);
        // Emptied first so that the wait below ends only once the new recording has been stored.
        NssTaskUtils.setRecordedAudio("");
        assertEquals(true, call(module::startAudio).value);
        run(1500, () -> false);
        call(module::stopAudio);
        run(5000, () -> !NssTaskUtils.getRecordedAudio().isEmpty());
    }

    @Test
    public void sessionEnrollVerifyUnenrollEnd() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject session = new JSONObject((String) call(p -> module.startSession("alice", "en", p)).value);
        assertFalse(session.getBoolean("isEnroll"));

        record(440);
        JSONObject enroll = new JSONObject((String) call(module::enroll).value);
        assertTrue(enroll.toString(), enroll.getBoolean("success"));

        record(440);
        JSONObject match = new JSONObject((String) call(module::verify).value);
        assertEquals(match.toString(), "OK", match.getString("status"));
        // A different tone, expected to score below the server's MATCH_SCORE of 80, which the
        // server answers with Retry.
        record(1900);
        JSONObject mismatch = new JSONObject((String) call(module::verify).value);
        assertEquals(mismatch.toString(), "Retry", mismatch.getString("status"));

        JSONObject unenroll = new JSONObject((String) call(module::unenroll).value);
        assertTrue(unenroll.toString(), unenroll.getBoolean("success"));
        JSONObject end = new JSONObject((String) call(module::endSession).value);
        assertTrue(end.getBoolean("success"));
    }

    @Test
    public void startAudioWithoutTheMicrophonePermissionAsksForIt() {
        // Without the permission, startAudio still resolves true and asks the activity for
        // RECORD_AUDIO.
        assertEquals(true, call(module::startAudio).value);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    }

    @Test
    public void emptyUsernameWrongPasswordAndUnreachableServerAreRejected() throws Exception {
        assertEquals("Username is empty", call(p -> module.startSession("", "en", p)).rejection);
        call(p -> module.startSession("dave", "en", p));
        // The port is kept so the finally block can restart the replacement at the address
        // nss.server.url still points to.
        int port = java.net.URI.create(System.getProperty("nss.server.url")).getPort();
        VoiceIdStart.stopServerReplacement();
        try {
            // a verify that can't reach the server reports its error
            NssTaskUtils.setIsEnroll(true);
            NssTaskUtils.setRecordedAudio("AAAA");
            JSONObject lost = new JSONObject((String) call(module::verify).value);
            assertFalse(lost.toString(), lost.getBoolean("success"));
            assertTrue(lost.toString(), lost.has("error"));
            assertEquals("Connection error", call(p -> module.startSession("bob", "en", p)).rejection);
            // A server on the same port with other credentials answers each /api call with 401,
            // which the module also rejects as Connection error.
            nssstub.NssServer otherUser = new nssstub.NssServer(port, "someone", "else").start();
            try {
                assertEquals("Connection error", call(p -> module.startSession("bob", "en", p)).rejection);
            } finally {
                otherUser.stop();
            }
        } finally {
            // The server is static and shared, so later tests in this JVM need it back on the same
            // port.
            VoiceIdStart.restartServerReplacement(port);
        }
    }
}
