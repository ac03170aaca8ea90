/*
 * Exercises B2SClient's register, login and upload calls, the B2SAction step order and the
 * response-body decoding. Each client call reports one boolean through the B2SEvent callback,
 * which newClient feeds into a blocking queue. nextEvent takes the results in order, so each test
 * makes one call and waits for its answer before the next. Credentials, token and the uploaded
 * recording's public URL are read back from the DataProvider singleton.
 */
package com.misalor.voiceshare.b2s;

import static org.junit.Assert.*;

import com.misalor.voiceshare.AppTest;
import com.misalor.voiceshare.DataProvider;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The B2S steps against the B2S replacement. */
public class B2SClientTest extends AppTest {

	/**
	 * Filled from the callback and drained by nextEvent; the blocking queue lets the test wait
	 * until an answer arrives.
	 */
	private final LinkedBlockingQueue<Boolean> events = new LinkedBlockingQueue<Boolean>();
	private B2SClient client;
	private DataProvider dp;

	/**
	 * Waits at most 10 seconds; on timeout poll returns null, which fails the test with no answer
	 * instead of hanging.
	 */
	private boolean nextEvent() throws InterruptedException {
		Boolean e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer", e);
		return e;
	}

	private void newClient() {
		dp = DataProvider.getInstance(app);
		client = new B2SClient(new B2SEvent() {
			public void onB2SEvent(boolean success) {
				events.add(success);
			}
		}, app);
	}

	@Test
	public void registerLoginAndUploadGiveTheRecordingAPublicUrl() throws Exception {
		newClient();
		storeRecording("Hi", microphoneInput(1000));
		client.register(dp);
		assertTrue(nextEvent());
		String uuid = dp.getB2SValue(DataProvider.UUID);
		assertNotNull(uuid);
		// The second register must succeed without changing the UUID already stored.
		client.register(dp);
		assertTrue(nextEvent());
		assertEquals("stored credentials skip registering", uuid, dp.getB2SValue(DataProvider.UUID));
		client.login(dp);
		assertTrue(nextEvent());
		assertNotNull(dp.getB2SValue(DataProvider.TOKEN));
		client.upload(dp);
		assertTrue(nextEvent());
		// Upload writes the public URL onto the active recording; the expected prefix is the local
		// server on port 8090.
		assertTrue(dp.getActiveRecording().getPublicURL().startsWith("http://localhost:8090/files/"));
	}

	@Test
	public void loginAndUploadFailWithoutWhatTheyNeed() throws Exception {
		newClient();
		storeRecording("Hi", microphoneInput(1000));
		client.login(dp);
		assertFalse("no credentials", nextEvent());
		client.upload(dp);
		assertFalse("no token", nextEvent());

		// Credentials the server does not know, so login reaches the server and fails there rather
		// than failing for missing values.
		dp.setB2SValue(DataProvider.UUID, "nobody");
		dp.setB2SValue(DataProvider.PASSWORD, "secret");
		client.login(dp);
		assertFalse("the server refuses an unknown user", nextEvent());
		assertNull(dp.getB2SValue(DataProvider.TOKEN));
		dp.setB2SValue(DataProvider.USERID, "1");
		dp.setB2SValue(DataProvider.TOKEN, "forgotten");
		dp.setB2SValue(DataProvider.DEVICEID, "d");
		client.upload(dp);
		assertFalse("a token the server does not know", nextEvent());
		// The pause gives any second callback from the failed upload time to arrive before the
		// queue is checked.
		Thread.sleep(300);
		assertTrue("a failure is told once", events.isEmpty());
		assertNull(dp.getActiveRecording().getPublicURL());
	}

	@Test
	public void theNextActionFollowsRegisterLoginUploadAndStartsOverAfterTheEnd() {
		// Success moves REGISTER to LOGIN to UPLOAD to DONE; a failure goes to ERROR; from DONE or
		// ERROR the next step is REGISTER again.
		assertEquals(B2SAction.ACTION_LOGIN, B2SAction.nextAction(B2SAction.ACTION_REGISTER, true));
		assertEquals(B2SAction.ACTION_UPLOAD, B2SAction.nextAction(B2SAction.ACTION_LOGIN, true));
		assertEquals(B2SAction.ACTION_DONE, B2SAction.nextAction(B2SAction.ACTION_UPLOAD, true));
		assertEquals(B2SAction.ACTION_ERROR, B2SAction.nextAction(B2SAction.ACTION_REGISTER, false));
		assertEquals(B2SAction.ACTION_ERROR, B2SAction.nextAction(B2SAction.ACTION_UPLOAD, false));
		assertEquals(B2SAction.ACTION_REGISTER, B2SAction.nextAction(B2SAction.ACTION_DONE, true));
		assertEquals(B2SAction.ACTION_REGISTER, B2SAction.nextAction(B2SAction.ACTION_ERROR, false));
	}

	@Test
	public void responseBodiesAreReadInTheirCharsetOrIso88591() throws Exception {
		// The last letter of the string is one char but two bytes in UTF-8.
		byte[] utf8 = "Zoë".getBytes("UTF-8");
		assertEquals("Zoë", B2SClient.getResponseBody(new ByteArrayEntity(utf8, ContentType.create("text/plain", "UTF-8"))));
		// With no charset named, the bytes are read as ISO-8859-1, so each of those two bytes
		// becomes a character of its own.
		assertEquals("ZoÃ«", B2SClient.getResponseBody(new ByteArrayEntity(utf8, ContentType.create("text/plain"))));
		// The declared charset is reported as named, even for an empty body.
		assertEquals("UTF-16", B2SClient.getContentCharSet(new ByteArrayEntity(new byte[0],
				ContentType.create("application/json", "UTF-16"))));
	}
}
