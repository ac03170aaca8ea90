/*
 * Lists the stored recordings and lets the user share the active one through the same share dialog
 * and SharedTasks flow as the home screen. The list adapter is built once in onCreate from
 * DataProvider's recordings and redrawn on every onStart. Rows report share taps back through
 * onCustomClick. Playback on the shared player is stopped whenever the activity pauses, so sound
 * does not keep going after the screen is left.
 */
package com.misalor.voiceshare.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.RecordingsPlayer;
import com.misalor.voiceshare.view.util.OnCustomClickListener;
import com.misalor.voiceshare.view.util.RecordingsListAdapter;
import com.misalor.voiceshare.view.util.UIHelper;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

public class RecordingsActivity extends ListActivity implements OnCustomClickListener, OnClickListener {
	private static final String TAG = RecordingsActivity.class.getSimpleName();
	private static final int DIALOG_SHARE = 10;
	private static final int DIALOG_UPLOAD = 11;

	private DataProvider dataProvider;
	private SharedTasks sharedTasks;
	private RecordingsListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recordingsscreen);

		try {
			sharedTasks = new SharedTasks(this, getApplicationContext());
			dataProvider = DataProvider.getInstance(this);

			loadData();
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, UIHelper.getFlurryApiKey(this));
		FlurryAgent.onPageView();

		// Redraws the list rows each time the screen becomes visible again; this relies on
		// onCreate having built the adapter.
		adapter.notifyDataSetChanged();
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
			RecordingsPlayer player = RecordingsPlayer.getInstance(this);
			if (player.isPlaying()) {
				player.stopPlaying();
			}
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.menu_recordlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_settings:
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
				// Settings replaces this screen instead of stacking on top of it; Home only closes
				// this screen.
				finish();
				break;
			case R.id.menu_item_home:
				finish();
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
				// Handled the same way as on the home screen: REQUEST_GIFT_TO_SHARE shares only on
				// RESULT_OK.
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

	public void loadData() {
		// The adapter gets the list view and this activity, through which row clicks come back to
		// onCustomClick.
		adapter = new RecordingsListAdapter(this, dataProvider.getRecordings(), getListView());
		setListAdapter(adapter);
	}

	@Override
	public void onCustomClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.recording_share_image:
					shareRecording();
					break;
			}
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	private void shareRecording() {
		if (dataProvider.getActiveRecording() != null) {
			showDialog(DIALOG_SHARE);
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
				dialog = ProgressDialog.show(this, "Upload", "Uploading Your Voice Share");
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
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
}
