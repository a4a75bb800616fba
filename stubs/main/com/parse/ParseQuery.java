/*
 * The query runs at once against the in-memory store when find or get is called, not on the Parse
 * server, and only its callback waits for the main looper.
 */
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Parse stand-in (see Parse): a query over the stored objects of one class.
 */
public class ParseQuery<T extends ParseObject> {
	private final String mClassName;
	private final Map<String, Collection<?>> mContainedIn = new HashMap<String, Collection<?>>();
	private String mDescendingKey;
	private int mLimit = -1;
	private Collection<String> mSelectedKeys;

	private ParseQuery(String className) {
		mClassName = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	public ParseQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
		mContainedIn.put(key, values);
		return this;
	}

	public ParseQuery<T> orderByDescending(String key) {
		mDescendingKey = key;
		return this;
	}

	public ParseQuery<T> setLimit(int newLimit) {
		mLimit = newLimit;
		return this;
	}

	public ParseQuery<T> selectKeys(Collection<String> keys) {
		mSelectedKeys = keys;
		return this;
	}

	public void findInBackground(final FindCallback<T> callback) {
		final List<T> found = new ArrayList<T>();
		for (Map.Entry<String, Map<String, Object>> stored : Parse.storedObjects(mClassName).entrySet()) {
			if (matches(stored.getValue())) {
				found.add(load(stored.getKey(), stored.getValue()));
			}
		}
		if (mDescendingKey != null) {
			Collections.sort(found, new Comparator<T>() {
				public int compare(T a, T b) {
					// Values are compared as ints through getInt, so missing or non-numeric values
					// all count as 0, while the real SDK orders strings and dates by their own
					// type.
					return Integer.compare(b.getInt(mDescendingKey), a.getInt(mDescendingKey));
				}
			});
		}
		final List<T> result = mLimit >= 0 && found.size() > mLimit ? found.subList(0, mLimit) : found;
		Parse.post(new Runnable() {
			public void run() {
				callback.done(result, null);
			}
		});
	}

	public void getInBackground(String objectId, final GetCallback<T> callback) {
		Map<String, Object> stored = Parse.storedObjects(mClassName).get(objectId);
		final T object = stored == null ? null : load(objectId, stored);
		Parse.post(new Runnable() {
			public void run() {
				if (object == null) {
					callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found."));
				} else {
					callback.done(object, null);
				}
			}
		});
	}

	private boolean matches(Map<String, Object> fields) {
		for (Map.Entry<String, Collection<?>> condition : mContainedIn.entrySet()) {
			if (!condition.getValue().contains(fields.get(condition.getKey()))) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private T load(String objectId, Map<String, Object> stored) {
		ParseObject object = "_User".equals(mClassName) ? new ParseUser() : new ParseObject(mClassName);
		object.mObjectId = objectId;
		object.mFields = Parse.copy(stored);
		if (mSelectedKeys != null) {
			object.mFields.keySet().retainAll(mSelectedKeys);
		}
		return (T) object;
	}
}
