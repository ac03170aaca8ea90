// Stand-in for the Facebook SDK's error (com.facebook.android.FacebookError), thrown or reported by
// the sign-in stand-in in Facebook.java.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
