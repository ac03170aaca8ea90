/*
 * Shares a stored recording from the home screen's share dialog and checks each route. The wall
 * route signs in when needed, asks for a gift, uploads the clip to the B2S server and posts; the
 * friend route lists and filters friends and posts to one; the SMS route uploads, shortens the
 * public URL and opens the composer. The Facebook class keeps posts in a static list that nothing
 * here clears, so tests compare against a count taken first.
 */
package com.misalor.voiceshare.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.misalor.voiceshare.AppTest;
import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.FacebookUser;
import com.misalor.voiceshare.domain.Recording;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Sharing the active recording from the home screen's share dialog. */
public class SharingTest extends AppTest {

	private HomeScreenActivity home;
	private Recording rec;
	private File clip;

	@Before
	public void ann() throws Exception {
		// The names are out of order and mixed in case, which lets the friend test check sorting
		// that ignores case.
		Facebook.setUser(new JSONObject().put("id", "100").put("name", "Ann Smith").put("first_name", "Ann"));
		Facebook.setFriends(new JSONArray()
				.put(new JSONObject().put("id", "201").put("name", "Bob Brown"))
				.put(new JSONObject().put("id", "202").put("name", "carla Diaz"))
				.put(new JSONObject().put("id", "203").put("name", "Anna Bell")));
		clip = microphoneInput(2000, 7000);
	}

	/**
	 * A signed-in open stores a token valid for one hour (3600000 ms). Otherwise no token is kept,
	 * and a Facebook share has to sign in first. A gift id of -1 means no gift has been chosen
	 * yet.
	 */
	private void open(long giftId, boolean signedIn) throws Exception {
		if (signedIn) {
			DataProvider.getInstance(app).setFacebookAccessKey("stored-token", System.currentTimeMillis() + 3600000);
		}
		rec = storeRecording("For Bob", clip);
		rec.setGiftid(giftId);
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
	}

	private void share(int button) {
		tap(home.findViewById(R.id.recording_share_image));
		// The newest dialog must be the share dialog that the tap opened, and the button is looked
		// up in it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		idle();
	}

	private Bundle lastPost() {
		List<Bundle> posts = Facebook.getPosts();
		// Null when nothing has been posted; otherwise the parameters of the newest post.
		return posts.isEmpty() ? null : posts.get(posts.size() - 1);
	}

	private static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	@Test
	public void myWallSignsInPicksAGiftUploadsAndPosts() throws Exception {
		open(-1, false);
		final int postsBefore = Facebook.getPosts().size();
		share(R.id.share_wall_button);

		// the Facebook app answers the sign-in
		ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Facebook.DEFAULT_AUTH_ACTIVITY_CODE, signIn.requestCode);
		shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
		idle();
		assertNotNull("the token is kept", DataProvider.getInstance(app).getFacebookAccessKey());

