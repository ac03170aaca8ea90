/*
 * Immutable record of one badge: id, level, post threshold, display texts and drawable resource
 * id, all fixed at construction since no setters exist.
 */
package com.misalor.voiceshare.domain;

public class Badge {
	private int id;
	private int level;
	private int postsRequired;
	private String name;
	private String prompt;
	private String text;
	private int imageResource;

	// Constructor
	public Badge(int id, int level, int postsRequired, String name, String prompt, String text, int imageResource) {
		super();
		this.id = id;
		this.level = level;
		this.postsRequired = postsRequired;
		this.name = name;
		this.prompt = prompt;
		this.text = text;
		this.imageResource = imageResource;
	}

	public int getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * BadgeStore compares this with the user's post count and also uses it as its lookup key.
	 */
	public int getPostsRequired() {
		return postsRequired;
	}

	public String getName() {
		return name;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getText() {
		return text;
	}

	public int getImageResource() {
		return imageResource;
	}

}
