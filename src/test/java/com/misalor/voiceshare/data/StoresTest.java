/*
 * Checks the gift and badge catalogues that GiftStore and BadgeStore build from the application
 * under Robolectric: how many gifts there are, which ids are free or premium, and which badges a
 * post count earns.
 */
package com.misalor.voiceshare.data;

import static org.junit.Assert.*;

import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.Gift;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	@Test
	public void theFirstEightGiftsAreFreeTheOtherSeventeenPremium() {
		GiftStore store = GiftStore.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(25, store.getGifts().size());
		for (Gift g : store.getGifts()) {
			// Ids 1 to 8 are free, 9 to 25 premium.
			assertEquals("gift " + g.getId(), g.getId() <= 8 ? Gift.GiftType.FREE : Gift.GiftType.PREMIUM, g.getType());
		}
		assertEquals(R.drawable.gift_birthday_cupcake, store.getGift(25).getImageResource());
		// Ids start at 1, so 0 finds nothing.
		assertNull(store.getGift(0));
	}

	@Test
	public void badgesAreEarnedAtOneTenThirtyAndAHundredPosts() {
		BadgeStore store = BadgeStore.getInstance(RuntimeEnvironment.getApplication());
		// Thresholds lie at 1, 10, 30 and 100 posts: 0 earns none, 9 one, 35 three and 1000 all
		// four.
		assertEquals(0, store.getBadges(0).size());
		assertEquals(1, store.getBadges(9).size());
		assertEquals(3, store.getBadges(35).size());
		assertEquals(4, store.getBadges(1000).size());
		assertEquals(R.drawable.badge_socialite, store.getBadgeForPostCount(30).getImageResource());
		// getBadgeForPostCount matches only an exact threshold, so 30 gives a badge and 31 gives
		// null.
		assertNull(store.getBadgeForPostCount(31));
		assertEquals(R.drawable.badge_superuser, store.getBadgeForPostCount(100).getImageResource());
	}
}
