package com.facebook.login;

import com.facebook.AccessToken;

/** Part of the Facebook stand-in (see com.facebook.FacebookSdk): a login's new token. */
public class LoginResult {
	private final AccessToken mAccessToken;

	public LoginResult(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}
}
