package com.facebook;

/** Part of the Facebook stand-in (see FacebookSdk). */
public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
