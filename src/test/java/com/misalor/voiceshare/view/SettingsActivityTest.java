/*
 * Checks the settings screen under Robolectric: the fixed version and contact lines, the hidden
 * premium and payment parts, the Facebook user line and login button image across sign-in and
 * sign-out, the badge rows after posts, and the options menu. open() builds the screen and waits
 * until the user line has text. DataProvider and FacebookClient are shared singletons, so clearing
 * FacebookClient's static instance imitates a restart while the stored data stays.
 */
package com.misalor.voiceshare.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.misalor.voiceshare.AppTest;
import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.FacebookClient;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.Recording;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTest {

	@Before
	public void ann() throws Exception {
		// The Facebook class answers a "me" request with this account, and the user line later
		// shows its first_name, not the full name.
		Facebook.setUser(new JSONObject().put("id", "100").put("name", "Ann Smith").put("first_name", "Ann"));
	}

	private SettingsActivity open() throws Exception {
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		until("the user name", () -> text(settings, R.id.settings_facebook_user).length() > 0);
		return settings;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void userIs(final Activity a, final String text) throws Exception {
		until(text, () -> text(a, R.id.settings_facebook_user).equals(text));
	}

	/**
	 * Gives the resource id that the ImageView's drawable was created from, through Robolectric's
	 * shadow, so tests can tell the login and logout button images apart.
	 */
	private static int resource(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsVersionContactNoPremiumNoUserAndNoPaymentPicker() throws Exception {
		SettingsActivity settings = open();
		assertEquals("Version 1.0", text(settings, R.id.settings_app_version));
		// The contact line is a Spanned carrying a link; the first URLSpan across its whole length
		// must hold the support mailto target.
		Spanned contact = (Spanned) ((TextView) settings.findViewById(R.id.settings_contact)).getText();
		assertEquals("mailto:support@voiceshare.example", contact.getSpans(0, contact.length(), URLSpan.class)[0].getURL());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_premium).getVisibility());
		assertEquals("Facebook user: not logged in", text(settings, R.id.settings_facebook_user));
		assertEquals(View.GONE, settings.findViewById(R.id.payment_group).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.badge_empty_text).getVisibility());
	}

	@Test
	public void postsUnlockBadgesAtTheirCountsAndSettingsShowsThemThreeToARow() throws Exception {
		DataProvider.getInstance(app).setFacebookAccessKey("stored-token", 0);
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		Recording rec = storeRecording("Hi", microphoneInput(3000));
		rec.setGiftid(1);
		rec.setPublicURL("http://localhost:8090/files/hi.wav");
		// Nine increments leave the count at 9. The post below makes it 10, which unlocks the
		// talker badge, and the second post's 11 unlocks nothing.
		for (int i = 1; i < 10; i++) {
			DataProvider.getInstance(app).incrementNumberOfPosts();
		}
		FacebookClient.getInstance(app).postToMyWall(home, rec);
		// A post that unlocks a badge shows that badge's prompt as a toast and starts the settings
		// screen from home.
		assertEquals(app.getString(R.string.badge_talker_prompt), ShadowToast.getTextOfLatestToast());
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		FacebookClient.getInstance(app).postToMyWall(home, rec);
		assertNull("no badge at 11", shadowOf(home).getNextStartedActivity());

		SettingsActivity settings = open();
		ViewGroup badges = settings.findViewById(R.id.badges_layout);
		assertEquals(1, badges.getChildCount());
		View row = badges.getChildAt(0);
		assertEquals(R.drawable.badge_newbie, shadowOf(((ImageView) row.findViewById(R.id.badge1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.badge_talker, shadowOf(((ImageView) row.findViewById(R.id.badge2)).getDrawable()).getCreatedFromResId());
		// The two badges so far, newbie and talker, fill the first two slots of the first row; the
		// third slot is INVISIBLE, so it still keeps its space in the row.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.badge3).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.badge_empty_text).getVisibility());

		// i runs from 11 to 99, which is 89 increments, taking the count from 11 to 100. A new
		// screen then shows four badges: a full first row and one in the second.
		for (int i = 11; i < 100; i++) {
			DataProvider.getInstance(app).incrementNumberOfPosts();
		}
		badges = open().findViewById(R.id.badges_layout);
		assertEquals(2, badges.getChildCount());
		assertEquals(View.VISIBLE, badges.getChildAt(0).findViewById(R.id.badge3).getVisibility());
		assertEquals(View.VISIBLE, badges.getChildAt(1).findViewById(R.id.badge1).getVisibility());
		assertEquals(View.INVISIBLE, badges.getChildAt(1).findViewById(R.id.badge2).getVisibility());
	}

	@Test
	public void facebookLoginAndLogoutKeepTheSessionAcrossRestarts() throws Exception {
		SettingsActivity settings = open();
		assertEquals(R.drawable.fb_login_button, resource(settings, R.id.facebook_login_button));
		settings.findViewById(R.id.facebook_login_button).performClick();
		// The login button asks for a sign-in with a result. Answering RESULT_OK with no data
		// stands for the Facebook app's approval.
		ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		userIs(settings, "Facebook user: Ann");
		assertEquals(R.drawable.fb_logout_button, resource(settings, R.id.facebook_login_button));

		// a restart signs in again with the stored token
		setStatic(FacebookClient.class, "instance", null);
		settings = open();
		assertEquals("Facebook user: Ann", text(settings, R.id.settings_facebook_user));
		assertEquals(R.drawable.fb_logout_button, resource(settings, R.id.facebook_login_button));

		// The same button now logs out. It must also remove the stored token, or the reset below
		// would sign the client back in.
		settings.findViewById(R.id.facebook_login_button).performClick();
		userIs(settings, "Facebook user: not logged in");
		assertEquals(R.drawable.fb_login_button, resource(settings, R.id.facebook_login_button));
		assertNull(DataProvider.getInstance(app).getFacebookAccessKey());
		setStatic(FacebookClient.class, "instance", null);
		assertFalse(FacebookClient.getInstance(app).isLoggedIn());
	}

	@Test
	public void aRotationDuringLogoutLeavesNoProgressDialogBehind() throws Exception {
		DataProvider.getInstance(app).setFacebookAccessKey("stored-token", 0);
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		// Holding the lock on Facebook.class delays the Facebook calls that take it, such as
		// request. Java monitors are reentrant, so only calls from another thread wait.
		synchronized (Facebook.class) {
			// Facebook's answer to the logout waits until the screen has turned
			controller.get().findViewById(R.id.facebook_login_button).performClick();
			RuntimeEnvironment.setQualifiers("+land");
			// configurationChange destroys and recreates the activity with the landscape
			// qualifier, unless the activity handles the change itself, so controller.get()
			// returns the new instance.
			controller.configurationChange();
		}
		userIs(controller.get(), "Facebook user: not logged in");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theOptionsMenuGoesHomeOrToRecordings() throws Exception {
		SettingsActivity settings = open();
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_recordings));
		assertTrue(settings.isFinishing());
		assertEquals(RecordingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings = open();
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_home));
		assertTrue(settings.isFinishing());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}
}
