/*
 * Checks two domain rules: a gift used within the past day counts as expired for today, and
 * recordings sort by date, oldest first.
 */
package com.misalor.voiceshare.domain;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DomainTest {

	/**
	 * One hour in milliseconds; being a long, it makes hours * HOUR long arithmetic.
	 */
	private static final long HOUR = 3600000L;

	private static Gift usedHoursAgo(int hours) {
		return new Gift(1, 0, "rose.png", new Date(System.currentTimeMillis() - hours * HOUR), Gift.GiftType.FREE, "", "");
	}

	@Test
	public void aGiftUsedWithinTheLastDayIsExpired() {
		// 1 and 23 hours ago fall inside the 24-hour window, 25 hours ago outside it.
		assertTrue(usedHoursAgo(1).isExpiredForToday());
		assertTrue(usedHoursAgo(23).isExpiredForToday());
		assertFalse(usedHoursAgo(25).isExpiredForToday());
	}

	@Test
	public void recordingsSortOldestFirst() {
		Recording late = new Recording(1, "late", new Date(3000), null);
		Recording early = new Recording(2, "early", new Date(1000), null);
		Recording middle = new Recording(3, "middle", new Date(2000), null);
		List<Recording> recs = new ArrayList<Recording>(Arrays.asList(late, early, middle));
		Collections.sort(recs);
		// Dates of 1000, 2000 and 3000 ms give early, middle, late whatever the input order.
		assertEquals(Arrays.asList(early, middle, late), recs);
	}
}
