/*
 * Whatever screen handles REQUEST_SCREEN picks the recipients, and the request is stored in memory
 * through FacebookSdk; Result gives the request id but, unlike the SDK's, no recipient list.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

/**
 * Part of the Facebook stand-in (see com.facebook.FacebookSdk): opens the request dialog screen.
 * Its OK answer sends the request to the content's recipients, or, for a filtered request, to
 * those picked on the screen, comma-separated under "to".
 */
public class GameRequestDialog {
	public static final String REQUEST_SCREEN = "com.facebook.GAME_REQUEST";
	private static final int REQUEST_CODE = 64213;

	private final Activity mActivity;
	private GameRequestContent mContent;

	public GameRequestDialog(Activity activity) {
		mActivity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
			public void onActivityResult(int resultCode, Intent data) {
				finishRequest(resultCode, data, callback);
			}
		});
	}

	/**
	 * The content is not validated here, while the SDK rejects, for instance, a request with no
	 * message.
	 */
	public void show(GameRequestContent content) {
		mContent = content;
		Intent intent = new Intent(REQUEST_SCREEN);
		intent.putExtra("message", content.getMessage());
		intent.putExtra("title", content.getTitle());
		intent.putExtra("to", content.getTo());
		intent.putExtra("filters", content.getFilters() == null ? null : content.getFilters().name());
		intent.putExtra("action_type", content.getActionType() == null ? null : content.getActionType().name());
		intent.putExtra("object_id", content.getObjectId());
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}

	private void finishRequest(int resultCode, Intent data, FacebookCallback<Result> callback) {
		FacebookException error = FacebookException.fromScreen(data);
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (error == null && resultCode == Activity.RESULT_OK && accessToken == null) {
			error = new FacebookException("Nobody is signed in.");
		}
		if (error != null) {
			callback.onError(error);
		} else if (resultCode != Activity.RESULT_OK) {
			callback.onCancel();
		} else {
			List<String> recipients = FacebookSdk.split(mContent.getTo() != null ? mContent.getTo()
					: data == null ? null : data.getStringExtra("to"));
			callback.onSuccess(new Result(FacebookSdk.sendAppRequest(accessToken.getUserId(), recipients, mContent)));
		}
	}

	public static final class Result {
		private final String mRequestId;

		Result(String requestId) {
			mRequestId = requestId;
		}

		public String getRequestId() {
			return mRequestId;
		}
	}
}
