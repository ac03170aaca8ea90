/*
 * Lists the user's Facebook friends and posts the active recording to the wall of the friend the
 * user taps. onCreate wires the search bar, then loads friends on a background task. On success it
 * creates the list adapter, which the search text then filters; otherwise it swaps the progress
 * view for an empty message. Tapping a friend passes the recording and the friend's id to
 * FacebookClient.postToWall with this activity as listener, and onPostComplete closes the screen.
 * onStart and onStop open and close a Flurry analytics session.
 */
package com.misalor.voiceshare.view;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.FacebookClient;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.FacebookUser;
import com.misalor.voiceshare.view.util.FacebookFriendListAdapter;
import com.misalor.voiceshare.view.util.UIHelper;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class FacebookFriendActivity extends ListActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, FacebookClient.PostListener {

	private static final String TAG = FacebookFriendActivity.class.getSimpleName();
	private static final int DIALOG_POSTING = 111;

	private FacebookClient fbc;
	/**
	 * Stays null until friends have loaded. filterList checks for that, and the item click
	 * listener is only registered once the adapter is set.
	 */
	private FacebookFriendListAdapter adapter;
	private View searchField;
	private EditText searchText;
	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.facebook_friend_screen);

		this.inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		final View searchButton = this.findViewById(R.id.fb_friend_search_button);
		final View searchClearButton = this.findViewById(R.id.fb_friend_search_close);

		searchButton.setOnClickListener(this);
		searchClearButton.setOnClickListener(this);

		this.searchField = this.findViewById(R.id.fb_friend_search);
		this.searchText = (EditText) this.findViewById(R.id.fb_friend_search_text);

		this.fbc = FacebookClient.getInstance(this);
		// Filters on every keystroke; before the friends load, the adapter is null and typing has
		// no effect.
		this.searchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					filterList(s);
				} catch (Throwable thr) {
					UIHelper.logException(thr, TAG);
				}
			}
		});

		// getFriends runs off the main thread. Any failure becomes null, so onPostExecute shows
		// the empty state instead of the error propagating.
		new AsyncTask<Void, Void, List<FacebookUser>>() {
			@Override
			protected List<FacebookUser> doInBackground(Void... params) {
				List<FacebookUser> friends;
				try {
					friends = fbc.getFriends();
				} catch (Throwable thr) {
					UIHelper.logException(thr, TAG);

					friends = null;
				}

				return friends;
			}

			@Override
			protected void onPostExecute(List<FacebookUser> result) {
				try {
					// A failed load (null) and a friend list with no entries both end in the empty
					// message.
					if (result != null && result.size() > 0) {
						adapter = new FacebookFriendListAdapter(FacebookFriendActivity.this, result);

						getListView().setAdapter(adapter);
						// Registered only here, so no tap can reach onItemClick before the adapter
						// exists.
						getListView().setOnItemClickListener(FacebookFriendActivity.this);
					} else {
						findViewById(R.id.friend_progress).setVisibility(View.GONE);
						findViewById(R.id.friend_list_empty).setVisibility(View.VISIBLE);
					}
				} catch (Throwable thr) {
					UIHelper.logException(thr, TAG);
				}
			}
		}.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with onEndSession in onStop, so each start and stop of the screen brackets one
		// session.
		FlurryAgent.onStartSession(this, UIHelper.getFlurryApiKey(this));
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_POSTING:
			dialog = ProgressDialog.show(this, "Posting", "Posting to Facebook wall");
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			final FacebookUser friend = this.adapter.getItem(position);
			// The friend's id chooses the wall. Passing this activity as the PostListener makes
			// onPostComplete close the screen after posting.
			this.fbc.postToWall(this, DataProvider.getInstance(this).getActiveRecording(), friend.getId(), this);
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Clicks from any other view id are ignored.
			switch (v.getId()) {
			case R.id.fb_friend_search_button:
				this.openSearch();
				break;
			case R.id.fb_friend_search_close:
				this.clearSearch();
				break;
			}
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	/**
	 * The search button toggles: pressing it while the bar is visible clears and hides the bar
	 * instead of opening it again.
	 */
	private void openSearch() {
		if (this.searchField.getVisibility() == View.VISIBLE) {
			this.clearSearch();
		} else {
			this.searchField.setVisibility(View.VISIBLE);

			this.searchText.requestFocus();
			this.inputMethodManager.showSoftInput(this.searchText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void clearSearch() {
		// Setting null text fires onTextChanged, which runs the filter again with empty text
		// before the bar is hidden.
		this.searchText.setText(null);
		this.searchField.setVisibility(View.GONE);

		// The keyboard is hidden through the search field's window token, the same field that
		// showSoftInput targeted.
		this.inputMethodManager.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
	}

	private void filterList(CharSequence s) {
		if (this.adapter != null) {
			this.adapter.getFilter().filter(s);
		}
	}

	/**
	 * Callback from FacebookClient once posting finishes; it closes the friend list.
	 */
	@Override
	public void onPostComplete() {
		this.finish();
	}
}
