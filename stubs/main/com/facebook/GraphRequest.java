/*
 * Answers from the in-memory accounts in FacebookSdk rather than Facebook's servers; only me,
 * me/permissions, me/friends, me/apprequests and deletes of a known request id succeed, and other
 * paths get an error response.
 */
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Facebook stand-in (see FacebookSdk): the Graph API paths the game asks for, me,
 * me/permissions, me/friends (friends named at login who have signed in here) and
 * me/apprequests (requests sent to me), and deleting a request by id. A token is valid while its
 * user is the one signed in.
 */
public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final String mGraphPath;
	private final boolean mDelete;
	private final Callback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, boolean delete, Callback callback) {
		mAccessToken = accessToken;
		mGraphPath = graphPath;
		mDelete = delete;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", false, new Callback() {
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
		return new GraphRequest(accessToken, "me/friends", false, new Callback() {
			public void onCompleted(GraphResponse response) {
				JSONObject result = response.getJSONObject();
				callback.onCompleted(result == null ? null : result.optJSONArray("data"), response);
			}
		});
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, false, callback);
	}

	public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
		return new GraphRequest(accessToken, id, true, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		// The whole request, not just its callback, runs on the main looper; the SDK runs the
		// request on a background task and posts only the callback.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				GraphResponse response;
				try {
					response = respond();
				} catch (JSONException e) {
					response = error(FacebookRequestError.Category.OTHER, e.toString());
				}
				mCallback.onCompleted(response);
			}
		});
	}

	private GraphResponse respond() throws JSONException {
		NetworkInfo network = ((ConnectivityManager) FacebookSdk.sContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return error(FacebookRequestError.Category.OTHER, "No network connection.");
		}
		AccessToken current = AccessToken.getCurrentAccessToken();
		// A token counts as valid when its user id matches the current token's; no token string or
		// expiry is compared, unlike real Graph validation.
		if (mAccessToken == null || current == null || !current.getUserId().equals(mAccessToken.getUserId())) {
			return error(FacebookRequestError.Category.LOGIN_RECOVERABLE, "Error validating access token.");
		}
		String me = current.getUserId();
		if (mDelete) {
			for (Iterator<JSONObject> it = FacebookSdk.sAppRequests.iterator(); it.hasNext();) {
				if (it.next().getString("id").equals(mGraphPath)) {
					it.remove();
					return new GraphResponse(new JSONObject().put("success", true), null);
				}
			}
			return error(FacebookRequestError.Category.OTHER, "Unsupported delete request: " + mGraphPath);
		}
		JSONArray data = new JSONArray();
		if ("me".equals(mGraphPath)) {
			return new GraphResponse(new JSONObject(FacebookSdk.sProfiles.get(me).toString()), null);
		} else if ("me/permissions".equals(mGraphPath)) {
			for (String permission : current.getPermissions()) {
				data.put(new JSONObject().put("permission", permission).put("status", "granted"));
			}
			for (String permission : current.getDeclinedPermissions()) {
				data.put(new JSONObject().put("permission", permission).put("status", "declined"));
			}
		} else if ("me/friends".equals(mGraphPath)) {
			List<String> friends = FacebookSdk.sFriends.get(me);
			for (String friend : friends) {
				if (FacebookSdk.sProfiles.containsKey(friend)) {
					data.put(selectFields(FacebookSdk.sProfiles.get(friend)));
				}
			}
		} else if ("me/apprequests".equals(mGraphPath)) {
			for (JSONObject request : FacebookSdk.sAppRequests) {
				if (me.equals(request.getJSONObject("to").getString("id"))) {
					data.put(selectFields(request));
				}
			}
		} else {
			return error(FacebookRequestError.Category.OTHER, "Unknown path components: /" + mGraphPath);
		}
		return new GraphResponse(new JSONObject().put("data", data), null);
	}

	/** The id and the fields asked for in the "fields" parameter, or every field. */
	private JSONObject selectFields(JSONObject object) throws JSONException {
		String fields = mParameters.getString("fields");
		return fields == null ? new JSONObject(object.toString()) : new JSONObject(object, ("id," + fields).split(","));
	}

	private static GraphResponse error(FacebookRequestError.Category category, String message) {
		return new GraphResponse(null, new FacebookRequestError(category, message));
	}
}
