/*
 * Checks that DataProvider keeps recordings, the active recording and gift use dates across a
 * close and reopen, which reopen performs by closing the shared instance and fetching a new one.
 * It also checks that GiftStore lays the stored use dates over its gifts when it is loaded anew.
 */
package com.misalor.voiceshare;

import static org.junit.Assert.*;

import com.misalor.voiceshare.data.GiftStore;
import com.misalor.voiceshare.domain.Gift;
import com.misalor.voiceshare.domain.Recording;

import org.junit.Test;

import java.io.File;
import java.util.Date;
import java.util.List;

public class DataProviderTest extends AppTest {

	private DataProvider reopen() {
		DataProvider.getInstance(app).close();
		return DataProvider.getInstance(app);
	}

	@Test
	public void recordingsAreStoredInTimeOrderAndTheActiveOneIsRemembered() throws Exception {
		File clip = microphoneInput(1000);
		storeRecording("a", clip);
		// The short sleeps keep the creation times apart, so the time order a, b, c is testable.
		Thread.sleep(5);
		Recording b = storeRecording("b", clip);
		Thread.sleep(5);
		storeRecording("c", clip);
		b.setGiftid(4);
		b.setPostedToFb(true);
		b.setPublicURL("http://localhost:8090/files/b");
		DataProvider.getInstance(app).updateRecording(b);
		DataProvider.getInstance(app).setActiveRecording(b);

		DataProvider dp = reopen();
		List<Recording> recs = dp.getRecordings();
		assertEquals("a", recs.get(0).getTitle());
		assertEquals("c", recs.get(2).getTitle());
		Recording active = dp.getActiveRecording();
		assertEquals(b.getId(), active.getId());
		assertEquals(4, active.getGiftid());
		assertTrue(active.isPostedToFb());
		assertEquals("http://localhost:8090/files/b", active.getPublicURL());
		// storeRecording writes five amplitude points, and all of them survive the reopen.
		assertEquals(5, active.getAmplitudes().size());

		dp.deleteRecording(active);
		// Deleting the active recording clears the active one, and this holds after a reopen too.
		assertNull(dp.getActiveRecording());
		assertNull(reopen().getActiveRecording());
		assertEquals(2, DataProvider.getInstance(app).getRecordings().size());
	}

	@Test
	public void giftUseDatesAreStoredAndLaidOverTheCatalogue() throws Exception {
		DataProvider dp = DataProvider.getInstance(app);
		// A gift that was never used reads as Date(0).
		assertEquals(new Date(0), dp.getGiftUsedDate(3));
		Gift rose = GiftStore.getInstance(app).getGift(1);
		assertFalse(rose.isExpiredForToday());
		dp.setGiftUsedNow(rose);
		// Using the same gift twice still leaves one stored date.
		dp.setGiftUsedNow(rose);
		assertTrue(rose.isExpiredForToday());
		assertEquals(1, reopen().getGiftUsedDates().size());

		// Dropping the GiftStore instance forces a fresh load, which must apply the stored date to
		// gift 1 again.
		AppTest.setStatic(GiftStore.class, "instance", null);
		assertTrue("read back on a new start", GiftStore.getInstance(app).getGift(1).isExpiredForToday());
		assertFalse(GiftStore.getInstance(app).getGift(2).isExpiredForToday());
	}
}
