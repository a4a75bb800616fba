package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Parse stand-in (see Parse): signs in through the Facebook stand-in's login screen
 * and logs in the Parse user linked to that Facebook account, signing one up the first time.
 */
public class ParseFacebookUtils {
	private static final String AUTH_DATA = "authData";
	private static CallbackManager sCallbackManager;

	public static void initialize(Context context) {
		FacebookSdk.sdkInitialize(context);
		sCallbackManager = null;
	}

	public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
			final LogInCallback callback) {
		sCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(sCallbackManager, new FacebookCallback<LoginResult>() {
			public void onSuccess(LoginResult result) {
				deliver(callback, logIn(result.getAccessToken().getUserId()), null);
			}

			public void onCancel() {
				deliver(callback, null, null);
			}

			public void onError(FacebookException error) {
				deliver(callback, null, new ParseException(ParseException.OTHER_CAUSE, error.getMessage()));
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
	}

	/** Hands the login screen's answer on, once: later answers are not this login's. */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sCallbackManager == null || !sCallbackManager.onActivityResult(requestCode, resultCode, data)) {
			return false;
		}
		sCallbackManager = null;
		return true;
	}

	public static boolean isLinked(ParseUser user) {
		JSONObject authData = user.getJSONObject(AUTH_DATA);
		return authData != null && authData.has("facebook");
	}

	public static void linkInBackground(ParseUser user, AccessToken accessToken, SaveCallback callback) {
		user.put(AUTH_DATA, authData(accessToken.getUserId()));
		user.saveInBackground(callback);
	}

	private static ParseUser logIn(String facebookId) {
		ParseUser user = new ParseUser();
		for (Map.Entry<String, Map<String, Object>> stored : Parse.storedObjects("_User").entrySet()) {
			Object authData = stored.getValue().get(AUTH_DATA);
			if (authData instanceof JSONObject
					&& facebookId.equals(((JSONObject) authData).optJSONObject("facebook").optString("id"))) {
				user.mObjectId = stored.getKey();
				user.mFields = Parse.copy(stored.getValue());
			}
		}
		if (user.mObjectId == null) {
			user.put(AUTH_DATA, authData(facebookId));
			user.save();
			user.mIsNew = true;
		}
		ParseUser.sCurrentUser = user;
		return user;
	}

	/**
	 * Only the Facebook id is kept here, while the real SDK also stores the access token and its
	 * expiry in authData.
	 */
	private static JSONObject authData(String facebookId) {
		try {
			return new JSONObject().put("facebook", new JSONObject().put("id", facebookId));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deliver(final LogInCallback callback, final ParseUser user, final ParseException e) {
		Parse.post(new Runnable() {
			public void run() {
				callback.done(user, e);
			}
		});
	}
}
