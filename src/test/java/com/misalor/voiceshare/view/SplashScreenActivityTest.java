/*
 * Launches the app the way the launcher would and follows it: the splash screen comes first and
 * starts nothing at once, home follows after the splash delay, and by then the market billing
 * service is initialized.
 */
package com.misalor.voiceshare.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.b2a.billing.google.GoogleBillingService;
import com.misalor.voiceshare.AppTest;
import com.misalor.voiceshare.BillingClient;

import org.junit.Test;

import phone.Phone;

public class SplashScreenActivityTest extends AppTest {

	@Test
	public void theLauncherShowsTheSplashSetsUpBillingQuietlyAndOpensHome() throws Exception {
		Activity splash = Phone.launch(app);
		assertTrue(splash instanceof SplashScreenActivity);
		assertNull("home waits for the splash delay", Phone.next(splash));
		// This flag is read by reflection, and false means billing setup did not ask to show its
		// error.
		assertFalse(this.<Boolean>get(BillingClient.getInstance(app), "showInitError"));

		until("the splash delay", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity home = Phone.next(splash);
		assertTrue(home instanceof HomeScreenActivity);
		assertTrue("the market's billing service answered", GoogleBillingService.getInstance().isInitialized());
	}
}
