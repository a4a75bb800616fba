package com.parse;

import com.facebook.AccessToken;

/**
 * Part of the Parse stand-in (see Parse): users are objects of class _User; one of them is the
 * current user.
 */
public class ParseUser extends ParseObject {
	static ParseUser sCurrentUser;
	boolean mIsNew;

	public ParseUser() {
		super("_User");
	}

	public static ParseUser getCurrentUser() {
		return sCurrentUser;
	}

	/** Logs the current user out, and out of Facebook too. */
	public static void logOut() {
		sCurrentUser = null;
		AccessToken.setCurrentAccessToken(null);
	}

	/** True when this user was signed up by the login that returned it. */
	public boolean isNew() {
		return mIsNew;
	}
}
