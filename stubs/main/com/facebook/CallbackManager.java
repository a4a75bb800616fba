package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Facebook stand-in (see FacebookSdk): hands a screen's answer to the callback
 * registered for its request code.
 */
public class CallbackManager {
	/** What a screen's answer is handed to. */
	public interface ResultCallback {
		void onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, ResultCallback> mCallbacks = new HashMap<Integer, ResultCallback>();

	public void registerCallback(int requestCode, ResultCallback callback) {
		mCallbacks.put(requestCode, callback);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultCallback callback = mCallbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		callback.onActivityResult(resultCode, data);
		return true;
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
