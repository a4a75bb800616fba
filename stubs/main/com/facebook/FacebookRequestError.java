package com.facebook;

/** Part of the Facebook stand-in (see FacebookSdk): why a Graph request failed. */
public class FacebookRequestError {
	public enum Category {
		LOGIN_RECOVERABLE, OTHER
	}

	private final Category mCategory;
	private final String mErrorMessage;

	public FacebookRequestError(Category category, String errorMessage) {
		mCategory = category;
		mErrorMessage = errorMessage;
	}

	public Category getCategory() {
		return mCategory;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError category:" + mCategory + " message:" + mErrorMessage + "}";
	}
}
