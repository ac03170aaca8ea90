/*
 * Builds the settings screen: app version, contact links, premium marker, Facebook login state,
 * earned badges and, for some releases, a payment-method picker. onCreate wires every view once
 * inside a single catch-all, so a failure partway through leaves the later widgets unset and is
 * only logged. The Facebook button switches between login, which is handed to SharedTasks, and
 * logout, which runs on an AsyncTask behind a progress dialog. Both paths refresh the user-name
 * label through setFacebookUserName. Picking a payment type stores it in DataProvider and stops
 * the billing service.
 */
package com.misalor.voiceshare.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.b2a.billing.BillingService;
import com.misalor.voiceshare.BillingClient;
import com.misalor.voiceshare.Config;
import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.FacebookClient;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.data.BadgeStore;
import com.misalor.voiceshare.domain.Badge;
import com.misalor.voiceshare.view.util.UIHelper;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class SettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Dialog id shared by showDialog, dismissDialog and onCreateDialog; it must stay distinct from
     * any other id handled in onCreateDialog.
     */
    private static final int DIALOG_LOGOUT = 200;

    private Facebook fb;
    private FacebookClient fbc;
    private ImageView fbLoginButton;
    private TextView facebookUserNameText;
    private DataProvider dataProvider;
    /**
     * Created only in the spinner branch of onCreate; onItemSelected reads it, and that listener
     * is registered only in that same branch.
     */
    private ArrayAdapter<BillingService.BillingServiceType> paymentAdapter;
    private List<Badge> badges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.settingsscreen);
	try {
	    dataProvider = DataProvider.getInstance(this);
	    fbc = FacebookClient.getInstance(this);
	    fb = fbc.getFacebook();
	    fbLoginButton = (ImageView) findViewById(R.id.facebook_login_button);
	    fbLoginButton.setOnClickListener(this);
	    // The icon shows the login state at creation time; login and logout swap it again later.
	    fbLoginButton.setImageResource(fbc.isLoggedIn() ? R.drawable.fb_logout_button : R.drawable.fb_login_button);
	    
	    // Load app version
	    TextView versionText = (TextView) findViewById(R.id.settings_app_version);
	    // The version name is formatted into a string resource; getPackageInfo can throw
	    // NameNotFoundException, which the outer catch logs.
	    versionText.setText(String.format(getString(R.string.settings_app_version),
		    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));

	    TextView contactText = (TextView) findViewById(R.id.settings_contact);
	    // The contact string is parsed as HTML, and LinkMovementMethod makes its links tappable.
	    contactText.setText(Html.fromHtml(getString(R.string.settings_contact)));
	    contactText.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    findViewById(R.id.settings_premium).setVisibility(
		    BillingClient.getInstance(this).isPremium() ? View.VISIBLE : View.GONE);

	    facebookUserNameText = (TextView) findViewById(R.id.settings_facebook_user);
	    // Fills the label asynchronously, so it may show its layout text briefly.
	    setFacebookUserName();
	    
	    // Load badges
	    int numberOfPosts = dataProvider.getNumberOfPosts();
	    // The badges shown depend only on how many posts DataProvider has counted.
	    badges = BadgeStore.getInstance(this).getBadges(numberOfPosts);

	    if (badges.size() > 0) {
	    	
	    	LayoutInflater inflater = LayoutInflater.from(this);
	    	ViewGroup badgesParent = (ViewGroup) findViewById(R.id.badges_layout);
	    	
	    	View badgeRow = null;
	    	// Badges go three per row: i=0 inflates a new row into slot badge1, i=1 uses badge2,
	    	// i=2 uses badge3, and i=3 starts another row. With five badges the second row fills
	    	// badge1 and badge2 and leaves badge3 at its layout default. Case 0 always runs first,
	    	// so badgeRow is set before cases 1 and 2 read it.
	    	for (int i = 0; i < badges.size(); i++) {
	    		Badge b = badges.get(i);
	    		
	    		ImageView iv;
	    		switch (i % 3) {
	    		case 0:
	    			badgeRow = inflater.inflate(R.layout.badge_row, null);
	    			badgesParent.addView(badgeRow);
	    			iv = (ImageView) badgeRow.findViewById(R.id.badge1);
	    			break;
	    		case 1:
	    			iv = (ImageView) badgeRow.findViewById(R.id.badge2);
	    			break;
	    		default:
	    			iv = (ImageView) badgeRow.findViewById(R.id.badge3);
	    			break;
	    		}
	    		
	    		iv.setImageResource(b.getImageResource());
	    		iv.setVisibility(View.VISIBLE);
	    	}
	    } else {
	    	View badgeEmptyText = findViewById(R.id.badge_empty_text);
	    	badgeEmptyText.setVisibility(View.VISIBLE);
	    }

	    if (Config.RELEASE == Config.Release.GOOGLE_MARKET || Config.RELEASE == Config.Release.AMAZON) {
		
		// For Google Market and Amazon releases hide payment options
		
		View paymentGroup = findViewById(R.id.payment_group);
		paymentGroup.setVisibility(View.GONE);
	    } else {
		
		// Payment selection spinner for the other releases

		Spinner paymentSpinner = (Spinner) findViewById(R.id.payment_spinner);

		BillingService.BillingServiceType[] types = BillingService.BillingServiceType.values();
		BillingService.BillingServiceType selType = dataProvider.getPreferredPaymentMethod();
		int idx = 0;
		// Linear search leaves idx at the stored type's position in the enum's declaration order,
		// which is also the adapter order.
		while ((idx < types.length) && (types[idx] != selType)) {
		    idx++;
		}

		paymentAdapter = new ArrayAdapter<BillingService.BillingServiceType>(this, android.R.layout.simple_spinner_item, types);
		paymentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		paymentSpinner.setAdapter(paymentAdapter);
		paymentSpinner.setSelection(idx);
		paymentSpinner.setOnItemSelectedListener(this);
	    }
	} catch (Throwable thr) {
	    // One catch covers all of setup; any error is logged and the screen keeps whatever was
	    // filled before it.
	    UIHelper.logException(thr, TAG);
	}
    }

    @Override
    protected void onStart() {
	super.onStart();
	// A Flurry session is opened in onStart and closed in onStop, so it lasts while the screen is
	// visible.
	FlurryAgent.onStartSession(this, UIHelper.getFlurryApiKey(this));
	FlurryAgent.onPageView();
    }

    @Override
    protected void onStop() {
	super.onStop();
	FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.menu_settings, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case R.id.menu_item_home:
	    // Home is reached just by finishing this screen, which returns to the activity below it in
	    // the stack.
	    this.finish();
	    break;

	case R.id.menu_item_recordings:
	    this.finish();
	    startActivity(new Intent(getApplicationContext(), RecordingsActivity.class));
	    break;

	default:
	    break;
	}
	// Returns true for every item, unknown ids included.
	return true;
    }

    @Override
    public void onClick(View v) {
	try {
	    switch (v.getId()) {
	    case R.id.facebook_login_button:
		// The branch follows the login state at click time, not the icon currently shown.
		if (fbc.isLoggedIn()) {
		    facebookLogout();
		} else {
		    facebookLogin();
		}
		break;

	    default:
		break;
	    }
	} catch (Throwable thr) {
	    UIHelper.logException(thr, TAG);
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	try {
	    if (requestCode == Facebook.DEFAULT_AUTH_ACTIVITY_CODE) {
		Log.e(TAG, "onActivityResult");

		// Forwards the result so the Facebook object can complete the authorize flow that
		// facebookLogin started through SharedTasks.
		fb.authorizeCallback(requestCode, resultCode, data);
	    } else {
		super.onActivityResult(requestCode, resultCode, data);
	    }
	} catch (Throwable thr) {
	    UIHelper.logException(thr, TAG);
	}
    }

    private void setFacebookUserName() {
	// The user name is fetched off the main thread; null maps to the no-user string, and
	// onPostExecute sets the label on the UI thread.
	new AsyncTask<Void, Void, String>() {

	    @Override
	    protected String doInBackground(Void... params) { 
		String userName = fbc.getUserName();
		if (userName == null) {
		    userName = getString(R.string.settings_facebook_no_user);
		}
		return userName;
	    }

	    @Override
	    protected void onPostExecute(String result) {
		facebookUserNameText.setText(String.format(getString(R.string.settings_facebook_user), result));
	    }

	}.execute();
    }

    private void facebookLogin() {
	// A fresh SharedTasks has no share target, so its Facebook onComplete performs no share retry
	// and only calls this listener.
	SharedTasks st = new SharedTasks(this, getApplicationContext());
	st.facebookInit(new SharedTasks.FacebookInitListener() {

	    @Override
	    public void onComplete() {
		setFacebookUserName();
		// The icon change is posted with runOnUiThread so it works whatever thread delivers
		// onComplete.
		runOnUiThread(new Runnable() {

		    @Override
		    public void run() {
			fbLoginButton.setImageResource(R.drawable.fb_logout_button);
		    }
		});
	    }
	});
    }

    private void facebookLogout() {
	// The progress dialog stays up until onPostExecute, which resets the icon and name before
	// dismissing it.
	showDialog(DIALOG_LOGOUT);
	new AsyncTask<Void, Void, Void>() {

	    @Override
	    protected Void doInBackground(Void... params) {
		fbc.logout();
		return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
		fbLoginButton.setImageResource(R.drawable.fb_login_button);
		setFacebookUserName();
		dismissDialog(DIALOG_LOGOUT);
	    }
	}.execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	switch (id) {
	case DIALOG_LOGOUT:
	    // ProgressDialog.show builds and shows the dialog; returning it lets the activity manage
	    // it under DIALOG_LOGOUT.
	    dialog = ProgressDialog.show(this, "Logout", "Logging out of Facebook");
	    break;

	default:
	    dialog = super.onCreateDialog(id);
	    break;
	}
	return dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	try {
	    // position indexes the enum array backing the adapter; after storing the choice, the
	    // billing service held by BillingClient is stopped.
	    dataProvider.setPreferredPaymentMethod(paymentAdapter.getItem(position));
	    BillingClient.getInstance(this).stopBillingService();
	} catch (Throwable thr) {
	    UIHelper.logException(thr, TAG);
	}
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
