/*
 * Shortens a URL by calling the public TinyURL creation API on an AsyncTask worker thread, and
 * hands the result to the listener given at construction. Each getTinyUrl call starts its own
 * task. The listener gets the first line of the reply on success and null on a failure, and it is
 * called on the worker thread, not the UI thread.
 */
package com.misalor.voiceshare;

import android.os.AsyncTask;
import android.util.Log;

import com.misalor.voiceshare.view.util.UIHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TinyURL {

	private static final String TAG = TinyURL.class.getSimpleName();
	private OnTinyURLEventListener responseListener;

	public TinyURL(OnTinyURLEventListener l) {
		responseListener = l;
	}

	public void getTinyUrl(String longUrl) {
		new HTTPGetTinyURLTask().execute(longUrl);
	}

	public class HTTPGetTinyURLTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... dp) {
			
			BufferedReader input = null;
			
			try {
				Log.i(TAG, "Public URL: " + dp[0]);
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				// The long URL is encoded, so its own '&', '?' or spaces reach the service whole.
				request.setURI(new URI("http://tinyurl.com/api-create.php?url="+URLEncoder.encode(dp[0], "UTF-8")));
				HttpResponse response = httpclient.execute(request);
				// An error status carries the service's error text, not a short URL.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException("TinyURL answered " + response.getStatusLine());
				}
				input = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				// Only the first line of the body is taken as the short URL; an empty body makes
				// readLine return null, which reaches the listener as null as well.
				String page = input.readLine();
				Log.i(TAG, "Public URL: " + page);
				responseListener.onTinyURLReceived(page);
				return null;
			} catch (Exception e) {
				UIHelper.logException(e, TAG);
			} finally {
				// Closing the reader also closes the response stream; a failure while closing is
				// ignored because the outcome has already been reported.
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
			// Reached only on failure: report that no short URL was obtained
			responseListener.onTinyURLReceived(null);
			return null;

		}

	}

	public interface OnTinyURLEventListener {
		void onTinyURLReceived(String url);
	}
}
