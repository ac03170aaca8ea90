// The start: a short launcher that runs the app under Robolectric, its phone. It starts the
// replacement servers, makes the market's billing stand-in bindable, launches the app through its
// MAIN/LAUNCHER intent, lets the splash delay pass, brings up the activity the app started, prints
// which activity is in front and the texts on its screen, and writes target/home-screen.png.
// Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package phone;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.startServers();
		Application app = RuntimeEnvironment.getApplication();
		Phone.installMarket(app, new MarketBillingService(app));
		Activity splash = Phone.launch(app);
		System.out.println("Launched: " + splash.getClass().getName());
		int delay = app.getResources().getInteger(com.misalor.voiceshare.R.integer.splash_screen_duration);
		Phone.pass(delay);
		Activity front = Phone.next(splash);
		for (int i = 0; i < 100 && front == null; i++) {
			Phone.pass(50);
			front = Phone.next(splash);
		}
		if (front == null) {
			throw new AssertionError("the splash screen started no activity");
		}
		System.out.println("In front: " + front.getClass().getName());
		for (String text : Phone.texts(front)) {
			System.out.println("  text: " + text);
		}
		File png = Phone.screenshot(front, new File("target/home-screen.png"));
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
