/*
 * Shares the active recording to the user's own Facebook wall, a friend's wall, or SMS. Each path
 * checks connectivity first. A recording with no public URL is uploaded through B2SClient, whose
 * callbacks return to onB2SEvent. That method steps a register, login, upload state machine
 * through B2SAction.nextAction and calls share() when the upload is done. Facebook sharing needs a
 * valid session: facebookInit starts authorization, and onComplete stores the token and retries
 * the pending wall share. The shareTo field carries the chosen target across these asynchronous
 * steps, so it must be set before any callback fires.
 */
package com.misalor.voiceshare.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.FacebookClient;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.TinyURL;
import com.misalor.voiceshare.b2s.B2SAction;
import com.misalor.voiceshare.b2s.B2SClient;
import com.misalor.voiceshare.b2s.B2SEvent;
import com.misalor.voiceshare.data.GiftStore;
import com.misalor.voiceshare.domain.Gift;
import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.view.util.UIHelper;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class SharedTasks implements B2SEvent, TinyURL.OnTinyURLEventListener, Facebook.DialogListener {

    /**
     * Request code for opening GiftActivity for a result before a wall share; the calling activity
     * receives it in onActivityResult.
     */
    public static final int REQUEST_GIFT_TO_SHARE = 999;

    private static final int DIALOG_UPLOAD = 11;
    /**
     * 24*60*60*1000 = 86,400,000, computed in int arithmetic without overflow, then widened to
     * long.
     */
    private static final long ONE_DAY_MS = 24*60*60*1000;

    private static final String TAG = SharedTasks.class.getSimpleName();

    private static final String[] FACEBOOK_PERMISSIONS = { "publish_stream", "offline_access" };

    /**
     * Static, so the upload step is shared by all SharedTasks instances; onB2SEvent feeds the
     * current value into nextAction.
     */
    private static int b2sAction = B2SAction.ACTION_REGISTER;

    private Activity activity;
    private Context ctx;
    private DataProvider dataProvider;
    private B2SClient b2sClient;
    private Facebook fb;
    private Handler handler;

    /**
     * Null until a share method sets it; share() dispatches on it, so it must be set beforehand.
     */
    private ShareTo shareTo;
    private FacebookInitListener fbInitListener;

    private enum ShareTo { MY_WALL, WALL, SMS };

    public interface FacebookInitListener {
	public void onComplete();
    }

    /**
     * activity is used for dialogs, toasts and intents, and ctx for connectivity and folder
     * checks; the Handler binds to the constructing thread.
     */
    public SharedTasks(Activity activity, Context ctx) {
	this.activity = activity;
	this.ctx = ctx;
	handler = new Handler();
	dataProvider = DataProvider.getInstance(activity);
	fb = FacebookClient.getInstance(activity).getFacebook();
	b2sClient = new B2SClient(this, activity);
    }

    /**
     * Starts the {@link GiftActivity} for the recorded recording.
     */
    public void setRecordingGift() {
	// Does nothing when there is no active recording.
	if (dataProvider.getActiveRecording() != null) {
	    Intent i = new Intent(activity, GiftActivity.class);
	    activity.startActivity(i);
	}
    }

    /**
     * Returns false and shows a long toast when offline; callers stop there.
     */
    private boolean checkNetAndToast() {
	boolean hasConnection = true;
	if (!UIHelper.isConnectedToInternet(ctx)) {
	    Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_LONG).show();
	    hasConnection = false;
	}
	return hasConnection;
    }

    @Override
    public void onB2SEvent(boolean result) {
	try {
	    b2sAction = B2SAction.nextAction(b2sAction, result);

	    switch (b2sAction) {
	    case B2SAction.ACTION_REGISTER: // Register device
		// Registration starts only when online; the other steps continue without this check.
		if (checkNetAndToast()) {
		    b2sClient.register(dataProvider);
		}
		break;

	    case B2SAction.ACTION_LOGIN: // Log in
		b2sClient.login(dataProvider);
		break;

	    case B2SAction.ACTION_UPLOAD: // Upload
		b2sClient.upload(dataProvider);
		break;

	    case B2SAction.ACTION_DONE: // Uploaded successfully
		Log.i(TAG, "File uploaded");
		// Closes the upload dialog opened by shareToWall or shareToSms; share() then re-enters the
		// path for the remembered target.
		activity.dismissDialog(DIALOG_UPLOAD);

		share();
		break;

	    // Any other state counts as a failure; the toast is posted through the handler onto the
	    // constructing thread.
	    default:
		UIHelper.logException("Error while uploading recording", TAG);

		activity.dismissDialog(DIALOG_UPLOAD);
		handler.post(new Runnable() {

		    @Override
		    public void run() {
			Toast.makeText(activity, R.string.upload_error_msg, Toast.LENGTH_SHORT).show();
		    }
		});
		break;
	    }
	} catch (Throwable thr) {
	    UIHelper.logException(thr, TAG);
	}
    }

    public void share() {
	switch (shareTo) {
	case MY_WALL:
	    shareToMyWall();
	    break;

	case WALL:
	    shareToWall();
	    break;

	case SMS:
	    shareToSms();
	    break;

	default:
	    break;
	}
    }

    /**
     * Reuses the last target, for example after the user has picked a gift.
     */
    public void shareToWallOrMyWall() {
	shareToWall(shareTo);
    }

    public void shareToMyWall() {
	shareToWall(ShareTo.MY_WALL);
    }

    public void shareToWall() {
	shareToWall(ShareTo.WALL);
    }

    /**
     * Offline stops here. Not logged in starts authorization, and onComplete retries because
     * shareTo is already set. A missing gift, or one posted within a day, opens GiftActivity. A
     * public URL posts or opens the friend picker. Otherwise the recording is uploaded if a
     * recordings folder exists.
     */
    private void shareToWall(ShareTo to) {
	if (checkNetAndToast()) {
	    shareTo = to;

	    // If not logged in to Facebook, login first
	    if (!FacebookClient.getInstance(activity).isLoggedIn()) {
		facebookInit(null);
	    } else {
		final Recording rec = dataProvider.getActiveRecording();
		final Gift gift = GiftStore.getInstance(activity).getGift(rec.getGiftid());
		boolean giftInactive = false;
		if (gift != null) {
			Date giftLastPosted = dataProvider.getGiftUsedDate(rec.getGiftid());
			// Posted 10 hours ago: 36,000,000 < 86,400,000, so the user must pick another gift;
			// posted 25 hours ago: 90,000,000 is not below the limit, so sharing proceeds.
			if (System.currentTimeMillis() - giftLastPosted.getTime() < ONE_DAY_MS) {
				giftInactive = true;
			} else {
				giftInactive = false;
			}
		}

		if (gift == null || giftInactive) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(activity, GiftActivity.class);
					activity.startActivityForResult(i, REQUEST_GIFT_TO_SHARE);

					if (gift == null) {
						Toast.makeText(activity, R.string.no_gift_selected, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, R.string.gift_used_within_one_day, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			if (rec.getPublicURL() != null) {
			    handler.post(new Runnable() {
	
			    	@Override
			    	public void run() {
			    		try {
			    			if (shareTo == ShareTo.MY_WALL) {
			    				FacebookClient.getInstance(activity).postToMyWall(activity, rec);
			    			} else if (shareTo == ShareTo.WALL) {
			    				Intent i = new Intent(activity, FacebookFriendActivity.class);
			    				activity.startActivity(i);
			    			}
			    		} catch (Throwable thr) {
			    			UIHelper.logException(thr, TAG);
			    			Toast.makeText(activity, "Could not post to Facebook Wall.", Toast.LENGTH_SHORT).show();
			    		}
			    	}
			    });
			} else {
			    File folder = UIHelper.getRecordingsFolder(ctx);
			    if (folder != null) { // SD card inserted
				activity.showDialog(DIALOG_UPLOAD);
	
				// Starts the B2S chain; ACTION_DONE in onB2SEvent calls share(), which runs this
				// method again for the same target.
				b2sClient.register(dataProvider);
			    } else {
				Toast.makeText(activity, R.string.no_sd_card_upload, Toast.LENGTH_SHORT).show();
			    }
			}
		}
	    }
	}
    }

    @Override
    public void onTinyURLReceived(String shortenedURL) {
	// Null means shortening failed; it is only logged, with no toast.
	if (shortenedURL != null) {
	    Recording rec = dataProvider.getActiveRecording();
	    rec.setShortenedURL(shortenedURL);
	    // Persisting the short URL lets the following shareToSms take the composer branch, which
	    // ends the TinyURL round trip.
	    dataProvider.updateRecording(rec);

	    shareToSms();
	} else {
	    Log.e(TAG, "TinyURL error");
	}
    }

    /**
     * Three stages: a short URL opens the SMS composer; a public URL alone is shortened and
     * onTinyURLReceived re-enters here; neither uploads with shareTo set to SMS, so ACTION_DONE routes
     * back here.
     */
    public void shareToSms() {
	if (checkNetAndToast()) {
	    Recording rec = dataProvider.getActiveRecording();

	    if (rec.getShortenedURL() != null) {
		// Prepare SMS share intent
		Uri smsUri = Uri.parse("tel:100861");
		Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
		// The message body is just the short URL.
		intent.putExtra("sms_body", rec.getShortenedURL());
		intent.setType("vnd.android-dir/mms-sms");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		activity.startActivity(intent);

		final long gid = dataProvider.getActiveRecording().getGiftid();
		// An anonymous HashMap subclass with an instance initializer holds the gift id, converted
		// to a string, as the event parameter; it declares serialVersionUID because HashMap is
		// Serializable.
		FlurryAgent.onEvent(activity.getString(R.string.flurry_event_share_sms), new HashMap<String, String>() {

		    private static final long serialVersionUID = 1L;

		    {
			put(activity.getString(R.string.flurry_event_share_sms_gift), "" + gid);
		    }
		});
	    } else if (rec.getPublicURL() != null) {
		TinyURL tu = new TinyURL(this);
		tu.getTinyUrl(rec.getPublicURL());
	    } else {
		File folder = UIHelper.getRecordingsFolder(ctx);
		if (folder != null) { // SD card inserted
		    // Upload file and get shortened URL
		    shareTo = ShareTo.SMS;
		    activity.showDialog(DIALOG_UPLOAD);

		    b2sClient.register(dataProvider);
		} else {
		    Toast.makeText(activity, R.string.no_sd_card_upload, Toast.LENGTH_SHORT).show();
		}
	    }
	}
    }

    public void facebookInit(FacebookInitListener listener) {
	// With a valid session nothing happens: the listener is neither stored nor called.
	if (!fb.isSessionValid()) {
	    fbInitListener = listener;
	    Log.i(TAG, "Loggin to FB");
	    fb.authorize(activity, FACEBOOK_PERMISSIONS, this);
	}
    }

    @Override
    public void onComplete(Bundle values) {
	Log.e(TAG, "onComplete");

	// Stores the token and its expiry through DataProvider.
	dataProvider.setFacebookAccessKey(fb.getAccessToken(), fb.getAccessExpires());

	FlurryAgent.onEvent(activity.getString(R.string.flurry_event_fb_login));
	
	// Retry to share
	if (shareTo == ShareTo.MY_WALL) {
	    shareToMyWall();
	} else if (shareTo == ShareTo.WALL) {
	    shareToWall();
	}
	
	// The listener runs after any share retry has started.
	if (fbInitListener != null) {
	    fbInitListener.onComplete();
	}
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	// Must receive the authorize activity's result, or onComplete and the error callbacks never
	// fire.
	fb.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public void onFacebookError(FacebookError e) {
	// Errors and cancel are only logged: the listener is not called and shareTo keeps its value.
	Log.e(TAG, "onFacebookError: " + e.getMessage());
    }

    @Override
    public void onError(DialogError e) {
	Log.e(TAG, "onError: " + e.getMessage());
    }

    @Override
    public void onCancel() {
	Log.e(TAG, "onCancel");
    }
}
