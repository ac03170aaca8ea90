/*
 * Wraps the Facebook SDK session for the app: the single instance restores the saved access token
 * from DataProvider, answers login checks, and caches the user's first name and friend list after
 * blocking Graph requests. postToWall builds a feed dialog from a recording and its gift; when the
 * dialog reports a published post it notifies the caller, stamps the gift's last-used time, checks
 * for badges and records an analytics event. logout revokes permissions, ends the session and
 * wipes the stored token.
 */
package com.misalor.voiceshare;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.misalor.voiceshare.data.GiftStore;
import com.misalor.voiceshare.domain.FacebookUser;
import com.misalor.voiceshare.domain.Gift;
import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.util.UIHelper;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookClient {

	public interface PostListener {
		void onPostComplete();
	}

	private static final String TAG = FacebookClient.class.getSimpleName();

	private static final String URL_FRIENDS = "%s/friends/";

	private static final String URL_PICTURE = "https://graph.facebook.com/%s/picture";

	private static final String USER_ME = "me";

	private static FacebookClient instance;

	private Facebook fb;

	private DataProvider dataProvider;

	/**
	 * Lazily filled caches; null means not loaded yet, and failed loads leave them null so the
	 * next call retries.
	 */
	private List<FacebookUser> friends = null;
	private String username = null;

	private Context ctx;

	private FacebookClient(Context ctx) {
		this.ctx = ctx;
		dataProvider = DataProvider.getInstance(ctx);

		// initialize Facebook
		fb = new Facebook(ctx.getString(R.string.facebook_app_id));

		// Restore session if stored
		String fbToken = dataProvider.getFacebookAccessKey();
		long fbExpires = dataProvider.getFacebookAccessExpires();

		// The session is restored only when a token was saved; the stored expiry is applied with
		// it.
		if (fbToken != null) {
			fb.setAccessToken(fbToken);
			fb.setAccessExpires(fbExpires);
		}
	}

	public static synchronized FacebookClient getInstance(Context ctx) {
		if (instance == null) {
			instance = new FacebookClient(ctx.getApplicationContext());
		}

		return instance;
	}

	public Facebook getFacebook() {
		return fb;
	}

	public void logout() {
		Log.i(TAG, "Loggout from FB");
		// remove permissions
		try {
			// Revokes the app's permissions before logging out; the caches are cleared only if
			// both calls succeed.
			Bundle params = new Bundle();
			fb.request("/me/permissions", params, "DELETE");
			fb.logout(ctx);
			username = null;
			friends = null;
		} catch (Exception exp) {
			UIHelper.logException(exp, TAG);
		}
		// The stored token is cleared even when the revoke or logout call failed.
		dataProvider.setFacebookAccessKey(null, 0);
	}

	public String getUserName() {
		// Makes a blocking Graph request for the current user the first time it is called while
		// logged in, keeping only the first_name field.
		if (username == null && isLoggedIn()) {
			try {
				String res = fb.request(USER_ME);
				username = new JSONObject(res).getString("first_name");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				username = null;
			}
		}
		return username;
	}

	public void postToMyWall(final Context ctx, final Recording rec) {
		postToWall(ctx, rec, null, null);
	}

	public void postToWall(final Context ctx, final Recording rec, final String userId, final PostListener pListener) {
		// The gift is looked up by the recording's gift id; its caption text is a format string
		// that receives the user's first name.
		final Gift gift = GiftStore.getInstance(ctx).getGift(rec.getGiftid());
		String uName = getUserName();
		Bundle params = new Bundle();
		params.putString("caption", String.format(gift.getFbCaption(), uName));
		params.putString("description", gift.getFlashPlayerMessage());
		params.putString("message", "My message");
		String giftUrl = ctx.getString(R.string.images_url) + gift.getImageFileName();
		params.putString("picture", giftUrl);
		params.putString("source", ctx.getString(R.string.flash_player_url) + "?soundFile=" + rec.getPublicURL()
				+ "&giftFile=" + giftUrl + "&giftName=" + gift.getFlashPlayerMessage() + "&sender=" + uName);
		// The link is the recording's public URL with one host prefix replaced by another.
		params.putString("link", rec.getPublicURL().replace("http://203.0.113.2", "http://files.example"));
		params.putString("name", "Click here if you don't have Flash");
		params.putString("type", "swf");

		// Without a target user id the dialog posts to the user's own wall.
		if (userId != null) {
			params.putString("to", userId);
		}

		fb.dialog(ctx, "feed", params, new Facebook.DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {
				UIHelper.logException(e, TAG);
				showPublishError();
			}

			@Override
			public void onError(DialogError e) {
				UIHelper.logException(e, TAG);
				showPublishError();
			}

			@Override
			public void onComplete(Bundle values) {
				// post_id is only present when the post was published
				if (values.containsKey("post_id")) {
					Log.i(TAG, "Posted to FB");

					// Failures in the listener, gift stamping or badge check are logged so the
					// analytics event below is still sent.
					try {
						if (pListener != null) {
							pListener.onPostComplete();
						}
						// update gift time stamp
						Gift gift = GiftStore.getInstance(ctx).getGift(rec.getGiftid());
						if (gift != null) {
							dataProvider.setGiftUsedNow(gift);
						}

						// check whether the post earned a new badge
						UIHelper.checkForNewBadge(ctx);
					} catch (Throwable thr) {
						UIHelper.logException(thr, TAG);
					}

					// track in flury who posted to the wall
					FlurryAgent.onEvent(ctx.getString(R.string.flurry_event_fb_post), new HashMap<String, String>() {
						private static final long serialVersionUID = 1L;
						{
							put(ctx.getString(R.string.flurry_event_fb_post_gift), "" + gift.getId());
							// The event tags the gift id and whether the post went to a friend or
							// to the user's own wall.
							put(ctx.getString(R.string.flurry_event_fb_post_target), userId != null ? "friend"
									: "wall");
						}
					});
				}
			}

			@Override
			public void onCancel() {
				Log.i(TAG, "Posting to FB canceled");
			}
		});
	}

	private void showPublishError() {
		Toast.makeText(ctx, R.string.facebook_publish_error_msg, Toast.LENGTH_SHORT).show();
	}

	public List<FacebookUser> getFriends() {
		if (friends == null) {
			try {
				// Blocking Graph request for the user's friends; each entry's id and name are
				// paired with a picture URL built from the id.
				String ret = fb.request(String.format(URL_FRIENDS, USER_ME));

				JSONArray data = new JSONObject(ret).getJSONArray("data");
				List<FacebookUser> fl = new ArrayList<FacebookUser>();
				for (int i = 0; i < data.length(); i++) {
					JSONObject friend = data.getJSONObject(i);
					fl.add(new FacebookUser(friend.getString("id"), friend.getString("name"), String.format(URL_PICTURE,
							friend.getString("id"))));
				}
				// Sorted by the ordering FacebookUser defines before being cached.
				Collections.sort(fl);
				friends = fl;
			} catch (Exception exp) {
				UIHelper.logException(exp, TAG);
				friends = null;
			}
		}
		return friends;
	}

	public boolean isLoggedIn() {
		// Delegates to the SDK, which checks the token and its expiry.
		return fb.isSessionValid();
	}
}
