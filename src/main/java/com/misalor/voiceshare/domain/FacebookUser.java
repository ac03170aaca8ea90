package com.misalor.voiceshare.domain;

/**
 * A Facebook user (a friend of the signed-in user). The natural ordering is by name, so a sorted
 * list suits the friend screen's letter index.
 */
public class FacebookUser implements Comparable<FacebookUser> {

	private String id;
	private String name;
	private String imageUrl;

	public FacebookUser(String id, String name, String imageUrl) {
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public int compareTo(FacebookUser another) {
		return getName().compareToIgnoreCase(another.getName());
	}
}
