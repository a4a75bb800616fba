package com.facebook;

import org.json.JSONObject;

/** Part of the Facebook stand-in (see FacebookSdk): a Graph request's answer. */
public class GraphResponse {
	private final JSONObject mJSONObject;
	private final FacebookRequestError mError;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		mJSONObject = jsonObject;
		mError = error;
	}

	public JSONObject getJSONObject() {
		return mJSONObject;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	@Override
	public String toString() {
		return "{Response: " + (mError != null ? mError : mJSONObject) + "}";
	}
}
