/*
 * Drives the shared Recorder instance through start, stop and failure paths and checks what
 * reaches its listener: the sampled amplitudes handed over when a recording finishes, each
 * amplitude shown while recording, and the error texts. Each test gets the instance from
 * recorder(), which points it at the app's recordings folder and collects the callbacks into the
 * fields below, then moves time forward with advance before stopping.
 */
package com.misalor.voiceshare;

import static org.junit.Assert.*;

import android.media.MediaRecorder;

import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.util.UIHelper;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecorderTest extends AppTest {

	/**
	 * Error texts in arrival order; errors given as a resource id are turned into strings first,
	 * so both overloads can be compared as text.
	 */
	private final List<String> errors = new ArrayList<String>();
	/**
	 * Stays null until onRecordDone runs, so a stop with no recording under way leaves it null.
	 */
	private List<Recording.RecordElement> samples;
	private final List<Integer> amplitudes = new ArrayList<Integer>();

	/**
	 * Reconfigures the singleton on every call, so settings left by an earlier test, such as a
	 * changed output folder, are overwritten before use.
	 */
	private Recorder recorder() {
		Recorder r = Recorder.getInstance();
		r.setContext(app);
		r.setOutputFolder(UIHelper.getRecordingsFolder(app));
		r.setOnRecordingEventListener(new Recorder.OnRecordingEventListener() {
			public void onRecordPrepare() {
			}

			public void onRecordStart() {
			}

			public void onAmplitudeChange(int amp) {
				amplitudes.add(amp);
			}

			public void onRecordDone(File outputFile, List<Recording.RecordElement> s) {
				samples = s;
			}

			public void onRecordError(String error) {
				errors.add(error);
			}

			public void onRecordError(int resourceId) {
				errors.add(app.getString(resourceId));
			}
		});
		return r;
	}

	@Test
	public void onlyAmplitudeChangesOfAHundredOrMoreAreSampled() throws Exception {
		// Levels change about once a second. Traced through the rule: 0 is kept as the first
		// sample, 250 differs by 250 and is kept near 1000 ms, 320 differs from the last kept 250
		// by only 70 and is dropped, and 460 differs by 210 and is kept near 3000 ms.
		microphoneInput(0, 250, 320, 460);
		Recorder r = recorder();
		r.startRecording(60000);
		assertTrue(r.isRecording());
		advance(3950);
		r.stopRecording();
		assertFalse(r.isRecording());

		assertEquals(3, samples.size());
		assertEquals(0, samples.get(0).getValue());
		assertEquals(250, samples.get(1).getValue(), 5);
		assertEquals(1000, samples.get(1).getTime(), 100);
		assertEquals("320 is too close to 250", 460, samples.get(2).getValue(), 7);
		assertEquals(3000, samples.get(2).getTime(), 100);
		assertEquals("the display falls back to rest", 0, (int) amplitudes.get(amplitudes.size() - 1));
	}

	@Test
	public void aSecondStartWhileRecordingIsAnErrorAndStopsAreHarmless() throws Exception {
		Recorder r = recorder();
		// Stopping before any start must not call onRecordDone.
		r.stopRecording();
		assertNull(samples);
		r.startRecording(60000);
		r.startRecording(60000);
		assertEquals("A recording is already in progress", errors.get(0));
		assertTrue(r.isRecording());
		advance(500);
		r.stopRecording();
		r.stopRecording();
		// 500 ms ends before the first one-second step, so only the opening sample is delivered,
		// and the repeated stop delivers nothing more.
		assertEquals(1, samples.size());
	}

	@Test
	public void aFailedStartOrARecordingErrorLeavesTheRecorderReadyForTheNext() throws Exception {
		Recorder r = recorder();
		// A regular file given as the output folder makes the start fail with one error and no
		// recording.
		r.setOutputFolder(File.createTempFile("not-a-folder", ""));
		r.startRecording(60000);
		assertEquals(1, errors.size());
		assertFalse("the output file cannot be written", r.isRecording());

		r.setOutputFolder(UIHelper.getRecordingsFolder(app));
		r.startRecording(60000);
		assertTrue(r.isRecording());
		advance(500);
		// Calls the MediaRecorder error callback directly, with the object the get helper returns
		// for the field name recorder, as if the media server had died mid-recording.
		r.onError(this.<MediaRecorder>get(r, "recorder"), MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals("Error while recording", errors.get(1));
		assertFalse(r.isRecording());
		advance(500);
		r.startRecording(60000);
		// The restart adds no error, so the error path left the recorder able to start again.
		assertEquals(2, errors.size());
		assertTrue(r.isRecording());
		r.stopRecording();
	}
}
