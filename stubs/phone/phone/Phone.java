// The phone's part of a run under Robolectric, for the launcher (StartApp) and the tests: it starts
// the replacement servers, makes the market's billing service stand-in bindable as if the market
// app were installed, launches the app through its manifest's MAIN/LAUNCHER intent and brings up
// the activities the app starts. It supplies no class or resource of the app.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

public class Phone {

	/** Starts the B2S and TinyURL replacements once per JVM. */
	public static synchronized void startServers() throws Exception {
		try {
			B2SServer.start();
			TinyUrlServer.start();
		} catch (BindException alreadyRunning) {
			// started by an earlier run in this JVM
		}
	}

	public static void installMarket(Application app, MarketBillingService market) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(MarketBillingService.BIND_ACTION).setPackage(MarketBillingService.MARKET_PACKAGE),
				new ComponentName(MarketBillingService.MARKET_PACKAGE, MarketBillingService.class.getName()), market);
	}

	/** Launches the activity that the manifest names for MAIN/LAUNCHER. */
	public static Activity launch(Application app) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, info.activityInfo.name);
		return start(intent);
	}

	/** Brings up the activity that the given one started last, or null if it started none. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets time pass on the clock and on the main looper, for the app's own timers and threads. */
	public static void pass(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts that the activity's window shows. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window as a phone screen of 480x800 into a PNG file. */
	public static File screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
