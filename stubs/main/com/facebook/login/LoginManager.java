/*
 * Login is answered by whatever screen handles LOGIN_SCREEN, and the new token and profile are
 * kept only in memory through FacebookSdk. The SDK's own login activity, web dialog and saved
 * token cache are not used, so a sign-in does not outlast the process or a call to sdkInitialize.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the Facebook stand-in (see com.facebook.FacebookSdk): opens the login screen, which
 * also asks a signed-in person for more permissions. Its OK answer carries the person's choices:
 * on login the profile (id, name, first_name, last_name, gender, locale) and friends; always the
 * permissions declined, comma-separated, under "declined". Each answer reaches only the first
 * callback handed it.
 */
public class LoginManager {
	public static final String LOGIN_SCREEN = "com.facebook.LOGIN";
	private static final int REQUEST_CODE = 64206;
	private static LoginManager sInstance;

	private List<String> mAskedPermissions = new ArrayList<String>();
	private boolean mAwaitingAnswer = false;

	public static LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
			public void onActivityResult(int resultCode, Intent data) {
				finishLogin(resultCode, data, callback);
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		mAskedPermissions = new ArrayList<String>(permissions);
		mAwaitingAnswer = true;
		Intent intent = new Intent(LOGIN_SCREEN);
		intent.putExtra("permissions", TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		if (!mAwaitingAnswer) {
			return;
		}
		mAwaitingAnswer = false;
		FacebookException error = FacebookException.fromScreen(data);
		if (error != null) {
			callback.onError(error);
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			callback.onCancel();
			return;
		}
		Intent answer = data != null ? data : new Intent();
		AccessToken current = AccessToken.getCurrentAccessToken();
		String userId = answer.getStringExtra("id");
		Set<String> granted = new HashSet<String>();
		Set<String> declined = new HashSet<String>();
		if (userId != null) {
			FacebookSdk.signIn(answer);
		} else if (current != null) {
			userId = current.getUserId();
			granted.addAll(current.getPermissions());
			declined.addAll(current.getDeclinedPermissions());
		} else {
			callback.onError(new FacebookException("Nobody is signed in."));
			return;
		}
		List<String> declinedNow = FacebookSdk.split(answer.getStringExtra("declined"));
		for (String permission : mAskedPermissions) {
			if (declinedNow.contains(permission)) {
				granted.remove(permission);
				declined.add(permission);
			} else {
				granted.add(permission);
				declined.remove(permission);
			}
		}
		AccessToken accessToken = new AccessToken(userId, granted, declined);
		AccessToken.setCurrentAccessToken(accessToken);
		callback.onSuccess(new LoginResult(accessToken));
	}
}
