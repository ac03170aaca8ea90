package com.misalor.voiceshare.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One voice recording and its metadata. The natural ordering is by recording time, oldest first.
 */
public class Recording implements Comparable<Recording> {

	/**
	 * Identifier of the recording.
	 */
	private long id;

	/**
	 * Title of the recording.
	 */
	private String title;

	/**
	 * File name.
	 */
	private String fileName;

	/**
	 * Date/time of recording.
	 */
	private Date dateTime;

	/**
	 * Id of gift that was chosen while recording.
	 */
	private long giftid = -1;

	/**
	 * Whether this recording has been posted to Facebook
	 */
	private boolean isPostedToFb;

	/**
	 * URL usable by the public
	 */
	private String publicURL;

	/**
	 * Shortened URL to the public-accessible URL
	 */
	private String shortenedURL;

	/**
	 * List of recorded amplitude elements.
	 */
	private List<RecordElement> amplitudes;

	/**
	 * Constructor.
	 */
	public Recording(long id, String fileName, Date dateTime, List<RecordElement> amplitudes) {
		super();
		this.id = id;
		this.fileName = fileName;
		this.dateTime = dateTime;
		this.amplitudes = amplitudes;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFileName() {
		return fileName;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public long getGiftid() {
		return giftid;
	}

	public void setGiftid(long giftid) {
		this.giftid = giftid;
	}

	public boolean isPostedToFb() {
		return isPostedToFb;
	}

	public void setPostedToFb(boolean isPostedToFb) {
		this.isPostedToFb = isPostedToFb;
	}

	public String getPublicURL() {
		return publicURL;
	}

	public void setPublicURL(String publicURL) {
		this.publicURL = publicURL;
	}

	public String getShortenedURL() {
		return shortenedURL;
	}

	public void setShortenedURL(String shortenedURL) {
		this.shortenedURL = shortenedURL;
	}

	public List<RecordElement> getAmplitudes() {
		return amplitudes;
	}

	@Override
	public int compareTo(Recording another) {
		// Throws NullPointerException if either recording has a null dateTime. Recordings with
		// equal times compare as 0, so a sorted set would keep only one of them.
		return getDateTime().compareTo(another.getDateTime());
	}

	// **************** Structure to store a timestamp with amplitude.
	public static class RecordElement implements Serializable {

		private static final long serialVersionUID = 5962078582268682839L;
		private long time;
		private int value;

		public RecordElement(long time, int value) {
			super();
			this.time = time;
			this.value = value;
		}

		public static long getSerialversionuid() {
			return serialVersionUID;
		}

		public long getTime() {
			return time;
		}

		public int getValue() {
			return value;
		}
	}

}
