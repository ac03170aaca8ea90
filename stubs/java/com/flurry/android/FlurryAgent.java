// Stand-in for Flurry's analytics agent (com.flurry.android.FlurryAgent): no analytics service
// here, so every call is only written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session " + apiKey + " for " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session for " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.i(TAG, "page view");
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}

	/**
	 * The message argument is ignored here, while Flurry's agent records it along with the error.
	 */
	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "error " + errorId + " in " + errorClass);
	}
}