		// no gift yet: the gift screen opens for a result
		ShadowActivity.IntentForResult pickGift = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SharedTasks.REQUEST_GIFT_TO_SHARE, pickGift.requestCode);
		assertEquals(app.getString(R.string.no_gift_selected), ShadowToast.getTextOfLatestToast());
		// The gift screen is built from the intent that home started. populateItems makes
		// Robolectric create the grid's child views, so getChildAt(0) is not null when the first
		// gift is clicked.
		GiftActivity gifts = Robolectric.buildActivity(GiftActivity.class, pickGift.intent).setup().get();
		GridView grid = gifts.findViewById(R.id.gift_grid);
		shadowOf(grid).populateItems();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(home).receiveResult(pickGift.intent, shadowOf(gifts).getResultCode(), null);
		idle();

		// uploaded through B2S, then posted
		until("the post", () -> Facebook.getPosts().size() > postsBefore);
		assertEquals(postsBefore + 1, Facebook.getPosts().size());
		String url = rec.getPublicURL();
		// The public URL points into the B2S server's file path, and fetching it must give back
		// exactly the clip's bytes.
		assertTrue(url, url.startsWith("http://localhost:8090/files/"));
		assertArrayEquals(Files.readAllBytes(clip.toPath()), fetch(url));
		Bundle post = lastPost();
		// A post with no "to" goes to the user's own wall. The caption uses the first name and the
		// gift's name.
		assertNull(post.getString("to"));
		assertEquals(url, post.getString("link"));
		assertEquals("Ann sent you a voice message with a rose", post.getString("caption"));
		assertEquals(app.getString(R.string.images_url) + "rose.png", post.getString("picture"));
		// The first grid item is gift 1: its last use is now under a minute old, and exactly one
		// post has been counted.
		assertTrue(System.currentTimeMillis() - DataProvider.getInstance(app).getGiftUsedDate(1).getTime() < 60000);
		assertEquals(1, DataProvider.getInstance(app).getNumberOfPosts());

		// the same gift again within a day: another gift has to be picked
		share(R.id.share_wall_button);
		assertEquals(GiftActivity.class.getName(),
				shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(app.getString(R.string.gift_used_within_one_day), ShadowToast.getTextOfLatestToast());
		assertEquals(postsBefore + 1, Facebook.getPosts().size());
	}

	@Test
	public void offlineSharingOnlyTellsSo() throws Exception {
		open(1, true);
		// With no active network info, the share stops at a toast: no activity starts and nothing
		// is uploaded, so the public URL stays null.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		share(R.id.share_wall_button);
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		assertNull(rec.getPublicURL());
	}

	@Test
	public void aFriendsWallListsSearchesAndPostsToTheFriend() throws Exception {
		open(2, true);
		int postsBefore = Facebook.getPosts().size();
		share(R.id.share_friend_button);
		// The friend screen may start after idle() has returned, so the test polls for it.
		until("the friend screen", () -> shadowOf(home).peekNextStartedActivity() != null);
		Intent friendScreen = shadowOf(home).getNextStartedActivity();
		assertEquals(FacebookFriendActivity.class.getName(), friendScreen.getComponent().getClassName());

		final FacebookFriendActivity friends = Robolectric.buildActivity(FacebookFriendActivity.class, friendScreen).setup().get();
		until("the friends", () -> friends.getListView().getAdapter() != null);
		ListView list = friends.getListView();
		// The three friends come sorted with case ignored: the names starting with A and B come
		// before the lower-case c.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Anna Bell", ((FacebookUser) list.getAdapter().getItem(0)).getName());
		assertEquals("carla Diaz", ((FacebookUser) list.getAdapter().getItem(2)).getName());

		// Only one of the three names contains "bo" in any case, so the filter that leaves one
		// entry must ignore case.
		friends.findViewById(R.id.fb_friend_search_button).performClick();
		((EditText) friends.findViewById(R.id.fb_friend_search_text)).setText("BO");
		idle();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		// Clicking the one friend left posts to that friend's id with the recording's public URL,
		// then closes the friend screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();

		assertEquals(postsBefore + 1, Facebook.getPosts().size());
		assertEquals("201", lastPost().getString("to"));
		assertEquals(rec.getPublicURL(), lastPost().getString("link"));
		assertTrue(friends.isFinishing());
	}

	@Test
	public void smsUploadsShortensAndOpensTheComposerWithTheShortLink() throws Exception {
		open(3, false);
		share(R.id.share_sms_button);
		until("the SMS composer", () -> shadowOf(home).peekNextStartedActivity() != null);
		Intent sms = shadowOf(home).getNextStartedActivity();
		// The composer is reached through this MIME type, with the short link in the sms_body
		// extra.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		String shortLink = sms.getStringExtra("sms_body");
		assertEquals(rec.getShortenedURL(), shortLink);
		assertTrue(shortLink, shortLink.startsWith("http://tinyurl.com/"));

		assertEquals(rec.getPublicURL(), target(shortLink));
	}

	/**
	 * Opens the short link without following redirects. It must answer 301, and its Location
	 * header is the long URL it points to.
	 */
	private static String target(String shortLink) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(shortLink).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(301, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	@Test
	public void smsShortensAPublicUrlWithItsOwnQueryWhole() throws Exception {
		open(3, false);
		rec.setPublicURL("http://localhost:8090/files/hi.wav?from=ann&to=bob");
		// Saved so that the stored recording, and not only this object, carries the URL with its
		// query.
		DataProvider.getInstance(app).updateRecording(rec);
		share(R.id.share_sms_button);
		until("the SMS composer", () -> shadowOf(home).peekNextStartedActivity() != null);
		// The & in the query must not cut the long URL short: the redirect has to lead to the
		// whole URL, with both parameters.
		assertEquals(rec.getPublicURL(), target(shadowOf(home).getNextStartedActivity().getStringExtra("sms_body")));
	}
}
