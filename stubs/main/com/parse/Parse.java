package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Parse SDK and the game's Parse server behind it. The server is an in-memory
 * store of saved objects, per class and objectId, that starts empty at initialize. Callbacks are
 * delivered on the main looper.
 */
public class Parse {
	static final Map<String, Map<String, Map<String, Object>>> sStore =
			new HashMap<String, Map<String, Map<String, Object>>>();
	private static int sNextObjectId = 1;

	public static void initialize(Context context, String applicationId, String clientKey) {
		sStore.clear();
		ParseUser.sCurrentUser = null;
		ParseAnalytics.sEvents.clear();
	}

	static Map<String, Map<String, Object>> storedObjects(String className) {
		Map<String, Map<String, Object>> objects = sStore.get(className);
		if (objects == null) {
			objects = new HashMap<String, Map<String, Object>>();
			sStore.put(className, objects);
		}
		return objects;
	}

	static String newObjectId() {
		return "obj" + (sNextObjectId++);
	}

	/** A copy that shares no JSONObject or list with the original. */
	static Map<String, Object> copy(Map<String, Object> fields) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : fields.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof JSONObject) {
				try {
					value = new JSONObject(value.toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			} else if (value instanceof List) {
				value = new ArrayList<Object>((List<?>) value);
			}
			result.put(entry.getKey(), value);
		}
		return result;
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
