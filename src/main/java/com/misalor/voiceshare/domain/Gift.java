/*
 * Describes one gift by id, images, texts, a FREE or PREMIUM type that can be changed later, and
 * the time it was last used. It reports whether that use falls within the past 24 hours.
 */
package com.misalor.voiceshare.domain;

import java.util.Date;

public class Gift {
	// Length of a "day"
	private static int DAY_IN_MS = 1000 * 60 * 60 * 24;

	public enum GiftType {
		FREE("Free"), PREMIUM("Premium");

		private String name;

		private GiftType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

	};

	private long id;
	private int imageResource;
	private String fbCaption;
	private Date dateTimeLastUsed;
	private GiftType type;
	private String flashPlayerMessage;
	private String imageFileName;

	public Gift(long id, int imageResource, String imageFileName, Date lastUsed, GiftType type, String flashPlayerMessage, String fbCaption) {
		super();
		this.id = id;
		this.imageResource = imageResource;
		this.imageFileName = imageFileName;
		dateTimeLastUsed = lastUsed;
		this.type = type;
		this.flashPlayerMessage = flashPlayerMessage;
		this.fbCaption = fbCaption;
	}

	public long getId() {
		return id;
	}

	public String getFbCaption() {
		return fbCaption;
	}

	public int getImageResource() {
		return imageResource;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public Date getDateTimeLastUsed() {
		return dateTimeLastUsed;
	}

	public void setDateTimeLastUsed(Date dateTimeLastUsed) {
		this.dateTimeLastUsed = dateTimeLastUsed;
	}

	public String getFlashPlayerMessage() {
		return flashPlayerMessage;
	}

	public GiftType getType() {
		return type;
	}

	public void setPurchasability(GiftType type) {
		this.type = type;
	}

	public boolean isExpiredForToday() {
		// Example: used 3 hours ago, the cutoff lies before that use and the result is true. Five
		// days ago, the GiftStore default, gives false. dateTimeLastUsed must be non-null, since
		// Date.before throws NullPointerException on null.
		Date oneDayAgo = new Date(System.currentTimeMillis()-DAY_IN_MS);

		// A gift is expired if it was last used within the past day
		if (oneDayAgo.before(dateTimeLastUsed))
			return true;
		return false;
	}
}
