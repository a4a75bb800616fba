package com.parse;

import java.util.List;

/** Part of the Parse stand-in (see Parse). */
public interface FindCallback<T extends ParseObject> {
	void done(List<T> objects, ParseException e);
}
