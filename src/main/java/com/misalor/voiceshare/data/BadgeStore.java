/*
 * Holds one lazily created catalogue of four badges built from app resources. It answers which
 * badges a post count has earned and which badge a count exactly reaches. The list keeps badges in
 * ascending threshold order, and a table keyed by threshold serves exact lookups.
 */
package com.misalor.voiceshare.data;

import android.content.Context;

import com.misalor.voiceshare.R;
import com.misalor.voiceshare.domain.Badge;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BadgeStore {

	private static BadgeStore instance;
	private List<Badge> badges = new ArrayList<Badge>();
	private Hashtable<Integer, Badge> postsRequiredBadge;

	private BadgeStore(Context ctx) {
		// Thresholds go 1, 10, 30, 100 in this order; getBadges(int) stops at the first unmet one,
		// so new badges must keep the ascending order.
		badges.add(new Badge(1, 1, 1, ctx.getString(R.string.badge_newbi_name), ctx.getString(R.string.badge_newbi_prompt), ctx
				.getString(R.string.badge_newbi_text), R.drawable.badge_newbie));
		badges.add(new Badge(2, 2, 10, ctx.getString(R.string.badge_talker_name), ctx.getString(R.string.badge_talker_prompt), ctx
				.getString(R.string.badge_talker_text), R.drawable.badge_talker));
		badges.add(new Badge(3, 3, 30, ctx.getString(R.string.badge_socialite_name), ctx.getString(R.string.badge_socialite_prompt), ctx
				.getString(R.string.badge_socialite_text), R.drawable.badge_socialite));
		badges.add(new Badge(4, 4, 100, ctx.getString(R.string.badge_superuser_name), ctx.getString(R.string.badge_superuser_prompt), ctx
				.getString(R.string.badge_superuser_text), R.drawable.badge_superuser));

		// Keyed by postsRequired; two badges with the same threshold would leave only the later
		// one in the table.
		postsRequiredBadge = new Hashtable<Integer, Badge>();

		for (Badge b : badges) {
			postsRequiredBadge.put(b.getPostsRequired(), b);
		}
	}

	/**
	 * Synchronized so concurrent first calls build one instance; the application context keeps the
	 * singleton from holding an Activity.
	 */
	public static synchronized BadgeStore getInstance(Context ctx) {
		if (instance == null) {
			instance = new BadgeStore(ctx.getApplicationContext());
		}
		return instance;
	}

	public List<Badge> getBadges() {
		return badges;
	}

	/**
	 * Returns a list of the badges the user has earned
	 */
	public List<Badge> getBadges(int countOfPosts) {
		List<Badge> bl = new ArrayList<Badge>();
		for (Badge b : badges) {
			// Example: 15 posts adds newbie (1) and talker (10), then breaks at socialite (30); 0
			// posts returns an empty list.
			if (countOfPosts < b.getPostsRequired()) {
				break;
			}
			bl.add(b);
		}
		return bl;
	}

	public Badge getBadgeForPostCount(int countOfPosts) {
		// Matches only an exact threshold: 10 returns the talker badge, 11 returns null.
		return postsRequiredBadge.containsKey(countOfPosts) ? postsRequiredBadge.get(countOfPosts) : null;
	}
}
