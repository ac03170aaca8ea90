// Stand-in for the Facebook SDK's dialog error (com.facebook.android.DialogError); the sign-in
// stand-in in Facebook.java never raises it, but the app's listeners take it.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
