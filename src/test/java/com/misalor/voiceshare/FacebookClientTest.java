/*
 * Checks FacebookClient and the friend screen's helpers against the Facebook library, set up here
 * with a signed-in user's profile and four friends. With no stored access key the client reports
 * signed out. With one, it gives the user's first name and the friends sorted by name with case
 * ignored. The adapter's letter index and search, and FacebookImageLoader's handling of cancelled
 * downloads, are tested as well.
 */
package com.misalor.voiceshare;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.misalor.voiceshare.domain.FacebookUser;
import com.misalor.voiceshare.view.util.FacebookFriendListAdapter;
import com.misalor.voiceshare.view.util.FacebookImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FacebookClientTest extends AppTest {

	@Before
	public void annAndFriends() throws Exception {
		Facebook.setUser(new JSONObject().put("id", "100").put("name", "Ann Smith").put("first_name", "Ann"));
		JSONArray friends = new JSONArray();
		for (String name : new String[] { "Carla Diaz", "bob Brown", "Anna Bell", "Ben Bay" }) {
			// Each id is built from the name's first character, so the four ids are distinct.
			friends.put(new JSONObject().put("id", "id-" + name.charAt(0)).put("name", name));
		}
		Facebook.setFriends(friends);
	}

	@Test
	public void signedOutThereIsNoUserNameAndNoFriendList() {
		FacebookClient fbc = FacebookClient.getInstance(app);
		assertFalse(fbc.isLoggedIn());
		assertNull(fbc.getUserName());
		assertNull(fbc.getFriends());
	}

	@Test
	public void signedInTheFriendsComeSortedWithPicturesAndALetterIndex() {
		// Storing an access key is what makes the client count as signed in.
		DataProvider.getInstance(app).setFacebookAccessKey("stored-token", 0);
		FacebookClient fbc = FacebookClient.getInstance(app);
		assertEquals("Ann", fbc.getUserName());
		List<FacebookUser> friends = fbc.getFriends();
		assertEquals("Anna Bell", friends.get(0).getName());
		assertEquals("Ben Bay", friends.get(1).getName());
		// FacebookUser compares names with case ignored, so the lower-case "bob" sorts after "Ben"
		// and before "C".
		assertEquals("bob Brown", friends.get(2).getName());
		// The picture address is built from the friend's id.
		assertEquals("https://graph.facebook.com/id-C/picture", friends.get(3).getImageUrl());

		FacebookFriendListAdapter adapter = new FacebookFriendListAdapter(app, friends);
		// There is one section per distinct first letter, upper-cased, in list order.
		assertEquals(Arrays.asList('A', 'B', 'C'), Arrays.asList(adapter.getSections()));
		assertEquals(1, adapter.getPositionForSection(1));
		// Section 2 ('C') starts at position 3, after one 'A' name and two 'B' names.
		assertEquals(3, adapter.getPositionForSection(2));
	}

	@Test
	public void aSearchSkipsAFriendWithoutAName() throws Exception {
		final FacebookFriendListAdapter adapter = new FacebookFriendListAdapter(app, Arrays.asList(
				new FacebookUser("1", "Bob Brown", null), new FacebookUser("2", null, null)));
		adapter.getFilter().filter("bo");
		// Android filters run on a background thread, so the test polls. The friend with a null
		// name must be left out, not end the search with an error.
		until("the search", () -> adapter.getCount() == 1);
		assertEquals("Bob Brown", adapter.getItem(0).getName());
	}

	@Test
	public void cancelledPictureDownloadsMakeRoomForTheNext() throws Exception {
		FacebookImageLoader loader = new FacebookImageLoader(0);
		// Seeds the static picture cache, so the second loadImage for each row is answered from
		// memory.
		this.<Map<String, Drawable>>get(FacebookImageLoader.class, "sHardBitmapCache").put("cached", new ColorDrawable(Color.RED));
		// Five rows each start a download and then cancel it by showing the cached picture; the
		// loader must still accept a sixth download after that.
		for (int i = 0; i < 5; i++) {
			// a recycled row shows a cached picture instead, which cancels its download
			TextView row = new TextView(app);
			loader.loadImage(row, "http://localhost:8090/files/picture" + i);
			loader.loadImage(row, "cached");
		}
		final TextView next = new TextView(app);
		loader.loadImage(next, "http://localhost:8090/files/picture5");
		until("the next download", () -> next.getCompoundDrawables()[0] == null);
	}
}
