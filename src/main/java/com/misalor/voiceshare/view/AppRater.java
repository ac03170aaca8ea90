/*
 * Shows a rating prompt at most once every configured number of calls, and stops showing it for
 * good once the user rates or declines. showApprater keeps a countdown in the "apprater" shared
 * preferences. It decrements the countdown on each call, and when the countdown reaches zero it
 * builds and shows the dialog and starts the countdown again. In the dialog, the rate button opens
 * the store URL for the current release; both rate and decline store the never-show flag.
 */
package com.misalor.voiceshare.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.misalor.voiceshare.Config;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.view.util.UIHelper;

import java.util.Hashtable;

/**
 * The simple app rater dialog.
 */
public class AppRater extends AlertDialog implements View.OnClickListener {

	private static final String TAG = AppRater.class.getSimpleName();

	private static final String PREFS_NAME = "apprater";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final String OPEN_UNTIL_NEXT_SHOW = "openuntilnextshow";

	private View laterButton;
	private View notButton;
	private View rateButton;

	/**
	 * Maps each release to the string resource holding its store URL, and TEST reuses the Google
	 * one. A release missing here makes get return null, which fails when unboxed in onClick; the
	 * catch there logs it and the dialog still dismisses.
	 */
	private static final Hashtable<Config.Release, Integer> MARKET_URL_RESOURCES = new Hashtable<Config.Release, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put(Config.Release.TEST, R.string.market_url_google);
			put(Config.Release.GOOGLE_MARKET, R.string.market_url_google);
			put(Config.Release.AMAZON, R.string.market_url_amazon);
			put(Config.Release.VERIZON, R.string.market_url_verizon);
		}
	};

	protected AppRater(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apprater);

		// If a button id is absent, findViewById returns null and setOnClickListener throws. The
		// catch logs it, and any buttons not yet wired get no listener.
		try {
			this.rateButton = this.findViewById(R.id.rate_button);
			this.laterButton = this.findViewById(R.id.rate_later_button);
			this.notButton = this.findViewById(R.id.rate_not_button);

			this.rateButton.setOnClickListener(this);
			this.laterButton.setOnClickListener(this);
			this.notButton.setOnClickListener(this);
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}
	}

	/**
	 * On button clicked listeners.
	 */
	@Override
	public void onClick(View view) {
		try {
			// Any other view, meaning the later button, skips the flag and only dismisses, so the
			// countdown in showApprater keeps running.
			if (view == this.rateButton || view == this.notButton) {
				Context ctx = this.getContext();

				if (view == this.rateButton) {
					String url = ctx.getString(MARKET_URL_RESOURCES.get(Config.RELEASE));

					Log.i(TAG, "Opening market url " + url);

					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}

				// Mode 0 equals Context.MODE_PRIVATE, so this reads the same preference file as
				// showApprater.
				SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);

				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(DONT_SHOW_AGAIN, true);
				editor.commit();
			}
		} catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		}

		// Placed outside the try so the dialog closes even when opening the store or saving the
		// flag fails.
		this.dismiss();
	}


	/**
	 * Call to the app rater on user interaction.
	 * 
	 * @param ctx
	 */
	public static void showApprater(Context ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (!prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			final int showRaterEveryNTimes = ctx.getResources().getInteger(R.integer.app_rater_show_every_x_times);
			// A missing key starts at the full interval. With an interval of 3, calls store 2,
			// then 1; the third call reaches 0, shows the dialog and stores 3 again. With an
			// interval of 1, every call shows it.
			int countUntilNextShow = prefs.getInt(OPEN_UNTIL_NEXT_SHOW, showRaterEveryNTimes);
			if (--countUntilNextShow == 0) {
				showRateDialog(ctx);
				countUntilNextShow = showRaterEveryNTimes;
			}

			// decrease count anyway.
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(OPEN_UNTIL_NEXT_SHOW, countUntilNextShow);
			editor.commit();
		}
	}

	private static void showRateDialog(Context ctx) {
		AppRater rater = new AppRater(ctx);

		rater.show();
	}



}
