package com.parse;

/** Part of the Parse stand-in (see Parse). */
public interface LogInCallback {
	void done(ParseUser user, ParseException e);
}
