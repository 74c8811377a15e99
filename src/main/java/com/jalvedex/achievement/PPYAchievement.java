/*
 * Read-only achievement record: the constructor fixes the id, title, description and the secret
 * and unlocked flags, and the getters return them unchanged, so an unlock shows up only as a new
 * object.
 */
package com.jalvedex.achievement;

/**
 * 成就
 */
public class PPYAchievement {
	private int id;
	private String title;
	private String description;
	private boolean secret;
	private boolean unlocked;

	public PPYAchievement(int id, String title, String description, boolean secret, boolean unlocked) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.secret = secret;
		this.unlocked = unlocked;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSecret() {
		return secret;
	}

	public boolean isUnlocked() {
		return unlocked;
	}
}
