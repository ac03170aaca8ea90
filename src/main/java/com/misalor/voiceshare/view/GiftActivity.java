/*
 * Shows a grid of gifts and attaches the tapped one to the active recording. A free gift, or any
 * gift when BillingClient reports premium, is stored on the active recording through DataProvider,
 * and the activity returns RESULT_OK. Other gifts open a purchase dialog and log a Flurry
 * buy-click event. The dialog's positive button asks BillingClient to unlock premium once its
 * server check passes. Billing starts in onCreate with init errors switched off, and they are
 * switched back on only when the user chooses to buy.
 */
package com.misalor.voiceshare.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalor.voiceshare.BillingClient;
import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.data.GiftStore;
import com.misalor.voiceshare.domain.Gift;
import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.util.UIHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;

public class GiftActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = GiftActivity.class.getSimpleName();

	private static final int DIALOG_PURCHASE = 1;

	/**
	 * Both fields are set inside onCreate's try; if that throws early they stay null, and later
	 * handlers only log the resulting failures.
	 */
	private MenuAdapter adapter;
	private BillingClient billingClient;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.giftscreen);

		try {
			final GridView grid = (GridView) this.findViewById(R.id.gift_grid);

			this.adapter = new MenuAdapter(this, GiftStore.getInstance(this).getGifts());

			grid.setAdapter(this.adapter);
			grid.setOnItemClickListener(this);

			this.billingClient = BillingClient.getInstance(this);
			// Init errors stay hidden while billing starts on screen open; onClick turns them back
			// on before a purchase attempt.
			this.billingClient.setShowInitError(false);
			this.billingClient.initIfNecessary();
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
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			final Gift gift = this.adapter.getItem(position);

			// Free gifts bypass the premium check entirely.
			if (gift.getType() == Gift.GiftType.FREE || this.billingClient.isPremium()) {
				DataProvider dp = DataProvider.getInstance(this);

				Recording rec = dp.getActiveRecording();

				// With no active recording, nothing is stored and the result stays at the default
				// RESULT_CANCELED, but the screen still finishes.
				if (rec != null) {
					rec.setGiftid(gift.getId());

					// The recording is written back with the new gift id and then set as active
					// again.
					dp.updateRecording(rec);
					dp.setActiveRecording(rec);

					GiftActivity.this.setResult(RESULT_OK);
				}

				this.finish();
			} else {
				// showDialog builds the dialog through onCreateDialog on first use and reuses that
				// instance afterwards.
				this.showDialog(DIALOG_PURCHASE);

				// The event parameter maps the gift-click key to the gift id as a string; gift is
				// final so the anonymous map can read it.
				FlurryAgent.onEvent(getString(R.string.flurry_event_buy_click), new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{
						put(getString(R.string.flurry_event_buy_click_gift), gift.getId() + "");
					}
				});
			}

		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	@Override
	public void onClick(View v) {
		// Dismissal comes first for either button, so the dialog closes even if the billing calls
		// throw.
		this.dismissDialog(DIALOG_PURCHASE);
		try {
			if (v.getId() == R.id.positive_button) {
				this.billingClient.setShowInitError(true);

				// Unlocking is attempted only when the billing server check returns true.
				if (this.billingClient.checkBillingServerInitialisation()) {
					this.billingClient.unlockPremium();
				}
			}
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	/**
	 * Override the onCreateDialog from Activity to specify a custom dialog
	 * info on it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_PURCHASE:
			dialog = new VoiceShareDialog(this, R.layout.message_dialog);
			View v = ((VoiceShareDialog) dialog).getView();

			((TextView) v.findViewById(R.id.text)).setText(R.string.purchase_dialog_text);
			((TextView) v.findViewById(R.id.title)).setText(R.string.purchase_dialog_Title);
			Button pb = (Button) v.findViewById(R.id.positive_button);
			// Both buttons route to this activity's onClick, which tells them apart by view id.
			pb.setOnClickListener(this);
			pb.setText(R.string.purchase_positive_button_text);
			Button nb = (Button) v.findViewById(R.id.negative_button);
			nb.setOnClickListener(this);
			nb.setText(R.string.purchase_negative_button_text);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Adapter showing each gift's image and name.
	 */
	private static class MenuAdapter extends ArrayAdapter<Gift> {

		public MenuAdapter(Context context, List<Gift> objects) {
			// ArrayAdapter inflates menu_gift_item and writes each Gift's toString into gift_text;
			// getView then overwrites that text.
			super(context, R.layout.menu_gift_item, R.id.gift_text, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View v = super.getView(position, convertView, parent);
			try {
				final ImageView icon = (ImageView) v.findViewById(R.id.gift_image);
				final TextView text = (TextView) v.findViewById(R.id.gift_text);

				Gift gift = getItem(position);

				icon.setImageResource(gift.getImageResource());
				// The label is the name of the gift's type, not of the individual gift.
				text.setText(gift.getType().getName());
			} catch (Throwable thr) {
				// A failure is logged and the row is still returned with whatever the base adapter
				// filled in.
				UIHelper.logException(thr, TAG);
			}
			return v;
		}
	}

}
