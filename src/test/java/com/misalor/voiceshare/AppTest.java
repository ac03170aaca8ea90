/*
 * Base for the app's Robolectric tests. Before each test it resets the singletons and static
 * fields the app keeps alive within one JVM, starts the phone's servers and installs a fresh
 * market billing service, so every test meets a newly started app. Reflection helpers read and
 * write private fields for that reset and for tests that reach into internals. The remaining
 * helpers run the main looper, wait on the app's background threads, tap views, and prepare
 * microphone input and stored recordings.
 */
package com.misalor.voiceshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.b2a.billing.BillingService;
import com.b2a.billing.google.GoogleBillingService;
import com.b2a.billing.paypal.PayPalBillingService;
import com.misalor.voiceshare.data.BadgeStore;
import com.misalor.voiceshare.domain.Recording;
import com.misalor.voiceshare.data.GiftStore;
import com.misalor.voiceshare.view.SharedTasks;
import com.misalor.voiceshare.view.util.UIHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import phone.MarketBillingService;
import phone.Phone;
import phone.ShadowMicrophone;

/** Base of the app's tests: a fresh phone with the servers and the market stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected MarketBillingService market;

	@Before
	public void freshPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the app's singletons outlive a test inside one JVM: a new phone starts without them
		DataProvider old = get(DataProvider.class, "instance");
		if (old != null) {
			old.close();
		}
		for (Class<?> c : new Class<?>[] { DataProvider.class, BillingClient.class, FacebookClient.class,
				GiftStore.class, BadgeStore.class, RecordingsPlayer.class, Recorder.class }) {
			setStatic(c, "instance", null);
		}
		setStatic(UIHelper.class, "connectivityManager", null);
		setStatic(BillingService.class, "initTask", null);
		setStatic(SharedTasks.class, "b2sAction", 0);
		set(GoogleBillingService.getInstance(), "initialized", false);
		GoogleBillingService.getInstance().setUnfinishedPurchase(null);
		PayPalBillingService.getInstance().setUnfinishedPurchase(null);
		PayPalBillingService.getInstance().stop();
		Phone.startServers();
		market = new MarketBillingService(app);
		Phone.installMarket(app, market);
		// Drops any input file that microphoneInput named in an earlier test.
		System.clearProperty(ShadowMicrophone.INPUT_PROPERTY);
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T get(Object o, String name) throws Exception {
		// Given a Class, reads a static field, passing the class as the target, which Field.get
		// ignores for statics; otherwise it reads the object's own field. getDeclaredField finds
		// only fields declared on that exact class, not inherited ones.
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	protected static void idle() {
		// Runs every task queued on the main looper that is due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the phone's clock. */
	protected static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits for the app's own threads until the condition holds, ten seconds at most. */
	protected static void until(String what, Condition condition) throws Exception {
		// The deadline uses the wall clock, because the awaited work runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		// Idles before the first check so results already posted to the main thread count.
		idle();
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for: " + what);
			}
			// Sleeps briefly so background threads can progress, then idles again to deliver what
			// they posted.
			Thread.sleep(20);
			idle();
		}
	}

	protected static void tap(View v) {
		// A down at time 0 and an up at time 10, both at point (1,1), read as a click; idle then
		// runs what the click posted.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/**
	 * Names as the microphone's input a voice of the given loudness per second, at 8 kHz.
	 */
	protected static File microphoneInput(int... loudnessPerSecond) throws Exception {
		int rate = 8000;
		// Two bytes per 16-bit mono sample: three seconds at 8000 Hz take 3 × 8000 × 2 = 48000
		// bytes.
		ByteBuffer pcm = ByteBuffer.allocate(loudnessPerSecond.length * rate * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int loudness : loudnessPerSecond) {
			for (int i = 0; i < rate; i++) {
				// A 440 Hz sine whose peak is that second's loudness value.
				pcm.putShort((short) (loudness * Math.sin(2 * Math.PI * 440 * i / rate)));
			}
		}
		File f = File.createTempFile("voice", ".wav");
		AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
		// The frame count is bytes / 2, since each mono 16-bit frame is two bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, pcm.capacity() / 2),
				AudioFileFormat.Type.WAVE, f);
		// The file is named through the property that freshPhone clears.
		System.setProperty(ShadowMicrophone.INPUT_PROPERTY, f.getAbsolutePath());
		return f;
	}

	/** Stores a recording of the given clip as the app does, and makes it the active one. */
	protected Recording storeRecording(String title, File clip) throws Exception {
		// nanoTime keeps file names distinct when several recordings are stored in one test.
		File f = new File(UIHelper.getRecordingsFolder(app), System.nanoTime() + ".mp4");
		Files.copy(clip.toPath(), f.toPath());
		// as the microphone does for the files it records, so that the MediaPlayer shadow can play it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<Recording.RecordElement> amps = new ArrayList<Recording.RecordElement>();
		// Five amplitude points at 0, 250, 500, 750 and 1000 ms, each with value t × 10.
		// DataProviderTest expects this count of five.
		for (int t = 0; t <= 1000; t += 250) {
			amps.add(new Recording.RecordElement(t, t * 10));
		}
		DataProvider dp = DataProvider.getInstance(app);
		Recording rec = dp.createRecording(title, f, amps);
		dp.setActiveRecording(rec);
		return rec;
	}
}
