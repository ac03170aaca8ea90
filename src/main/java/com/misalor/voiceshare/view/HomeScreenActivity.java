/*
 * Runs the main screen, where the user records a clip with the record button and then plays,
 * names, sets a gift for or shares the active recording. Recorder callbacks (prepare, start,
 * amplitude, done, error) arrive from the record button's touch listener, and UI changes made
 * inside them are posted through runOnUiThread. The active recording is kept in the shared
 * DataProvider. Each change to it is reported to onActiveRecordingChange, which repaints the name,
 * date, waveform and gift icon and enables or disables buttons. Sharing and gift choice are handed
 * to SharedTasks, and managed dialogs are built in onCreateDialog and refilled in onPrepareDialog.
 */
package com.misalor.voiceshare.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.DataProvider.OnActiveRecordingChangeListener;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.Recorder.OnRecordingEventListener;
import com.misalor.voiceshare.RecordingsPlayer;
import com.misalor.voiceshare.RecordingsPlayer.OnPlayerListener;
import com.misalor.voiceshare.data.GiftStore;
import com.misalor.voiceshare.domain.Gift;
import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.domain.Recording.RecordElement;
import com.misalor.voiceshare.view.util.ButtonTouchListener;
import com.misalor.voiceshare.view.util.RecorderButtonTouchListener;
import com.misalor.voiceshare.view.util.UIHelper;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * One instance listens for active-recording changes, clicks, playback events and recorder events,
 * so each handler below must work out its own case, such as onClick switching on the view id.
 */
