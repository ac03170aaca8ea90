/*
 * Runs the three network steps of B2S sharing (registering a device account, logging in and
 * uploading the active recording), each as its own AsyncTask over a DataProvider. The steps share
 * state only through DataProvider's B2S values. Registration stores uuid and password, login reads
 * those and stores userid, token and deviceid, and upload reads the latter and stores the
 * recording's public URL. So they must run in the order register, login, upload. Each task reports
 * its outcome through B2SEvent.onB2SEvent on the worker thread, and B2SAction.nextAction turns
 * that into the next step.
 */
package com.misalor.voiceshare.b2s;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.util.UIHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class B2SClient {

	private static final String TAG = B2SClient.class.getSimpleName();

	private Context ctx;
	/**
	 * Receives every step's success or failure; the tasks' Long results are always 0 and
	 * onPostExecute does nothing, so this callback is the only outcome a caller sees.
	 */
	private B2SEvent b2sEvent;
	/**
	 * Resolved once at construction; upload looks up the active recording's file in this folder by
	 * name.
	 */
	private File folder;

	public B2SClient(B2SEvent ev, Context c) {
		b2sEvent = ev;
		ctx = c;
		folder = UIHelper.getRecordingsFolder(ctx);
	}

	/**
	 * Each call starts a new task, so the order of steps rests on the caller starting the next one
	 * from onB2SEvent.
	 */
	public void register(DataProvider dp) {
		new HTTPRegisterTask().execute(dp);
	}

	public void login(DataProvider dp) {
		new HTTPLoginTask().execute(dp);
	}

	public void upload(DataProvider dp) {
		new HTTPUploadTask().execute(dp);
	}

	/**
	 * Treats null and "" alike, so a value never stored and one stored empty both count as absent.
	 */
	private boolean isNotNullOrEmpty(String str) {
		return str != null && !str.equals("");
	}

	/**
	 * Extracts response body.
	 * 
	 * @param response
	 *            Response.
	 * @return Body or <tt>null</tt> if something wrong (a try to consume
	 *         content).
	 */
	public static String getResponseBody(final HttpResponse response) {
		// Returns null instead of throwing on read or parse failures, but a null entity's
		// IllegalArgumentException is not caught here and reaches the caller.
		String response_text = null;
		HttpEntity entity = null;

		try {
			entity = response.getEntity();
			response_text = getResponseBody(entity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// After a read error the rest of the content is consumed so the underlying connection
			// can be released.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e1) {
				}
			}
		}
		return response_text;
	}
	
	/**
	 * Obtains the contents of an entity as a string.
	 * 
	 * @param entity HTTP entity.
	 * @return Entity contents as the string.
	 * 
	 * @throws IOException If an error occurs reading input stream
	 * @throws ParseException Invalid length or invalid content type
	 * @throws IllegalArgumentException If entity is <tt>null</tt> or
	 * 	stream length exceeds <tt>Integer#MAX_VALUE</tt>
	 */
	public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
	    if (entity == null) {
	        throw new IllegalArgumentException("HTTP entity may not be null");
	    }

	    InputStream instream = entity.getContent();
	    // A missing content stream yields "" rather than null, which Gson then parses to a null
	    // object.
	    if (instream == null) {
	        return "";
	    }
	    
	    // A length of -1, meaning unknown, passes this check and the body is still read as a
	    // stream.
	    if (entity.getContentLength() > Integer.MAX_VALUE) {
	        throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
	    }

	    String charset = getContentCharSet(entity);
	    // With no charset parameter the body is decoded as ISO-8859-1, the HTTP/1.1 default for
	    // text.
	    if (charset == null) {
	        charset = "ISO-8859-1";
	    }
	    Reader reader = new InputStreamReader(instream, charset);
	    StringBuilder buffer = new StringBuilder();
	    try {
	    	// Reads in blocks of at most 1024 chars until end of stream, so a 2500-char body takes
	    	// at least three reads.
	    	char[] tmp = new char[1024];
	        int l;
	        while((l = reader.read(tmp)) != -1) {
	            buffer.append(tmp, 0, l);
	        }
	    } finally {
	        reader.close();
	    }
	    return buffer.toString();
	}
	
	/**
    * Obtains character set of the entity, if known.
    * 
    * @param entity must not be <tt>null</tt>
    * @return the character set, or <tt>null</tt> if not found
    * 
    * @throws ParseException if header values cannot be parsed
    * @throws IllegalArgumentException if entity is <tt>null</tt>
    */
   public static String getContentCharSet(final HttpEntity entity) throws ParseException {

       if (entity == null) {
           throw new IllegalArgumentException("HTTP entity may not be null");
       }

       String charset = null;
       if (entity.getContentType() != null) {
           // Only the first element of Content-Type is searched: "application/json; charset=UTF-8"
           // gives "UTF-8", and a type with no charset parameter gives null.
           HeaderElement values[] = entity.getContentType().getElements();
           if (values.length > 0) {
               NameValuePair param = values[0].getParameterByName("charset");
               if (param != null) {
            	   charset = param.getValue();
               }
           }
       }
       return charset;
   }

	public class HTTPLoginTask extends AsyncTask<DataProvider, Integer, Long> {

		@Override
		protected Long doInBackground(DataProvider... dp) {
			long created = 0L;
			String deviceUuid = dp[0].getB2SValue("uuid");
			String password = dp[0].getB2SValue("password");
			// Login needs the credentials that registration stored; without them it fails at once
			// and sends no request.
			if (!isNotNullOrEmpty(deviceUuid) || !isNotNullOrEmpty(password)) {
				Log.i(TAG, "Login: registration information error.. will not login");
				b2sEvent.onB2SEvent(false);
				return created;
			}

			Log.i(TAG, "Login: Looks like we have the registration information.. ");
			String userID = dp[0].getB2SValue("userid");
			String token = dp[0].getB2SValue("token");
			String deviceID = dp[0].getB2SValue("deviceid");

			// When userid, token and deviceid are all stored, the step succeeds without contacting
			// the server, so a stored token is reused as it stands.
			if (!isNotNullOrEmpty(userID) || !isNotNullOrEmpty(token)
					|| !isNotNullOrEmpty(deviceID)) {
				Log.i(TAG, "Login: login information error.. will try to re-login");
			} else {
				Log.i(TAG, "Login: Looks like we have the login information.. will skip login");
				b2sEvent.onB2SEvent(true);
				return created;
			}


			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(ctx.getString(R.string.b2s_login_url));
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Username and password are rebuilt from the stored uuid and password with the
				// same prefixes registration used, so both tasks must keep that format in step.
				nameValuePairs.add(new BasicNameValuePair("username", "a1_an_"+deviceUuid+"@users.example"));
				nameValuePairs.add(new BasicNameValuePair("password", "a1an"+password));
				nameValuePairs.add(new BasicNameValuePair("deviceName", "deviceName"));
				nameValuePairs.add(new BasicNameValuePair("deviceModel", "deviceModel"));
				nameValuePairs.add(new BasicNameValuePair("platform", "android"));
				nameValuePairs.add(new BasicNameValuePair("protocol", "1.0.0"));
				nameValuePairs.add(new BasicNameValuePair("clientappversion", "1.0.0"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				String resBody = B2SClient.getResponseBody(response);
				
				// Json parsing
				Gson g = new Gson();
				B2SResponse.Login loginObject = g.fromJson(resBody, B2SResponse.Login.class);
				
				Log.i(TAG, "Login response received");
				// Only a reply with userid, token and deviceid logs in; a null reply or an error
				// answer without them stores nothing and is reported as failure below.
				if (loginObject != null && isNotNullOrEmpty(loginObject.userid) && isNotNullOrEmpty(loginObject.token)
						&& isNotNullOrEmpty(loginObject.deviceid)) {
					dp[0].setB2SValue("userid", loginObject.userid);
					dp[0].setB2SValue("token", loginObject.token);
					dp[0].setB2SValue("deviceid", loginObject.deviceid);
					b2sEvent.onB2SEvent(true);
					return created;
				}

			} catch (ClientProtocolException e) {
				UIHelper.logException(e, TAG);
			} catch (IOException e) {
				UIHelper.logException(e, TAG);
			} catch (Exception e) {
				UIHelper.logException(e, TAG);
			} finally {
				// Runs on every path out of the try, including the return on success, and shuts
				// down this task's connection manager.
				httpclient.getConnectionManager().shutdown();
			}
			// Reached after an exception or after a reply lacking any of the three login values.
			b2sEvent.onB2SEvent(false);
			return created;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
		}

	}

	public class HTTPRegisterTask extends AsyncTask<DataProvider, Integer, Long> {

		@Override
		protected Long doInBackground(DataProvider... dp) {
			long created = 0L;
			String deviceUuid = dp[0].getB2SValue("uuid");
			String password = dp[0].getB2SValue("password");
			// Stored credentials mean the device already registered, so the step succeeds with no
			// request.
			if (isNotNullOrEmpty(deviceUuid) && isNotNullOrEmpty(password)) {
				Log.i(TAG, "Registration: Looks like we have the registration information.. skipping registration");
				b2sEvent.onB2SEvent(true);
				return created;
			} else {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(ctx.getString(R.string.b2s_register_url));

				// A fresh random UUID goes into the username, so each registration attempt asks
				// for a distinct account.
				UUID uuid = UUID.randomUUID();

				deviceUuid = uuid.toString();
				// The password is a number from 0 to 999999 without zero padding: a draw of 4217
				// is stored as "4217" and sent as "a1an4217".
				password = String.valueOf(new SecureRandom().nextInt(1000000));

				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("username", "a1_an_"+deviceUuid+"@users.example"));
					nameValuePairs.add(new BasicNameValuePair("appid", "YOUR_APP_ID"));
					nameValuePairs.add(new BasicNameValuePair("password", "a1an" + password));
					nameValuePairs.add(new BasicNameValuePair("deviceName", "deviceName"));
					nameValuePairs.add(new BasicNameValuePair("deviceModel", "deviceModel"));
					nameValuePairs.add(new BasicNameValuePair("deviceUniq", "1"));
					nameValuePairs.add(new BasicNameValuePair("platform", "android"));
					nameValuePairs.add(new BasicNameValuePair("protocol", "1.0.0"));
					nameValuePairs.add(new BasicNameValuePair("clientappversion", "1.0.0"));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpclient.execute(httppost);
					String resBody = B2SClient.getResponseBody(response);
					
					// Json parsing
					Gson g = new Gson();
					B2SResponse.Register registerObject = g.fromJson(resBody, B2SResponse.Register.class);
					
					// The new uuid and password are stored only when the reply carries a userid;
					// otherwise nothing is kept, and the next attempt draws fresh values.
					if (registerObject != null && isNotNullOrEmpty(registerObject.userid)) {
						dp[0].setB2SValue("uuid", deviceUuid);
						dp[0].setB2SValue("password", password);
						Log.i(TAG, "Registration response: " + resBody);
						b2sEvent.onB2SEvent(true);
						return created;
					}

				} catch (ClientProtocolException e) {
					UIHelper.logException(e, TAG);
				} catch (IOException e) {
					UIHelper.logException(e, TAG);
				} catch (Exception e) {
					UIHelper.logException(e, TAG);
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				b2sEvent.onB2SEvent(false);
				return created;
			}
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
		}

	}
	
	public class HTTPUploadTask extends AsyncTask<DataProvider, Integer, Long> {

		@Override
		protected Long doInBackground(DataProvider... dp) {

			long created = 0L;
			String userID = dp[0].getB2SValue("userid");
			String token = dp[0].getB2SValue("token");
			String deviceID = dp[0].getB2SValue("deviceid");
			// Upload depends on a completed login; if any login value is missing it fails at once
			// with no request.
			if (!isNotNullOrEmpty(userID) || !isNotNullOrEmpty(token)
					|| !isNotNullOrEmpty(deviceID)) {
				Log.i(TAG, "Upload: login information error.. will not upload");
				b2sEvent.onB2SEvent(false);
				return created;
			}

			Log.i(TAG, "Upload: Looks like we have the login information.. will upload now");

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(ctx.getString(R.string.b2s_pushfile_url));
			try {

				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("userid", new StringBody(userID));
				reqEntity.addPart("appid", new StringBody("YOUR_APP_ID"));
				reqEntity.addPart("token", new StringBody(token));
				// The same stored device id fills deviceto, devicefrom and deviceid, naming this
				// device as both sender and receiver.
				reqEntity.addPart("deviceto", new StringBody(deviceID));
				reqEntity.addPart("devicefrom", new StringBody(deviceID));
				reqEntity.addPart("deviceid", new StringBody(deviceID));
				reqEntity.addPart("platform", new StringBody("android"));
				reqEntity.addPart("protocol", new StringBody("1.0.0"));
				reqEntity.addPart("filetype", new StringBody("wav"));
				reqEntity.addPart("contenttype", new StringBody("AUDIO"));
				reqEntity.addPart("clientappversion", new StringBody("1.0.0"));
				reqEntity.addPart("pushtype", new StringBody("USER"));
				Recording r = dp[0].getActiveRecording();	
				// Checked after the form parts are built but before any request; the finally block
				// still shuts the client down on this early return.
				if (r == null) {
					Log.e(TAG, "Active recording is null");
					b2sEvent.onB2SEvent(false);
					return created;
				}
				File file = new File(folder, r.getFileName());	
				
				// A recording whose file cannot be read makes the request throw, which the catch
				// blocks below log before failure is reported.
				FileBody bin = new FileBody(file);
				reqEntity.addPart("file", bin);
				httppost.setEntity(reqEntity);
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				
				if (resEntity != null) {
					// Unlike the other two tasks, this reply is read with EntityUtils.toString,
					// which throws instead of returning null on a read error, so such errors go to
					// the catch blocks.
					String resBody = EntityUtils.toString(resEntity);
					// Json parsing
					Gson g = new Gson();
					B2SResponse.PushFile pushFileObject = g.fromJson(resBody, B2SResponse.PushFile.class);	
					
					if (pushFileObject != null && isNotNullOrEmpty(pushFileObject.publicurl)) {
						// The public URL is set on the recording and written back through
						// updateRecording before success is reported.
						r.setPublicURL(pushFileObject.publicurl);
						dp[0].updateRecording(r);
						Log.i(TAG, "PushFile response: " + resBody);
						b2sEvent.onB2SEvent(true);
						return created;
					}
				}
				// A reply with no body, or without a publicurl, ends here as a failure.
				b2sEvent.onB2SEvent(false);
				return created;
			} catch (ClientProtocolException e) {
				UIHelper.logException(e, TAG);
			} catch (IOException e) {
				UIHelper.logException(e, TAG);
			} catch (Exception e) {
				UIHelper.logException(e, TAG);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			b2sEvent.onB2SEvent(false);
			return created;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Long result) {
		}
	}

}
