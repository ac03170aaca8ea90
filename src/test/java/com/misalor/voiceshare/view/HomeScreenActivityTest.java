/*
 * Runs HomeScreenActivity under Robolectric and checks recording, naming, playing, the instruction
 * overlay, the options menu and the rating dialog. Recording goes through the one record button:
 * startRecording and stopRecording each tap it, then wait until the Recorder singleton's state
 * field reads STARTED or STOPPED, so later checks see the finished result. Stored recordings are
 * read back from DataProvider, and closing it before a read shows that a value reached storage.
 * Microphone levels are set with microphoneInput before the screen opens.
 */
package com.misalor.voiceshare.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalor.voiceshare.AppTest;
import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.Recorder;
import com.misalor.voiceshare.RecordingsPlayer;
import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.util.UIHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class HomeScreenActivityTest extends AppTest {

	private HomeScreenActivity home;

	private HomeScreenActivity open() {
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		return home;
	}

	private void recorderIs(final String state) throws Exception {
		// Reads the field named state and compares its string form; until keeps checking the
		// condition.
		until("recorder " + state, () -> get(Recorder.getInstance(), "state").toString().equals(state));
	}

	private void startRecording() throws Exception {
		tap(home.findViewById(R.id.recording_button_image));
		recorderIs("STARTED");
	}

	private void stopRecording() throws Exception {
		tap(home.findViewById(R.id.recording_button_image));
		recorderIs("STOPPED");
	}

	/** Touches the record button twice with the given time on the phone's clock between. */
	private void record(long millis) throws Exception {
		startRecording();
		advance(millis);
		stopRecording();
	}

	@Test
	public void recordingStoresTheClipMakesItActiveAndOpensTheNameDialog() throws Exception {
		// Levels rise 0, 8000, 20000; the repeated 20000 differs by 0 from the last kept level and
		// is not sampled, which leaves three samples.
		microphoneInput(0, 8000, 20000, 20000);
		open();
		startRecording();
		advance(1500);
		WaveDisplayView wave = home.findViewById(R.id.waveDisplayView);
		// newY holds the wave's latest height; after the louder levels it must be larger than at
		// 1500 ms.
		float quiet = this.<Float>get(wave, "newY");
		advance(1500);
		assertTrue("the wave follows the loudness", this.<Float>get(wave, "newY") > quiet);
		stopRecording();

		DataProvider dp = DataProvider.getInstance(app);
		Recording rec = dp.getActiveRecording();
		assertEquals(1, dp.getRecordings().size());
		// The stored list holds the same object as the active recording, not a copy.
		assertSame(rec, dp.getRecordings().get(0));
		assertEquals(app.getString(R.string.recording_default_name), rec.getTitle());
		List<Recording.RecordElement> amps = rec.getAmplitudes();
		assertEquals(3, amps.size());
		assertEquals(8000, amps.get(1).getValue());
		assertEquals(20000, amps.get(2).getValue());
		File f = new File(UIHelper.getRecordingsFolder(app), rec.getFileName());
		// 3000 ms at 8 × 2 bytes per ms is 48000 bytes; adding 44 gives a minimum of 48044.
		assertTrue(f.length() >= 44 + 3000 * 8 * 2);
		Dialog nameDialog = ShadowDialog.getLatestDialog();
		assertTrue(nameDialog.isShowing());
		// The name dialog opens by itself after a kept recording.
		assertNotNull(nameDialog.findViewById(R.id.recording_name_text));
	}

	@Test
	public void aClipOfTwoSamplesOrFewerIsDropped() throws Exception {
		microphoneInput(5000);
		open();
		// 150 ms ends before a second sample is taken, so the clip is dropped: no active
		// recording, no stored row and no dialog.
		record(150);
		assertNull(DataProvider.getInstance(app).getActiveRecording());
		assertTrue(DataProvider.getInstance(app).getRecordings().isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theMaximumLengthStopsTheRecording() throws Exception {
		microphoneInput(3000, 6000);
		open();
		startRecording();
		// The resource is in seconds; adding one second goes past the limit, so a limit of 60
		// would give 61000 ms.
		advance(app.getResources().getInteger(R.integer.max_recording_length) * 1000 + 1000);
		recorderIs("STOPPED");
		Recording rec = DataProvider.getInstance(app).getActiveRecording();
		assertNotNull(rec);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theNameDialogSavesOnlyANameAndReopensFromTheName() throws Exception {
		microphoneInput(3000, 6000, 9000);
		open();
		record(3000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.recording_name_text);
		View save = dialog.findViewById(R.id.positive_button);
		assertEquals("", name.getText().toString());
		// Save stays disabled while the name is empty and follows each text change.
		assertFalse(save.isEnabled());
		name.setText("Hello Ann");
		assertTrue(save.isEnabled());
		name.setText("");
		assertFalse(save.isEnabled());
		name.setText("Hello Ann");
		save.performClick();
		idle();
		assertFalse(dialog.isShowing());
		TextView nameText = home.findViewById(R.id.recording_name_text);
		assertEquals("Hello Ann", nameText.getText().toString());

		// the name is stored with the recording
		DataProvider.getInstance(app).close();
		assertEquals("Hello Ann", DataProvider.getInstance(app).getActiveRecording().getTitle());

		// Tapping the shown name reopens the same dialog with the saved name filled in.
		nameText.performClick();
		idle();
		assertTrue(dialog.isShowing());
		assertEquals("Hello Ann", name.getText().toString());
	}

	@Test
	public void theNameDialogOfASecondRecordingShowsItsOwnName() throws Exception {
		microphoneInput(3000, 6000, 9000);
		open();
		record(3000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.recording_name_text);
		View save = dialog.findViewById(R.id.positive_button);
		name.setText("Morning song");
		save.performClick();
		idle();

		record(3000);
		// The same dialog object is reused for the next recording, cleared and with save disabled
		// again.
		assertTrue(dialog.isShowing());
		assertEquals("", name.getText().toString());
		assertFalse(save.isEnabled());
		name.setText("Evening chat");
		save.performClick();
		idle();
		home.findViewById(R.id.recording_name_text).performClick();
		idle();
		// Reopening from the name shows the name of the active, second recording.
		assertEquals("Evening chat", name.getText().toString());
	}

	@Test
	public void playAndStopTheActiveRecording() throws Exception {
		microphoneInput(3000, 6000, 9000);
		open();
		record(3000);
		// Dismisses the name dialog so the taps reach the screen.
		ShadowDialog.getLatestDialog().dismiss();
		ImageView play = home.findViewById(R.id.recording_play_image);
		View recordButton = home.findViewById(R.id.recording_button_image);

		tap(play);
		assertEquals(R.drawable.button_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		// While playing, record and share are disabled, and only play, now showing stop, stays
		// enabled.
		assertFalse(recordButton.isEnabled());
		assertFalse(home.findViewById(R.id.recording_share_image).isEnabled());
		assertTrue(play.isEnabled());
		tap(play);
		assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertTrue(recordButton.isEnabled());

		tap(play);
		// 3500 ms runs past the 3000 ms clip, so playback ends by itself.
		advance(3500);
		assertEquals("the end of the clip frees the buttons", R.drawable.button_play,
				shadowOf(play.getDrawable()).getCreatedFromResId());
		assertTrue(recordButton.isEnabled());
	}

	@Test
	public void aClipThePlayerCannotReadLeavesTheButtonsFree() throws Exception {
		File broken = new File(UIHelper.getRecordingsFolder(app), "broken.mp4");
		// Three bytes the player cannot read.
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		DataProvider dp = DataProvider.getInstance(app);
		// Made active before open, so the screen shows it from the start.
		dp.setActiveRecording(dp.createRecording("Broken", broken, new ArrayList<Recording.RecordElement>()));
		open();
		ImageView play = home.findViewById(R.id.recording_play_image);
		tap(play);
		// The failed start leaves the player idle and the buttons as they were before the tap.
		assertFalse(RecordingsPlayer.getInstance(app).isPlaying());
		assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertTrue(home.findViewById(R.id.recording_button_image).isEnabled());
	}

	@Test
	public void theInfoImageShowsAndHidesTheInstructions() {
		open();
		View overlay = home.findViewById(R.id.recording_instructions_overlay);
		assertEquals(View.GONE, overlay.getVisibility());
		home.findViewById(R.id.recording_instruction_image).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void theOptionsMenuOpensRecordingsOrSettings() {
		open();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_recordings));
		// getNextStartedActivity hands out started intents in order, so each menu item is checked
		// right after it is selected.
		assertEquals(RecordingsActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_settings));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theRaterShowsEveryNthOpeningAndItsButtonsDecide() {
		// n is read from resources; with n = 5, openings 1 to 4 show no dialog and the 5th shows
		// the rater.
		int n = app.getResources().getInteger(R.integer.app_rater_show_every_x_times);
		for (int i = 1; i < n; i++) {
			open();
			assertNull(ShadowDialog.getLatestDialog());
		}
		open();
		AlertDialog rater = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rater instanceof AppRater);
		// Later closes the dialog and starts the count again.
		rater.findViewById(R.id.rate_later_button).performClick();
		assertFalse(rater.isShowing());
		for (int i = 1; i < n; i++) {
			open();
			// The latest dialog is still the old rater, so n - 1 more openings show none, and the
			// next one shows it again.
			assertSame(rater, ShadowDialog.getLatestDialog());
		}
		open();
		rater = (AlertDialog) ShadowDialog.getLatestDialog();
		// Rate opens the market page with ACTION_VIEW.
		rater.findViewById(R.id.rate_button).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.market_url_google), store.getDataString());
		// After rating, 2n more openings never show a new dialog.
		for (int i = 0; i < 2 * n; i++) {
			open();
			assertSame("rated: never again", rater, ShadowDialog.getLatestDialog());
		}
	}
}
