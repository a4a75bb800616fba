package com.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Parse stand-in (see Parse): an object's fields, saved to and fetched from the
 * in-memory store.
 */
public class ParseObject {
	private final String mClassName;
	String mObjectId;
	Map<String, Object> mFields = new HashMap<String, Object>();

	public ParseObject(String className) {
		mClassName = className;
	}

	public void put(String key, Object value) {
		mFields.put(key, value);
	}

	public Object get(String key) {
		return mFields.get(key);
	}

	public String getString(String key) {
		Object value = mFields.get(key);
		return value instanceof String ? (String) value : null;
	}

	public int getInt(String key) {
		Object value = mFields.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/** A copy, as the SDK hands out: a change to it reaches this object only through put. */
	public JSONObject getJSONObject(String key) {
		Object value = mFields.get(key);
		try {
			return value instanceof JSONObject ? new JSONObject(value.toString()) : null;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean has(String key) {
		return mFields.containsKey(key);
	}

	public void remove(String key) {
		mFields.remove(key);
	}

	public void increment(String key, Number amount) {
		put(key, getInt(key) + amount.intValue());
	}

	@SuppressWarnings("unchecked")
	public void add(String key, Object value) {
		List<Object> list = mFields.get(key) instanceof List ? (List<Object>) mFields.get(key) : new ArrayList<Object>();
		list.add(value);
		put(key, list);
	}

	/** Copies every field to the store, under a new objectId the first time. */
	void save() {
		if (mObjectId == null) {
			mObjectId = Parse.newObjectId();
		}
		Parse.storedObjects(mClassName).put(mObjectId, Parse.copy(mFields));
	}

	public void saveInBackground(final SaveCallback callback) {
		save();
		Parse.post(new Runnable() {
			public void run() {
				callback.done(null);
			}
		});
	}

	public void saveEventually() {
		save();
	}

	/** Reloads every field from the store; an object the store doesn't hold fails. */
	@SuppressWarnings("unchecked")
	public <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
		final Map<String, Object> stored = mObjectId == null ? null : Parse.storedObjects(mClassName).get(mObjectId);
		if (stored != null) {
			mFields = Parse.copy(stored);
		}
		Parse.post(new Runnable() {
			public void run() {
				if (stored == null) {
					callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found."));
				} else {
					callback.done((T) ParseObject.this, null);
				}
			}
		});
	}

	/** This object already holds its data, so nothing is fetched. */
	@SuppressWarnings("unchecked")
	public <T extends ParseObject> void fetchIfNeededInBackground(final GetCallback<T> callback) {
		Parse.post(new Runnable() {
			public void run() {
				callback.done((T) ParseObject.this, null);
			}
		});
	}
}
