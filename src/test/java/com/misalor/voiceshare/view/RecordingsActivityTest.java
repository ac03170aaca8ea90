/*
 * Runs RecordingsActivity under Robolectric over two stored recordings made from one clip. It
 * checks the order of the list rows, that a tap expands a row and makes its recording active, the
 * play, gift, share and delete buttons, and the options menu. open stores both recordings, clears
 * the active one, builds the screen and fills the list's rows, so row and select can reach them by
 * position.
 */
package com.misalor.voiceshare.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misalor.voiceshare.AppTest;
import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.util.UIHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class RecordingsActivityTest extends AppTest {

	private RecordingsActivity screen;
	private ListView list;
	private Recording first, second;

	private void open() throws Exception {
		File clip = microphoneInput(3000, 9000);
		first = storeRecording("First", clip);
		// The 5 ms pause separates the two stores in time; the rows are expected as First then
		// Second, as recordings sort oldest first.
		Thread.sleep(5);
		second = storeRecording("Second", clip);
		// Clears the active recording, so the screen opens with none selected and each select sets
		// it.
		DataProvider.getInstance(app).setActiveRecording(null);
		screen = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
		list = screen.getListView();
		// populateItems creates the row views, so getChildAt finds them.
		shadowOf(list).populateItems();
	}

	private View row(int position) {
		return list.getChildAt(position);
	}

	private void select(int position) {
		list.performItemClick(row(position), position, position);
		idle();
	}

	@Test
	public void rowsFollowTheRecordingsOrderAndATapExpandsAndActivates() throws Exception {
		open();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("First", ((TextView) row(0).findViewById(R.id.recording_title_text)).getText().toString());
		assertEquals("Second", ((TextView) row(1).findViewById(R.id.recording_title_text)).getText().toString());
		// Rows start collapsed.
		assertEquals(View.GONE, row(1).findViewById(R.id.recording_detail).getVisibility());

		select(1);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.recording_detail).getVisibility());
		assertEquals(second.getId(), DataProvider.getInstance(app).getActiveRecording().getId());
		// Selecting another row collapses the previous one, and the active recording follows the
		// tap.
		select(0);
		assertEquals(View.GONE, row(1).findViewById(R.id.recording_detail).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.recording_detail).getVisibility());
		assertEquals(first.getId(), DataProvider.getInstance(app).getActiveRecording().getId());
	}

	@Test
	public void theRowButtonsPlayPickAGiftAndShare() throws Exception {
		open();
		select(1);
		ImageView play = row(1).findViewById(R.id.recording_play_image);
		tap(play);
		// The row's play button switches between the stop and play drawables, not the home
		// screen's button_ ones.
		assertEquals(R.drawable.stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		tap(play);
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());

		tap(row(1).findViewById(R.id.recording_gift_image));
		// The gift button opens GiftActivity.
		assertEquals(GiftActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		tap(row(1).findViewById(R.id.recording_share_image));
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		assertNotNull(share.findViewById(R.id.share_sms_button));
	}

	@Test
	public void deleteAsksFirstThenRemovesTheFileAndTheRow() throws Exception {
		open();
		select(0);
		File file = new File(UIHelper.getRecordingsFolder(app), first.getFileName());
		assertTrue(file.exists());

		tap(row(0).findViewById(R.id.recording_delete_image));
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirmation names the recording in quotes.
		assertEquals("Delete the recording \"First\"?", ((TextView) confirm.findViewById(R.id.text)).getText().toString());
		confirm.findViewById(R.id.negative_button).performClick();
		// Cancelling leaves the file and both stored recordings.
		assertTrue(file.exists());
		assertEquals(2, DataProvider.getInstance(app).getRecordings().size());

		tap(row(0).findViewById(R.id.recording_delete_image));
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		idle();
		assertFalse(file.exists());
		assertEquals(1, list.getAdapter().getCount());
		DataProvider.getInstance(app).close();
		assertEquals("Second", DataProvider.getInstance(app).getRecordings().get(0).getTitle());
		// Deleting the active recording also clears the active one; after reopening, only Second
		// remains.
		assertNull(DataProvider.getInstance(app).getActiveRecording());
	}

	@Test
	public void theOptionsMenuGoesToSettingsOrHome() throws Exception {
		open();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Going to settings finishes this screen; going home finishes it and starts nothing.
		assertTrue(screen.isFinishing());
		// A second screen is built because the first is already finishing.
		RecordingsActivity other = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
		other.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_home));
		assertTrue(other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
	}
}
