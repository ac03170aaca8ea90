/*
 * Builds a fixed catalogue of 25 gifts from app resources in one lazily created instance: ids 1 to
 * 8 are FREE and 9 to 25 are PREMIUM. The catalogue is indexed by id in a hashtable. On first
 * creation only, getInstance copies the last-used dates from DataProvider onto the matching gifts;
 * later calls return the same instance and do not reload them. The list and the hashtable refer to
 * the same Gift objects. A change made through one, such as a new last-used date, is therefore
 * seen through the other and by every caller of getInstance.
 */
package com.misalor.voiceshare.data;

import android.content.Context;

import com.misalor.voiceshare.DataProvider;
import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.Gift;
import com.misalor.voiceshare.domain.Gift.GiftType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class GiftStore {

	/**
	 * 1000*60*60*24*5 = 432,000,000 ms, which still fits in an int. It is the default last-used
	 * age, so with the one-day window in Gift.isExpiredForToday every gift starts out usable.
	 */
	private static final int FIVE_DAYS_MS = 1000 * 60 * 60 * 24 * 5;
	private static GiftStore instance;
	/**
	 * Insertion order, ids 1 to 25, is the order getGifts returns.
	 */
	private List<Gift> gifts = new ArrayList<Gift>();
	private Hashtable<Long, Gift> giftHt;

	private GiftStore(Context ctx) {
		// Each gift computes its own default date from the clock at construction, so defaults may
		// differ by a few milliseconds.
		gifts.add(new Gift(1, R.drawable.gift_rose, ctx.getString(R.string.gift_rose_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.FREE, ctx.getString(R.string.gift_rose_message),
				ctx.getString(R.string.gift_rose_caption)));
		gifts.add(new Gift(2, R.drawable.gift_gym, ctx.getString(R.string.gift_gym_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.FREE, ctx.getString(R.string.gift_gym_message),
				ctx.getString(R.string.gift_gym_caption)));
		gifts.add(new Gift(3, R.drawable.gift_sweetdreams, ctx.getString(R.string.gift_sweetdreams_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.FREE,
				ctx.getString(R.string.gift_sweetdreams_message), ctx.getString(R.string.gift_sweetdreams_caption)));
		gifts.add(new Gift(4, R.drawable.gift_present, ctx.getString(R.string.gift_present_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.FREE, ctx
				.getString(R.string.gift_present_message), ctx.getString(R.string.gift_present_caption)));
		gifts.add(new Gift(5, R.drawable.gift_pumpkin, ctx.getString(R.string.gift_pumpkin_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.FREE, ctx
				.getString(R.string.gift_pumpkin_message), ctx.getString(R.string.gift_pumpkin_caption)));
		gifts.add(new Gift(6, R.drawable.gift_halloween_hat, ctx.getString(R.string.gift_halloweenhat_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.FREE,
				ctx.getString(R.string.gift_halloweenhat_message), ctx.getString(R.string.gift_halloweenhat_caption)));
		gifts.add(new Gift(7, R.drawable.gift_holiday_bells, ctx.getString(R.string.gift_holidaybells_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.FREE,
				ctx.getString(R.string.gift_holidaybells_message), ctx.getString(R.string.gift_holidaybells_caption)));
		gifts.add(new Gift(8, R.drawable.gift_christmass_tree, ctx.getString(R.string.gift_christmasstree_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.FREE,
				ctx.getString(R.string.gift_christmasstree_message), ctx.getString(R.string.gift_christmasstree_caption)));
		// From id 9 onward every gift is PREMIUM.
		gifts.add(new Gift(9, R.drawable.gift_baseball, ctx.getString(R.string.gift_baseball_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM,
				ctx.getString(R.string.gift_baseball_message), ctx.getString(R.string.gift_baseball_caption)));
		gifts.add(new Gift(10, R.drawable.gift_football, ctx.getString(R.string.gift_football_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM,
				ctx.getString(R.string.gift_football_message), ctx.getString(R.string.gift_football_caption)));
		gifts.add(new Gift(11, R.drawable.gift_bike, ctx.getString(R.string.gift_bike_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM, ctx
				.getString(R.string.gift_bike_message), ctx.getString(R.string.gift_bike_caption)));
		gifts.add(new Gift(12, R.drawable.gift_heart, ctx.getString(R.string.gift_heart_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM, ctx
				.getString(R.string.gift_heart_message), ctx.getString(R.string.gift_heart_caption)));
		gifts.add(new Gift(13, R.drawable.gift_smile, ctx.getString(R.string.gift_smile_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM, ctx
				.getString(R.string.gift_smile_message), ctx.getString(R.string.gift_smile_caption)));
		gifts.add(new Gift(14, R.drawable.gift_kiss, ctx.getString(R.string.gift_kiss_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM, ctx
				.getString(R.string.gift_kiss_message), ctx.getString(R.string.gift_kiss_caption)));
		gifts.add(new Gift(15, R.drawable.gift_rings, ctx.getString(R.string.gift_rings_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM, ctx
				.getString(R.string.gift_rings_message), ctx.getString(R.string.gift_rings_caption)));
		gifts.add(new Gift(16, R.drawable.gift_vacation, ctx.getString(R.string.gift_vacation_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM, ctx
				.getString(R.string.gift_vacation_message), ctx.getString(R.string.gift_vacation_caption)));
		gifts.add(new Gift(17, R.drawable.gift_money, ctx.getString(R.string.gift_money_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM, ctx
				.getString(R.string.gift_money_message), ctx.getString(R.string.gift_money_caption)));
		gifts.add(new Gift(18, R.drawable.gift_wizard, ctx.getString(R.string.gift_wizard_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM, ctx
				.getString(R.string.gift_wizard_message), ctx.getString(R.string.gift_wizard_caption)));
		gifts.add(new Gift(19, R.drawable.gift_retail_therapy, ctx.getString(R.string.gift_retailtherapy_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM,
				ctx.getString(R.string.gift_retailtherapy_message), ctx.getString(R.string.gift_retailtherapy_caption)));
		gifts.add(new Gift(20, R.drawable.gift_food, ctx.getString(R.string.gift_food_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM,
				ctx.getString(R.string.gift_food_message), ctx.getString(R.string.gift_food_caption)));
		gifts.add(new Gift(21, R.drawable.gift_goodluck, ctx.getString(R.string.gift_goodluck_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM,
				ctx.getString(R.string.gift_goodluck_message), ctx.getString(R.string.gift_goodluck_caption)));
		gifts.add(new Gift(22, R.drawable.gift_thankyou, ctx.getString(R.string.gift_thankyou_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM,
				ctx.getString(R.string.gift_thankyou_message), ctx.getString(R.string.gift_thankyou_caption)));
		gifts.add(new Gift(23, R.drawable.gift_get_well, ctx.getString(R.string.gift_getwell_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM,
				ctx.getString(R.string.gift_getwell_message), ctx.getString(R.string.gift_getwell_caption)));
		gifts.add(new Gift(24, R.drawable.gift_thinkingofyou, ctx.getString(R.string.gift_thinkingofyou_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM,
				ctx.getString(R.string.gift_thinkingofyou_message), ctx.getString(R.string.gift_thinkingofyou_caption)));
		gifts.add(new Gift(25, R.drawable.gift_birthday_cupcake, ctx.getString(R.string.gift_birthdaycupcake_image), new Date(System.currentTimeMillis() - FIVE_DAYS_MS), GiftType.PREMIUM,
				ctx.getString(R.string.gift_birthdaycupcake_message), ctx.getString(R.string.gift_birthdaycupcake_caption)));

		// Keyed by id; ids must stay unique or a later gift silently replaces an earlier one in
		// the table while both remain in the list.
		giftHt = new Hashtable<Long, Gift>();
		for (Gift g : gifts) {
			giftHt.put(g.getId(), g);
		}
	}

	/**
	 * Synchronized so the catalogue and its date overlay happen once even with concurrent first
	 * calls. The application context keeps the singleton from holding an Activity.
	 */
	public static synchronized GiftStore getInstance(Context ctx) {
		if (instance == null) {
			instance = new GiftStore(ctx.getApplicationContext());
			// Each key in this map must be a catalogue id (1 to 25), because getGift returns null
			// for any other id and the next step dereferences the result.
			Hashtable<Long, Date> lastUsed = DataProvider.getInstance(ctx).getGiftUsedDates();
			for (long l : lastUsed.keySet()) {
				Gift g = instance.getGift(l);
				// Replaces the five-days-ago default with the stored date, so a gift used within
				// the last day reports isExpiredForToday as true right after startup.
				g.setDateTimeLastUsed(lastUsed.get(l));
			}
		}
		return instance;
	}

	/**
	 * Returns the live list, so callers changing it change the catalogue for everyone.
	 */
	public List<Gift> getGifts() {
		return gifts;
	}

	/**
	 * Returns the live table; its values are the same objects held in the list.
	 */
	public Hashtable<Long, Gift> getGiftsHt() {
		return giftHt;
	}

	public Gift getGift(long id) {
		// Unknown ids yield null, for example getGift(26) or getGift(0).
		return giftHt.containsKey(id) ? giftHt.get(id) : null;
	}
}