public class HomeScreenActivity extends Activity implements OnActiveRecordingChangeListener, OnClickListener, OnPlayerListener,
		OnRecordingEventListener {
	private static final String TAG = HomeScreenActivity.class.getSimpleName();
	/**
	 * Managed dialog ids passed to showDialog and dismissDialog; Android builds each id's dialog
	 * once through onCreateDialog and then reuses it.
	 */
	private static final int DIALOG_SHARE = 10;
	private static final int DIALOG_UPLOAD = 11;
	private static final int DIALOG_RECORDING_NAME = 12;
	private ImageView recordingButton;
	private View shareButton;
	private ImageView playButton;
	private ImageView giftButton;
	private View giftButtonGroup;
	private TextView nameText;
	private TextView dateText;
	private View instructionsOverlay;
	private View infoImage;
	private WaveDisplayView waveDisplayView;
	private RecorderButtonTouchListener recorderButtonTouchListener;
	private SimpleDateFormat dateFormat;
	private DataProvider dataProvider;
	/**
	 * True from onPause until the next onResume; onRecordDone checks it so the naming dialog is
	 * not opened while the activity is going away.
	 */
	private boolean isClosing;
	private SharedTasks sharedTasks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.homescreen);

		// Setup errors are caught and logged through UIHelper instead of ending the activity.
		try {
		    sharedTasks = new SharedTasks(this,getApplicationContext());

			waveDisplayView = (WaveDisplayView) findViewById(R.id.waveDisplayView);

			// check if recordings folder exist on sd card, if not show warning
			File recFolder = UIHelper.getRecordingsFolder(getApplicationContext());
			// A null folder only raises an analytics event and a long toast here; the same null
			// value is still handed to the recorder listener below.
			if (recFolder == null) {
				FlurryAgent.onEvent(getString(R.string.flurry_event_no_sdcard));
				Toast.makeText(this, R.string.no_sd_card_initial, Toast.LENGTH_LONG).show();
			}

			// The max-length resource is multiplied by 1000 before it is passed on, so a resource
			// value of 60 arrives as 60000.
			recorderButtonTouchListener = new RecorderButtonTouchListener(getResources().getInteger(R.integer.home_record_button_padding),
					getResources().getInteger(R.integer.max_recording_length) * 1000, this, getApplicationContext(), recFolder);
			recordingButton = (ImageView) findViewById(R.id.recording_button_image);
			recordingButton.setOnTouchListener(recorderButtonTouchListener);

			// One touch listener serves share, gift group and play; it is given this activity, and
			// onClick has a case for each of their ids.
			ButtonTouchListener buttonTouchListener = new ButtonTouchListener(getResources().getInteger(R.integer.home_top_button_padding), this);

			shareButton = findViewById(R.id.recording_share_image);
			giftButtonGroup = findViewById(R.id.recording_gift_group);
			// The gift image is looked up inside its group because the group, not the image,
			// carries the touch listener and the click id.
			giftButton = (ImageView) giftButtonGroup.findViewById(R.id.recording_gift_image);
			playButton = (ImageView) findViewById(R.id.recording_play_image);

			shareButton.setOnTouchListener(buttonTouchListener);
			giftButtonGroup.setOnTouchListener(buttonTouchListener);
			playButton.setOnTouchListener(buttonTouchListener);

			nameText = (TextView) findViewById(R.id.recording_name_text);
			nameText.setOnClickListener(this);

			instructionsOverlay = findViewById(R.id.recording_instructions_overlay);
			instructionsOverlay.setOnClickListener(this);
			infoImage = findViewById(R.id.recording_instruction_image);
			infoImage.setOnClickListener(this);

			dateText = (TextView) findViewById(R.id.recording_date_text);

			// Registering here lets DataProvider report later active-recording changes to
			// onActiveRecordingChange.
			dataProvider = DataProvider.getInstance(getApplicationContext());
			dataProvider.setOnActiveRecordingChangeListener(this);
			dateFormat = new SimpleDateFormat(getString(R.string.recording_list_date_format));

			// A recording that is already active is drawn at once by calling the change handler
			// directly.
			Recording rec = dataProvider.getActiveRecording();
			if (rec != null) {
				onActiveRecordingChange(rec);
			}

			AppRater.showApprater(this);
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, UIHelper.getFlurryApiKey(this));
		FlurryAgent.onPageView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isClosing = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Set before stopping playback and recording, so an onRecordDone that follows does not
			// open the naming dialog.
			isClosing = true;
			RecordingsPlayer player = RecordingsPlayer.getInstance(this);
			// playRecording toggles, so calling it while playing stops the player and re-enables
			// the buttons that playback locked.
			if (player.isPlaying()) {
				playRecording();
			}

			// there is some reason the activity restarted or is closing
			recorderButtonTouchListener.stopRecording(recordingButton);
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_recordings:
				startActivity(new Intent(this, RecordingsActivity.class));
				break;
			case R.id.menu_item_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
		}
		return true;
	}

	@Override
	public void onActiveRecordingChange(final Recording rec) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Gift gift = null;
				if (rec != null) {
					// The name format string goes through Html.fromHtml, so markup in the resource
					// is rendered around the title.
					nameText.setText(Html.fromHtml(String.format(getString(R.string.recording_name_format), rec.getTitle())));
					dateText.setText(dateFormat.format(rec.getDateTime()));
					gift = GiftStore.getInstance(HomeScreenActivity.this).getGift(rec.getGiftid());

					// Stored amplitudes are scaled against the max_amplitude resource, the same
					// ceiling used when live recording starts.
					waveDisplayView.setRecording(rec.getAmplitudes(), getResources().getInteger(R.integer.max_amplitude));
					waveDisplayView.invalidate();
					disableButtonsForRecording(false);
				} else {
					nameText.setText(null);
					dateText.setText(null);
					waveDisplayView.clear();
					disableButtonsForRecording(true);
				}

				if (gift != null) {
					giftButton.setImageResource(gift.getImageResource());
				} else {
					giftButton.setImageResource(R.drawable.gift_undefinedgift);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.recording_share_image:
					shareRecording();
					break;
				case R.id.recording_gift_group:
					sharedTasks.setRecordingGift();
					break;
				case R.id.recording_play_image:
					playRecording();
					break;
				case R.id.recording_name_text:
					showDialog(DIALOG_RECORDING_NAME);
					break;
				case R.id.recording_instruction_image:
				case R.id.recording_instructions_overlay:
					showInstructions();
					break;
				case R.id.share_wall_button:
					dismissDialog(DIALOG_SHARE);
					sharedTasks.shareToMyWall();
					break;
				case R.id.share_friend_button:
					dismissDialog(DIALOG_SHARE);
					sharedTasks.shareToWall();
					break;
				case R.id.share_sms_button:
					dismissDialog(DIALOG_SHARE);
					sharedTasks.shareToSms();
					break;
			}
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
				case SharedTasks.REQUEST_GIFT_TO_SHARE:
					if (resultCode == Activity.RESULT_OK) {
						sharedTasks.shareToWallOrMyWall();
					}
					break;
				case Facebook.DEFAULT_AUTH_ACTIVITY_CODE:
					Log.e(TAG,"Facebook.DEFAULT_AUTH_ACTIVITY_CODE");
					sharedTasks.authorizeCallback(requestCode, resultCode, data);
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_SHARE:
				VoiceShareDialog shareDialog = new VoiceShareDialog(this, R.layout.share_dialog);
				dialog = shareDialog;
				View v = shareDialog.getView();
				v.findViewById(R.id.share_wall_button).setOnClickListener(this);
				v.findViewById(R.id.share_friend_button).setOnClickListener(this);
				v.findViewById(R.id.share_sms_button).setOnClickListener(this);

				break;
			case DIALOG_UPLOAD:
				// ProgressDialog.show builds the dialog and also shows it straight away.
				dialog = ProgressDialog.show(this, "Upload", "Uploading Your Voice Share");
				break;
			case DIALOG_RECORDING_NAME:
				final VoiceShareDialog vsd = new VoiceShareDialog(this, R.layout.recording_name_dialog);
				// Not cancelable, so the dialog closes only through its two buttons, and both of
				// them dismiss it in the finally block below.
				vsd.setCancelable(false);
				View vsv = vsd.getView();
				final View posBut = vsv.findViewById(R.id.positive_button);
				// Save starts disabled and the text watcher enables it only while the field holds
				// at least one character, so an empty title cannot be saved.
				posBut.setEnabled(false);
				final EditText et = (EditText) vsv.findViewById(R.id.recording_name_text);
				OnClickListener buttonListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the positive button saves; the negative button just dismisses,
						// leaving the default title given by createRecording.
						try {
							if (v.getId() == R.id.positive_button) {
								String name = et.getText().toString();
								saveRecordingTitle(name);
							}
						} catch (Throwable thr) {
							UIHelper.logException(thr, TAG);
						} finally {
							dismissDialog(DIALOG_RECORDING_NAME);
						}
					}
				};
				posBut.setOnClickListener(buttonListener);
				vsv.findViewById(R.id.negative_button).setOnClickListener(buttonListener);

				et.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						posBut.setEnabled(s.length() != 0);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

				dialog = vsd;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_RECORDING_NAME) {
			Recording rec = dataProvider.getActiveRecording();
			VoiceShareDialog vsd = (VoiceShareDialog) dialog;
			EditText et = (EditText) vsd.getView().findViewById(R.id.recording_name_text);
			et.setText(rec.getTitle().equals(getString(R.string.recording_default_name)) ? null : rec.getTitle());
			et.setSelection(et.getText().length());
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	private void shareRecording() {
		if (dataProvider.getActiveRecording() != null) {
			showDialog(DIALOG_SHARE);
		}
	}

	/**
	 * Playback locks record, share, gift and info but leaves play enabled, because the play button
	 * also stops playback.
	 */
	private void disableButtonsForPlaying(boolean disable) {
		boolean enabled = !disable;

		recordingButton.setEnabled(enabled);
		shareButton.setEnabled(enabled);
		giftButtonGroup.setEnabled(enabled);
		infoImage.setEnabled(enabled);
	}

	/**
	 * Recording locks share, gift and play; the record button itself stays enabled.
	 */
	private void disableButtonsForRecording(boolean disable) {
		boolean enabled = !disable;

		shareButton.setEnabled(enabled);
		giftButtonGroup.setEnabled(enabled);
		playButton.setEnabled(enabled);
	}

	private void showInstructions() {
		infoImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.flip_rotate_y));
		// Each call flips the overlay between visible and gone, and flips the info image with an
		// animation.
		instructionsOverlay.setVisibility(instructionsOverlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * Stops the shared player if it is playing, otherwise starts the active recording; with no
	 * active recording nothing happens. The listener is set again on each call because the player
	 * comes from getInstance and may have had another listener set.
	 */
	private void playRecording() {
		Recording rec = dataProvider.getActiveRecording();
		if (rec != null) {
			RecordingsPlayer player = RecordingsPlayer.getInstance(this);
			player.setOnPlayerListener(this);
			if (player.isPlaying()) {
				disableButtonsForPlaying(false);
				player.stopPlaying();
			} else {
				disableButtonsForPlaying(true);
				if (rec != null) {
					player.playRecording(rec);
				}
			}
		}
	}

	@Override
	public void onPlayingStarted() {
		playButton.setImageResource(R.drawable.button_stop);
	}

	@Override
	public void onPlayingFinished() {
		disableButtonsForPlaying(false);
		playButton.setImageResource(R.drawable.button_play);
	}

	/**
	 * Clearing the active recording before capture makes the change handler wipe the display;
	 * share, gift and play stay disabled until onRecordDone or onRecordError enables them.
	 */
	@Override
	public void onRecordPrepare() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dataProvider.setActiveRecording(null);
					disableButtonsForRecording(true);
				} catch (Throwable thr) {
					UIHelper.logException(thr, TAG);
				}
			}
		});
	}

	@Override
	public void onRecordStart() {
		Log.i(TAG, "Start record display view");
		// The live waveform starts at 0 and is scaled to the same max_amplitude used for stored
		// recordings.
		waveDisplayView.onRecordStart(0, getResources().getInteger(R.integer.max_amplitude));

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recordingButton.setAlpha(255);
			}
		});
	}

	/**
	 * Needs an active recording; setting it again on the provider passes the new title on to the
	 * change listener.
	 */
	private void saveRecordingTitle(final String name) {
		DataProvider dp = DataProvider.getInstance(this);
		Recording rec = dp.getActiveRecording();
		rec.setTitle(name);
		dp.updateRecording(rec);

		dp.setActiveRecording(rec);
	}

	/**
	 * New recordings always get the default name, which onPrepareDialog recognizes so that it
	 * shows an empty field.
	 */
	private void createRecording(final File f, final List<RecordElement> recEles) {
		DataProvider dp = DataProvider.getInstance(this);
		Recording rec = dp.createRecording(getString(R.string.recording_default_name), f, recEles);

		dp.setActiveRecording(rec);
	}

	@Override
	public void onRecordDone(File f, final List<RecordElement> amplitudeList) {
		waveDisplayView.onRecordStop();
		// A missing file, or two or fewer amplitude samples, is dropped: no recording is created
		// and the UI update below does not run.
		if (f == null || amplitudeList.size() <= 2) {
			return;
		}

		createRecording(f, amplitudeList);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recordingButton.setImageResource(R.drawable.static_mic);
				if (!isClosing) {
					showDialog(DIALOG_RECORDING_NAME);
				}
				disableButtonsForRecording(false);
			}
		});
	}

	@Override
	public void onAmplitudeChange(int amplitude) {
		waveDisplayView.onMagnitudeChange(amplitude);
	}

	@Override
	public void onRecordError(final String msg) {
		waveDisplayView.onRecordStop();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(HomeScreenActivity.this, msg, Toast.LENGTH_SHORT).show();

				recordingButton.setImageResource(R.drawable.static_mic);
				recordingButton.setAlpha(255);
				disableButtonsForRecording(false);
			}
		});
	}

	@Override
	public void onRecordError(int textResource) {
		onRecordError(getString(textResource));
	}
}
