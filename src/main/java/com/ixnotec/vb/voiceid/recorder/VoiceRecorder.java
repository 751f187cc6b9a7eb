/*
 * Records one voice sample with AudioRecorder, reports the outcome as JSON, and hands the Base64
 * audio, or an empty string on failure, to NssTaskUtils. startRecording starts capture with a
 * listener, blocks the calling thread, then returns startRecordingResponse, which the listener
 * fills in. Both response objects are created once per instance and reused, so keys from earlier
 * calls stay. stopRecording uses the recorder that startRecording created and must follow it.
 */
package com.ixnotec.vb.voiceid.recorder;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.ixnotec.vb.audio.AudioRecorder;
import com.ixnotec.vb.audio.AudioRecorderListener;
import com.ixnotec.vb.voiceid.nss.tasks.NssTaskUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecorder {

	private MediaPlayer player;
	private JSONObject startRecordingResponse;
	private JSONObject stopRecordingResponse;
	private String base64Audio;
	private volatile Boolean isDone;
	private Boolean success = false;
	private String error;

	private AudioRecorder audioRecorder;

	/**
	 * Held weakly, so get() yields null once the context is collected.
	 */
	private WeakReference<Context> context;

	private int minLimit = 5000;
	private int maxLimit = 7000;

	private final Handler mHandler = new Handler();

	public VoiceRecorder(Context context) {
		this.startRecordingResponse = new JSONObject();
		this.stopRecordingResponse = new JSONObject();
		this.isDone = false;
		this.context = new WeakReference<Context>(context);
	}

	public JSONObject startRecording() throws InterruptedException {

		audioRecorder = new AudioRecorder(context.get());

		try {
			audioRecorder.startAudio(true, new AudioRecorderListener() {
				@Override
				public void onStarted() {
				}

				@Override
				public void onFinished() {

					isDone = true;
					Log.i(context.getClass().getSimpleName(), "onRecordFinished");

					base64Audio = Base64.encodeToString(audioRecorder.getAudio(), Base64.DEFAULT);

					try {
						// Success is a boolean here but the string "false" on error paths, so
						// readers must accept both types.
						startRecordingResponse.put("success", true);
						NssTaskUtils.setRecordedAudio(base64Audio);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError() {
					isDone = true;
					try {
						startRecordingResponse.put("success", "false");
						startRecordingResponse.put("error", "error");
						NssTaskUtils.setRecordedAudio("");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onUpdateVUMeter(double dB) {
				}
			});
		} catch (AudioRecorder.AudioException e) {
			e.printStackTrace();
			try {
				startRecordingResponse.put("success", "false");
				startRecordingResponse.put("error", e);
				NssTaskUtils.setRecordedAudio("");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// give the recording time to complete before reading the result
		if (!isDone) {
			// Sleeps the full 5000 ms once, then waits for a longer recording up to 7000 ms.
			Thread.sleep(minLimit);
		}
		for (int waited = minLimit; !isDone && waited < maxLimit; waited += 100) {
			Thread.sleep(100);
		}

		// Empty means no callback or exception filled the response during the wait.
		if (startRecordingResponse.length() == 0) {
			try {
				startRecordingResponse.put("success", false);

				NssTaskUtils.setRecordedAudio("");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return startRecordingResponse;
	}

	public JSONObject stopRecording() {
		try {
			stopRecordingResponse.put("success", false);
			audioRecorder.endAudio();
			// Skipped if endAudio throws, leaving success false.
			stopRecordingResponse.put("success", true);
		} catch (AudioRecorder.AudioException | JSONException e) {
			e.printStackTrace();
		}

		return stopRecordingResponse;
	}

}
