package com.facebook;

import android.content.Intent;

/** Part of the Facebook stand-in (see FacebookSdk). */
public class FacebookException extends RuntimeException {
	/** The extra a screen's answer carries when the screen failed. */
	public static final String SCREEN_ERROR = "error";

	public FacebookException(String message) {
		super(message);
	}

	/** The error a screen answered with, or null when it answered without one. */
	public static FacebookException fromScreen(Intent data) {
		return data != null && data.hasExtra(SCREEN_ERROR)
				? new FacebookException(data.getStringExtra(SCREEN_ERROR)) : null;
	}
}
