package com.parse;

/** Part of the Parse stand-in (see Parse). */
public interface SaveCallback {
	void done(ParseException e);
}
