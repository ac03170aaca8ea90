// Stand-in for the Facebook SDK's session object (com.facebook.android.Facebook): a plain sign-in
// with no network. The Facebook app's answer to authorize() comes back through authorizeCallback;
// the signed-in user and the friends are the ones a run supplies with setUser and setFriends, and
// the posts made through dialog("feed") are kept for the run to read back with getPosts.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Facebook {

	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

	private static final long SESSION_LENGTH_MS = 60L * 24 * 60 * 60 * 1000;

	private static JSONObject user;
	private static JSONArray friends = new JSONArray();
	private static final List<Bundle> posts = new ArrayList<Bundle>();

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private volatile String accessToken;
	private volatile long accessExpires;
	private DialogListener authListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** The account that signs in: a JSON object with id, name and first_name. */
	public static synchronized void setUser(JSONObject me) {
		user = me;
	}

	/** The friends of the account: a JSON array of objects with id and name. */
	public static synchronized void setFriends(JSONArray list) {
		friends = list;
	}

	/** The feed posts made so far, each with its params and "to" target. */
	public static List<Bundle> getPosts() {
		synchronized (posts) {
			return new ArrayList<Bundle>(posts);
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Asks the Facebook app to sign the user in; its answer arrives through authorizeCallback. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authListener = listener;
		Intent intent = new Intent();
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, DEFAULT_AUTH_ACTIVITY_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || authListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			accessToken = UUID.randomUUID().toString();
			accessExpires = System.currentTimeMillis() + SESSION_LENGTH_MS;
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			values.putString("expires_in", String.valueOf(SESSION_LENGTH_MS / 1000));
			authListener.onComplete(values);
		} else {
			authListener.onCancel();
		}
	}

	public String request(String graphPath) throws JSONException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws JSONException {
		if (!isSessionValid()) {
			return error("no valid session");
		}
		String path = graphPath.replaceAll("^/+|/+$", "");
		synchronized (Facebook.class) {
			if ("DELETE".equals(httpMethod) && path.equals("me/permissions")) {
				accessToken = null;
				accessExpires = 0;
				return "true";
			}
			if (path.equals("me") && user != null) {
				return user.toString();
			}
			if (path.equals("me/friends")) {
				return new JSONObject().put("data", friends).toString();
			}
		}
		return error("unknown path " + graphPath);
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
	}

	public String logout(Context context) {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	/** Only the "feed" dialog is known: the post is kept and answered with its post_id. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("no valid session"));
			return;
		}
		if (!"feed".equals(action)) {
			listener.onError(new DialogError("unknown dialog " + action));
			return;
		}
		Bundle values = new Bundle();
		synchronized (posts) {
			posts.add(new Bundle(parameters));
			values.putString("post_id", (user != null ? user.optString("id") : "me") + "_" + posts.size());
		}
		listener.onComplete(values);
	}
}
