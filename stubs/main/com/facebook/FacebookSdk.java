package com.facebook;

import android.content.Context;
import android.content.Intent;

import com.facebook.share.model.GameRequestContent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK and Facebook behind it, in memory: the accounts that have signed
 * in here (profile and the friends they named), and the app requests sent. It starts empty at
 * sdkInitialize. Graph requests fail while the device has no network connection. Screens are
 * answered through the activity's onActivityResult; a screen that failed answers with the extra
 * FacebookException.SCREEN_ERROR. Answers reach the main looper.
 */
public class FacebookSdk {
	static final Map<String, JSONObject> sProfiles = new ConcurrentHashMap<String, JSONObject>();
	static final Map<String, List<String>> sFriends = new ConcurrentHashMap<String, List<String>>();
	static final List<JSONObject> sAppRequests = new ArrayList<JSONObject>();
	private static final String[] PROFILE_FIELDS = { "id", "name", "first_name", "last_name", "gender", "locale" };
	private static int sNextRequestId = 1;
	static Context sContext;

	public static void sdkInitialize(Context context) {
		sContext = context;
		sProfiles.clear();
		sFriends.clear();
		sAppRequests.clear();
		AccessToken.setCurrentAccessToken(null);
	}

	/**
	 * Signs in the account that the login screen answered with: the profile fields and friends
	 * (comma-separated ids) it gives replace those known of that account.
	 */
	public static void signIn(Intent answer) {
		String id = answer.getStringExtra("id");
		JSONObject profile = sProfiles.containsKey(id) ? sProfiles.get(id) : new JSONObject();
		try {
			for (String field : PROFILE_FIELDS) {
				profile.putOpt(field, answer.getStringExtra(field));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		sProfiles.put(id, profile);
		if (answer.hasExtra("friends") || !sFriends.containsKey(id)) {
			sFriends.put(id, split(answer.getStringExtra("friends")));
		}
	}

	/** Sends the request from the signed-in user to each recipient; returns its id. */
	public static String sendAppRequest(String fromId, List<String> recipients, GameRequestContent content) {
		String requestId = String.valueOf(sNextRequestId++);
		String createdTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
		try {
			for (String recipient : recipients) {
				JSONObject request = new JSONObject();
				request.put("id", requestId + "_" + recipient);
				request.put("from", new JSONObject().put("id", fromId).putOpt("name", nameOf(fromId)));
				request.put("to", new JSONObject().put("id", recipient).putOpt("name", nameOf(recipient)));
				request.put("message", content.getMessage());
				if (content.getActionType() != null) {
					request.put("action_type", content.getActionType().name().toLowerCase(Locale.US));
				}
				if (content.getObjectId() != null) {
					request.put("object", new JSONObject().put("id", content.getObjectId()));
				}
				request.put("created_time", createdTime);
				sAppRequests.add(request);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return requestId;
	}

	/** The ids in a comma-separated list; none for null or empty. */
	public static List<String> split(String ids) {
		return ids == null || ids.isEmpty() ? new ArrayList<String>() : Arrays.asList(ids.split(","));
	}

	private static String nameOf(String userId) {
		JSONObject profile = sProfiles.get(userId);
		return profile == null ? null : profile.optString("name", null);
	}
}
