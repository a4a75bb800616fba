package com.parse;

/** Part of the Parse stand-in (see Parse). */
public interface GetCallback<T extends ParseObject> {
	void done(T object, ParseException e);
}
