/*
 * Shows the splash screen, starts in-app billing set-up early with its initialization errors
 * hidden, then opens the home screen from a Timer once the configured delay has passed. If set-up
 * throws, the home screen opens at once instead. The Flurry session follows onStart and onStop.
 */
package com.misalor.voiceshare.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.misalor.voiceshare.BillingClient;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.view.util.UIHelper;
import com.flurry.android.FlurryAgent;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {

    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    /** Opens the home screen after the splash delay; cancelled when the splash is destroyed. */
    private Timer homeScreenTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	try {
	    // Let's initialize In-App purchase as early as we can
	    BillingClient bc = BillingClient.getInstance(this);
	    // Hides initialization errors so billing failures do not interrupt the splash screen.
	    bc.setShowInitError(false); // Do not show initialization error
	    bc.initIfNecessary();

	    // Start the home screen once the splash duration has passed
	    int splashScreenDuration = getResources().getInteger(R.integer.splash_screen_duration);
	    // The TimerTask runs on the Timer's background thread, and startActivity is called from
	    // there; its own catch logs any failure.
	    homeScreenTimer = new Timer();
	    homeScreenTimer.schedule(new TimerTask() {
		@Override
		public void run() {
		    try {
			startHomeScreen();
		    } catch (Throwable thr) {
			UIHelper.logException(thr, TAG);
		    }
		    // its one task done, the timer ends its thread
		    homeScreenTimer.cancel();
		}
	    }, splashScreenDuration);
	} catch (Throwable thr) {
	    UIHelper.logException(thr, TAG);

	    // Something went wrong, let's start Home screen
	    startHomeScreen();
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
    protected void onDestroy() {
	super.onDestroy();
	if (homeScreenTimer != null) {
	    homeScreenTimer.cancel();
	}
    }

    private void startHomeScreen() {
	startActivity(new Intent(this, HomeScreenActivity.class));
    }
}
