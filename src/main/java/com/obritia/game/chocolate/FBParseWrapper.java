/*
 * Connects the game to Facebook and Parse. It logs the player in through Facebook into a Parse
 * user, reads the player's profile, friends, permissions and app requests from the Graph API,
 * opens game request dialogs for invites and gifts, and downloads profile pictures. Game progress
 * (item counters, best score per level, solved-level estimate and purchase entries) is staged on
 * the current Parse user by the increment and append methods and is only sent when saveChanges()
 * runs. Asynchronous results go to the IFBParseCallback given to the constructor.
 * finishAuthentication() must receive the activity's results before the login and dialog callbacks
 * can fire.
 */
package com.obritia.game.chocolate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity, the Facebook CallbackManager shared by the request dialog and the permission
 * re-request, and the cached permission set from one call to the next.
 */
public class FBParseWrapper {
	public static final String TAG = "FBParseWrapper";

	private Activity activity = null;
	private CallbackManager callbackManager = null;
	private IFBParseCallback fbParseCallback = null;
	/**
	 * Built in the constructor with no Looper argument, so it posts to the thread that created
	 * this wrapper; fetchProfilePictureList() uses it to deliver results from its worker thread.
	 */
	private Handler uiHandler = null;

	/**
	 * Built once in initAppRequests() and reused by inviteFriends() and every gift method, so all
	 * of them report through the same FacebookCallback.
	 */
	private GameRequestDialog appRequestDialog = null;
	/**
	 * Lower-cased names of the permissions that the Graph API reported as granted, filled by
	 * makeFriendsRequest().
	 */
	private Set<String> permissions;

	public static final int GIFT_TYPE_LIFE = 1;
	public static final int GIFT_TYPE_COIN = 2;

	/**
	 * Fallback texts used when a caller passes null for the message or title of an ask, send or
	 * invite dialog.
	 */
	private static final String DEFAULT_ASK_FOR_GIFT_TITLE = "Ask for a Gift";
	private static final String DEFAULT_ASK_FOR_GIFT_MSG = "Please send me a life to get me through the level!";

	private static final String DEFAULT_SEND_GIFT_TITLE = "Send a Gift";
	private static final String DEFAULT_SEND_GIFT_MSG = "Send you a life to help you pass the level.";

	private static final String DEFAULT_INVITE_FRIENDS_TITLE = "Invite Friends";
	private static final String DEFAULT_INVITE_FRIENDS_MSG = "Come play this game with me!";

	// game data
	private static final String LIFE_OBJECT_ID = "FACEBOOK_LIFE_OBJECT_ID";
	/**
	 * Column names of the item counters on the Parse user; the same strings are the keys in the
	 * JSON built by parseUserGameData().
	 */
	private static final String FREE_SWITCH = "freeSwitch";
	private static final String SHUFFLER = "shuffler";
	private static final String HAMMER = "hammer";
	private static final String MAGIC_WAND = "magicWand";
	private static final String PLUS_5_STEPS = "plus5Steps";
	private static final String DONUT = "donut";
	private static final String WRAPPED_POWER_UP = "wrappedPowerUp";
	private static final String VERTICAL_POWER_UP = "vertPowerUp";
	private static final String HORIZONTAL_POWER_UP = "horizPowerUp";
	private static final String EXTRA_LIVES = "extraLives";
	private static final String COINS = "coins";
	/**
	 * Array column that addIAPInfo() appends level and product entries to.
	 */
	private static final String IN_APP_PURCHASE = "iap";
	/**
	 * Numeric column written by appendEstimatedSolvedLevelsToUpdate(), which
	 * getFriendsGameProgressData() sorts friends by.
	 */
	private static final String ESTIMATED_SOLVED_LEVELS = "estimatedSolvedLevels";
	/**
	 * Level scores are stored under keys like l_7 inside JSON columns named grade_1, grade_2 and
	 * so on.
	 */
	private static final String LEVEL_KEY_PREFIX = "l_";
	private static final String GRADE_PREFIX = "grade_";
	/**
	 * Number of levels per grade column: levels 1 to 50 go in grade_1 and 51 to 100 in grade_2, as
	 * computed by getGradeFieldNumber().
	 */
	private static final int LEVEL_SCORE_ARRAY_LENGTH = 50;

	public static final int PROFILE_PICTURE_SIZE_DEFAULT = 100;

	// Base URL of the Graph API for profile pictures; this system property can point it elsewhere.
	public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

	/**
	 * Profile columns copied from the Graph API me object onto the Parse user; friends are looked
	 * up by fbId.
	 */
	private static final String FACEBOOK_ID = "fbId";
	private static final String FACEBOOK_USER_NAME = "fbUserName";
	private static final String FACEBOOK_FIRST_NAME = "fbFirstName";
	private static final String FACEBOOK_LAST_NAME = "fbLastName";
	private static final String FACEBOOK_USER_GENDER = "gender";
	private static final String FACEBOOK_USER_LOCALE = "locale";

	/**
	 * callbackManager has to exist before initAppRequests() registers the dialog callback with it.
	 * A null callback is only logged, and construction still completes.
	 */
	public FBParseWrapper(Activity activity, IFBParseCallback fbParseCallback) {
		this.activity = activity;
		this.fbParseCallback = fbParseCallback;

		// The no-argument Handler binds to the current thread's Looper, so the constructor must
		// run on a thread that has one, normally the UI thread.
		this.uiHandler = new Handler();
		callbackManager = CallbackManager.Factory.create();
		this.initAppRequests();

		if (this.fbParseCallback == null) {
			Logger.e(TAG, "Error, fbParseCallback cannot be null!");
		}
	}

	/**
	 * Starts the Parse Facebook login with public_profile and user_friends, the permission that
	 * makeFriendsRequest() later checks for. done() is only reached after finishAuthentication()
	 * has passed the activity result to ParseFacebookUtils.
	 */
	public void login() {
		if (activity == null) {
			Logger.e(TAG, "Error, activity cannot be null!");
		}

		List<String> permissions = Arrays.asList("public_profile", "user_friends");

		ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, permissions, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				// A null user with no exception means the user cancelled. A null user with an
				// exception means an error.
				if (user == null) {
					if (e == null){
						fbParseCallback.onLoginFailed(IFBParseCallback.LOGIN_ERROR_CODE_USER_CANCEL);
						Logger.d(TAG, "Uh oh. The user cancelled the Facebook login.");
					}
					else {
						fbParseCallback.onLoginFailed(IFBParseCallback.LOGIN_ERROR_CODE_OTHER_GENERIC_ERROR);
						Logger.e(TAG, "Error happened with Facebook login.");
					}
				} else if (user.isNew()) {
					fbParseCallback.onLoginSucceed(true, null);
					Logger.d(TAG, "User signed up and logged in through Facebook!");
				} else {
					// A returning user gets their stored counters and scores through
					// parseUserGameData().
					fbParseCallback.onLoginSucceed(false, parseUserGameData(user));
					Logger.d(TAG, "User logged in through Facebook!");
				}
			}
		});
	}

	/**
	 * True only when a Parse user is cached and linked to Facebook; most methods below check this
	 * first.
	 */
	public static boolean isLoggedIn() {
		return (ParseUser.getCurrentUser() != null) && ParseFacebookUtils.isLinked(ParseUser.getCurrentUser());
	}

	/**
	 * Dropping the cached permission set makes the next makeFriendsRequest() query me/permissions
	 * again.
	 */
	public void logout() {
		ParseUser.logOut();
		permissions = null;
	}

	/**
	 * Returns true only when the player is logged in and the launch Intent's data URI carries a
	 * request_ids query parameter, such as a URI ending in ?request_ids=123,456. The ids
	 * themselves are not read here.
	 */
	public static boolean isLaunchedFromAppRequest(Intent intent) {
		if (isLoggedIn() && (intent != null)) {
			Uri target = intent.getData();

			if (target != null) {
				String graphRequestIDsForSendingUser = target.getQueryParameter("request_ids");

				if (graphRequestIDsForSendingUser != null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Reads the Graph API me object and passes it to onMeRequestSucceed(). While the Parse user
	 * has no fbId yet, it also copies the id, names, gender and locale onto the user and saves.
	 * Without a current access token it does nothing.
	 */
	public void makeMeRequest() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		Logger.d(TAG, "makeMeRequest(), accessToken = " + accessToken + ", with id = "
				+ (accessToken != null ? accessToken.getUserId() : null));

		if (accessToken != null) {

			GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject userJson, GraphResponse response) {
					if (userJson != null) {
						try {
							Logger.d(TAG, "makeMeRequest(), returned json object as the user = "
									+ userJson.toString(4));
						} catch (Exception e) {
							e.printStackTrace();
						}
						String fbId = userJson.optString("id");
						String fbName = userJson.optString("name");
						String fbFirstName = userJson.optString("first_name");
						String fbLastName = userJson.optString("last_name");
						String gender = userJson.optString("gender");
						String locale = userJson.optString("locale");

						// The callback gets the JSON before the Parse save below starts, so it
						// does not wait for the save outcome.
						fbParseCallback.onMeRequestSucceed(userJson);

						// Profile fields are written only while the user has no fbId, so later
						// calls skip the save.
						if (!(ParseUser.getCurrentUser().has(FACEBOOK_ID))) {
							ParseUser.getCurrentUser().put(FACEBOOK_ID, fbId);

							if (fbName != null) {
								ParseUser.getCurrentUser().put(FACEBOOK_USER_NAME, fbName);
							}

							if (fbFirstName != null) {
								ParseUser.getCurrentUser().put(FACEBOOK_FIRST_NAME, fbFirstName);
							}

							if (fbLastName != null) {
								ParseUser.getCurrentUser().put(FACEBOOK_LAST_NAME, fbLastName);
							}

							if (gender != null) {
								ParseUser.getCurrentUser().put(FACEBOOK_USER_GENDER, gender);
							}

							if (locale != null) {
								ParseUser.getCurrentUser().put(FACEBOOK_USER_LOCALE, locale);
							}

							ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									if (e == null) {
										fbParseCallback.onSaveFacebookProfileSucceed();
									} else {
										// Removing fbId locally lets the next makeMeRequest() pass
										// the check above and try the save again.
										ParseUser.getCurrentUser().remove(FACEBOOK_ID);
										fbParseCallback.onSaveFacebookProfileFailed();
									}

								}
							});

						} else {
							Logger.d(TAG, "makeMeRequest(), parse already saved facebook id.");
						}

					} else if (response.getError() != null) {
						if (isSessionInvalidError(response)) {
							Logger.d(TAG, "makeMeRequest(), the facebook session was invalid: " + response.getError());
							fbParseCallback.onSessionInvalidError();
						} else {
							Logger.d(TAG, "makeMeRequest(), some other error: " + response.getError());
							fbParseCallback.onMeRequestFailed();
						}
					}
				}
			});

			request.executeAsync();

		}
	}

	/**
	 * Reports the friends list only when user_friends is granted. The granted set is fetched from
	 * me/permissions on first use and cached in the permissions field, so later calls skip that
	 * round trip.
	 */
	public void makeFriendsRequest() {
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();

		Logger.d(TAG, "makeFriendsRequest(), accessToken = " + accessToken);

		if (accessToken != null) {
			// A null set means permissions have not been fetched yet. logout(), a successful
			// requestNewReadPermissions() and a failed fetch reset it to null so the next call
			// fetches again.
			if (permissions != null) {
				if (permissions.contains("user_friends")) {
					makeFriendsRequest(accessToken);
				} else {
					Logger.d(TAG, "makeFriendsRequest(), error: permission not granted.111");
					fbParseCallback.onFriendsRequestFailedForPermissionNotGranted();
				}
			} else {
				// An empty set is installed before the fetch and filled by the callback below.
				permissions = new HashSet<String>();

				// requesting permissions
				final String PERMISSIONS = "me/permissions";

				GraphRequest permRequest = GraphRequest.newGraphPathRequest(accessToken, PERMISSIONS,
						new GraphRequest.Callback() {

							@Override
							public void onCompleted(GraphResponse response) {
								if (response.getError() == null) {
									Logger.d(TAG, "permissions response: " + response);

									// Each entry of the data array carries a permission name and a
									// status; only entries whose status is granted are kept.
									JSONArray arr = response.getJSONObject().optJSONArray("data");

									for (int i = 0; i < arr.length(); i++) {
										JSONObject currentObj = arr.optJSONObject(i);

										if (currentObj != null) {
											String perm = currentObj.optString("permission");

											if (perm != null) {
												// Lower-cased so the contains("user_friends") checks
												// match regardless of case.
												perm = perm.toLowerCase();
											}

											if (currentObj.optString("status").equals("granted")) {
												permissions.add(perm);
											}
										}
									}

									Logger.d(TAG, "permissions we have analylized and cached: "
											+ permissions.toString());

									if (permissions.contains("user_friends")) {
										makeFriendsRequest(accessToken);
									} else {
										Logger.d(TAG, "makeFriendsRequest(), error: permission not granted.222");
										fbParseCallback.onFriendsRequestFailedForPermissionNotGranted();
									}

								} else {
									permissions = null;
									if (isSessionInvalidError(response)) {
										Logger.d(
												TAG,
												"makeFriendsRequest(), the facebook accessToken was invalid: "
														+ response.getError());
										fbParseCallback.onSessionInvalidError();
									} else {
										Logger.d(TAG, "makeFriendsRequest(), some other error: " + response.getError());
										fbParseCallback.onFriendsRequestFailedGenericError();
									}
								}
							}
						});

				permRequest.executeAsync();
			}
		}
	}

	/**
	 * Fetches the friends list with only name, first_name and last_name, wraps it as {"data":
	 * [...]} for the callback and sends the friend count to analytics. A null array with no error
	 * produces no callback. LOGIN_RECOVERABLE errors are reported as a session error.
	 */
	private void makeFriendsRequest(AccessToken token) {
		GraphRequest friendsRequest = GraphRequest.newMyFriendsRequest(token,
				new GraphRequest.GraphJSONArrayCallback() {
					@Override
					public void onCompleted(JSONArray jsonArray, GraphResponse response) {

						FacebookRequestError error = response.getError();

						if (error != null) {
							if (isSessionInvalidError(response)) {
								Logger.d(TAG, "makeFriendsRequest(), the facebook accessToken was invalid: "
										+ response.getError());
								fbParseCallback.onSessionInvalidError();
							} else {
								Logger.d(TAG, "makeFriendsRequest(), some other error: " + response.getError());
								fbParseCallback.onFriendsRequestFailedGenericError();
							}
						} else if (jsonArray != null) {
							try {
								Logger.d(TAG, "makeFriendsRequest(), friends are found as json array: "
										+ jsonArray.toString(4));

								JSONObject jsonData = new JSONObject();
								jsonData.putOpt("data", jsonArray);
								fbParseCallback.onFriendsReqeustSucceed(jsonData);
								ParseAnalyticsWrapper.trackSignedInFriendsNumber(jsonArray.length());

								Logger.d(TAG, "makeFriendsRequest(), friends are found as just a json object: "
										+ jsonData.toString(4));

								Logger.d(TAG, "makeFriendsRequest(), friends who also authenticated this game, number = "
										+ jsonArray.length());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

		Bundle parameters = new Bundle();
		parameters.putString("fields", "name,first_name,last_name");
		friendsRequest.setParameters(parameters);
		friendsRequest.executeAsync();
	}

	/**
	 * Single-id form of fetchProfilePictureList().
	 */
	public void fetchProfilePicture(String fbId, int profilePictureWidth, int profilePictureHeight) {
		fetchProfilePictureList(Arrays.asList(fbId), profilePictureWidth, profilePictureHeight);
	}

	/**
	 * Downloads each id's picture one after another on a new background thread, then posts one
	 * success or failure callback per id to uiHandler so it runs on the handler's thread. A null
	 * or empty list only logs and starts no thread.
	 */
	public void fetchProfilePictureList(final List<String> fbIdList, final int profilePictureWidth,
			final int profilePictureHeight) {
		if (fbIdList == null || fbIdList.size() == 0) {
			Logger.e(TAG, "fetchProfilePictureList(), facebook id list cannot be empty.");
			return;
		}

		Thread t = new Thread() {
			@Override
			public void run() {
				for (final String fbId : fbIdList) {
					Bitmap pic = null;

					Logger.d(TAG, "Starting to fetch profile picture for: fbId = " + fbId);
					try {
						// The base URL comes from the facebook.graph.url system property when set.
						// With redirect=false the endpoint returns JSON holding the picture URL
						// instead of the image, so two requests are made per id. For example, id
						// 42 at 100x100 requests
						// <base>/42/picture?redirect=false&width=100&height=100.
						URL imageURL = new URL(System.getProperty(GRAPH_URL_PROPERTY, "https://graph.facebook.com") + "/" + fbId
								+ "/picture?redirect=false&width=" + profilePictureWidth + "&height="
								+ profilePictureHeight);
						InputStream imageURLInputStream = imageURL.openConnection().getInputStream();

						BufferedReader reader = new BufferedReader(new InputStreamReader(imageURLInputStream));

						String line;
						StringBuilder builder = new StringBuilder();
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
						reader.close();

						try {
							JSONObject obj = new JSONObject(builder.toString());

							// Expects {"data":{"url":...}}; any parse or download failure here is
							// caught and leaves pic null.
							JSONObject jsonObject = obj.getJSONObject("data");
							String imageURLString = jsonObject.getString("url");

							InputStream inputStream = new URL(imageURLString).openConnection().getInputStream();
							pic = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
						} catch (Exception e) {
							Logger.e(TAG, "fetchProfilePictureList() error: " + e.toString());
						}

					} catch (Exception e) {
						// Connection or read failures on the first request land here; pic stays
						// null, so the failure callback below still fires for this id.
						Logger.e(TAG, "fetchProfilePictureList() error 2: " + e.toString());
					}

					if (pic == null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								fbParseCallback.onFetchUserProfilePictureFailed(fbId);
							}
						});
					} else {
						// Copied into a final local so the Runnable can capture it.
						final Bitmap tmpBitmap = pic;

						Logger.d(TAG, "Fetched profile picture for: fbId = " + fbId);

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								fbParseCallback.onFetchUserProfilePictureSucceed(fbId, tmpBitmap);
							}
						});
					}
				}
			}
		};
		t.start();
	}

	public void inviteFriendsWithoutLogin() {

	}

	/**
	 * Opens the game request dialog limited to people who do not use the app yet; a null message
	 * or title falls back to the defaults. The outcome arrives through the callback registered in
	 * initAppRequests().
	 */
	public void inviteFriends(String msg, String title) {
		if (msg == null) {
			msg = DEFAULT_INVITE_FRIENDS_MSG;
		}

		if (title == null) {
			title = DEFAULT_INVITE_FRIENDS_TITLE;
		}

		GameRequestContent gr = new GameRequestContent.Builder().setFilters(GameRequestContent.Filters.APP_NON_USERS)
				.setMessage(msg).setTitle(title).build();

		appRequestDialog.show(gr);
	}

	/**
	 * Creates the dialog used for invites and gifts and routes its success, cancel and error
	 * outcomes to the matching IFBParseCallback methods. Outcomes only arrive when
	 * finishAuthentication() forwards the activity result to callbackManager.
	 */
	private void initAppRequests() {
		appRequestDialog = new GameRequestDialog(activity);

		appRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				// The request id is only logged and is not passed to the callback.
				String id = result.getRequestId();

				Log.e(TAG, "app requests, success, request id = " + id);

				fbParseCallback.onSendAppRequestSucceed();
			}

			@Override
			public void onCancel() {
				Log.e(TAG, "app requests, cancelled");

				fbParseCallback.onSendAppRequestCancelled();
			}

			@Override
			public void onError(FacebookException error) {
				Log.e(TAG, "app requests, error: " + error.getMessage());

				fbParseCallback.onSendAppRequestFailed();
			}
		});

	}

	/**
	 * Lets the player pick among friends who use the app and sends them LIFE_OBJECT_ID with the
	 * SEND action.
	 */
	public void sendGiftToFriends(String msg, String title) {
		if (msg == null) {
			msg = DEFAULT_SEND_GIFT_MSG;
		}

		if (title == null) {
			title = DEFAULT_SEND_GIFT_TITLE;
		}

		GameRequestContent gr = new GameRequestContent.Builder().setFilters(GameRequestContent.Filters.APP_USERS)
				.setActionType(GameRequestContent.ActionType.SEND).setObjectId(LIFE_OBJECT_ID).setMessage(msg)
				.setTitle(title).build();

		appRequestDialog.show(gr);
	}

	public void sendGiftToFriend(String facebookId, String msg, String title) {
		sendGiftsToFriends(new String[] { facebookId }, msg, title);
	}

	/**
	 * Addresses a SEND request for LIFE_OBJECT_ID to the given ids without a friend picker; a null
	 * or empty array only logs.
	 */
	public void sendGiftsToFriends(String[] facebookIds, String msg, String title) {
		if ((facebookIds == null) || (facebookIds.length == 0)) {
			Logger.e(TAG, "sendGiftsToFriends(), Facebook ids can not be empty.");
			return;
		}

		if (msg == null) {
			msg = DEFAULT_SEND_GIFT_MSG;
		}

		if (title == null) {
			title = DEFAULT_SEND_GIFT_TITLE;
		}

		// Joins the ids with commas and no trailing separator: {"111","222"} becomes "111,222",
		// and a single id stays as it is.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < facebookIds.length; i++) {
			builder.append(facebookIds[i]);

			if (i != (facebookIds.length - 1)) {
				builder.append(",");
			}
		}

		GameRequestContent gr = new GameRequestContent.Builder().setTo(builder.toString())
				.setActionType(GameRequestContent.ActionType.SEND).setObjectId(LIFE_OBJECT_ID).setMessage(msg)
				.setTitle(title).build();

		appRequestDialog.show(gr);
	}

	/**
	 * Single-recipient form of askFriendsForGift().
	 */
	public void askFriendForGift(String facebookId, String msg, String title) {
		askFriendsForGift(new String[] { facebookId }, msg, title);
	}

	/**
	 * Works like sendGiftsToFriends() but uses the ASKFOR action and the ask-for-gift default
	 * texts.
	 */
	public void askFriendsForGift(String[] facebookIds, String msg, String title) {
		if ((facebookIds == null) || (facebookIds.length == 0)) {
			Logger.e(TAG, "askFriendsForHelp(),Facebook ids can not be empty.");
			return;
		}

		if (msg == null) {
			msg = DEFAULT_ASK_FOR_GIFT_MSG;
		}

		if (title == null) {
			title = DEFAULT_ASK_FOR_GIFT_TITLE;
		}

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < facebookIds.length; i++) {
			builder.append(facebookIds[i]);

			if (i != (facebookIds.length - 1)) {
				builder.append(",");
			}
		}

		GameRequestContent gr = new GameRequestContent.Builder().setTo(builder.toString())
				.setActionType(GameRequestContent.ActionType.ASKFOR).setObjectId(LIFE_OBJECT_ID).setMessage(msg)
				.setTitle(title).build();

		appRequestDialog.show(gr);
	}

	/**
	 * Reads the player's pending app requests with the listed fields and passes the whole response
	 * object, including its data list, to the callback. Logs and returns when not logged in; a
	 * LOGIN_RECOVERABLE error is reported as a session error.
	 */
	public void readAllAppRequests() {
		if (!isLoggedIn()) {
			Logger.e(TAG, "readAllRequests(), error: user not logged in.");
			return;
		}

		AccessToken at = AccessToken.getCurrentAccessToken();

		final String myAppRequests = "me/apprequests";

		GraphRequest request = GraphRequest.newGraphPathRequest(at, myAppRequests, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					if (isSessionInvalidError(response)) {
						Logger.d(TAG, "readAllGiftingRequests(), the facebook accessToken was invalid: "
								+ response.getError());
						fbParseCallback.onSessionInvalidError();
					} else {
						Logger.d(TAG, "readAllGiftingRequests(), some other error: " + response.getError());
						fbParseCallback.onReadAllAppRequestsFailed();
					}
				} else {
					Logger.d(TAG, "readAllGiftingRequests() response: " + response);

					JSONObject obj = response.getJSONObject();

					// The callback runs before the pretty-print below, so a logging failure cannot
					// stop it.
					fbParseCallback.onReadAllAppRequestsSucceed(obj);

					try {
						Logger.d(TAG, "readAllGiftingRequests() response: " + obj.toString(4));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,application,to,from,data,message,action_type,object,created_time");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Sends one delete per request id in a single Graph batch. Each id gets its own success or
	 * failure callback, so three ids fire the callback three times. Errors here are not split into
	 * session and generic cases.
	 */
	public void deleteAllAppRequests(String[] requestIdsToDelete) {
		if (!isLoggedIn()) {
			Logger.e(TAG, "readAllRequests(), error: user not logged in.");
			return;
		}

		if (requestIdsToDelete == null || requestIdsToDelete.length == 0) {
			Logger.e(TAG, "Error: request ids to delete is empty.");
			return;
		}

		GraphRequestBatch batch = new GraphRequestBatch();

		AccessToken at = AccessToken.getCurrentAccessToken();

		for (final String requestId : requestIdsToDelete) {
			GraphRequest deleteRequest = GraphRequest.newDeleteObjectRequest(at, requestId,
					new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							if (response.getError() != null) {
								Logger.d(TAG,
										"deleteAllAppRequests(), some other error: " + response.getError());
								fbParseCallback.onDeleteAppRequestFailed(requestId);
							} else {
								Logger.d(TAG, "deleteAllAppRequests(), app request deleted, request id = "
										+ requestId);
								fbParseCallback.onDeleteAppRequestSucceed(requestId);
							}
						}
					});

			batch.add(deleteRequest);
		}

		batch.executeAsync();
	}

	/**
	 * Asks Facebook for user_friends again. The callback is registered on the LoginManager
	 * singleton through callbackManager, so its result only arrives once finishAuthentication()
	 * passes on the activity result.
	 */
	public void requestNewReadPermissions() {
		if (!isLoggedIn()) {
			Logger.e(TAG, "requestNewReadPermissions(), error: user not logged in.");
			return;
		}

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				Logger.d(TAG, "requestNewReadPermissions(), succeed.");

				// Reset the cached permissions so they are fetched again.
				permissions = null;

				// The callback is told of success before the relink below finishes; a relink
				// failure is only logged.
				fbParseCallback.onReRequestFriendsPermissionSucceed();

				// Link the Parse user again with the new access token.
				ParseFacebookUtils.linkInBackground(ParseUser.getCurrentUser(), AccessToken.getCurrentAccessToken(),
						new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e == null) {
									Logger.d(TAG,
											"Linked parse user with new access token, with new permissions");
								} else {
									Logger.e(
											TAG,
											"Error, failed to link parse user with new access token, with new permissions. e = "
													+ e);
								}
							}
						});
			}

			@Override
			public void onCancel() {
				Logger.e(TAG, "requestNewReadPermissions(), onCancel() ");
				fbParseCallback.onReRequestFriendsPermissionCancelled();
			}

			@Override
			public void onError(FacebookException error) {
				Logger.e(TAG, "requestNewReadPermissions(), error = " + error);
				fbParseCallback.onReRequestFriendsPermissionFailed();
			}
		});

		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("user_friends"));
	}
	
	/**
	 * Looks up Parse users whose fbId is in the given list, highest estimatedSolvedLevels first
	 * and at most 100, fetching only the id, the name and grade_1 to grade_6. The callback gets
	 * {"data":[...]} with one object per user, or an empty object when no user matches.
	 */
	public void getFriendsGameProgressData(String[] facebookFriendIds) {
		if (!isLoggedIn()) {
			Logger.e(TAG, "getFriendsGameProgressData(), error: user not logged in.");
			return;
		}
		
		if (facebookFriendIds == null || facebookFriendIds.length == 0) {
			Logger.e(TAG, "Error: friends facebook ids is empty.");
			return;
		}
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
		query.whereContainedIn("fbId", Arrays.asList(facebookFriendIds));
		query.orderByDescending("estimatedSolvedLevels");
		query.setLimit(100);
		// Only grade_1 to grade_6 are selected, which covers levels 1 to 300 at 50 levels per
		// column.
		query.selectKeys(Arrays.asList("fbId", "fbUserName", "grade_1", "grade_2", "grade_3", "grade_4", "grade_5", "grade_6"));
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> dataList, ParseException e) {
				if (e == null) {
					JSONObject obj = new JSONObject();
					
					if ((dataList != null) && (dataList.size() != 0)) {
						JSONArray array = new JSONArray();
						
						for (ParseObject data : dataList) {
							// putOpt skips null values, so a column that a friend lacks is left
							// out of that friend's object rather than appearing as null.
							JSONObject o = new JSONObject();													
							try {
								o.putOpt("fbId", data.has("fbId") ? data.getString("fbId") : null);
								o.putOpt("fbUserName", data.has("fbUserName") ? data.getString("fbUserName") : null);
								o.putOpt("grade_1", data.has("grade_1") ? data.getJSONObject("grade_1") : null);
								o.putOpt("grade_2", data.has("grade_2") ? data.getJSONObject("grade_2") : null);
								o.putOpt("grade_3", data.has("grade_3") ? data.getJSONObject("grade_3") : null);
								o.putOpt("grade_4", data.has("grade_4") ? data.getJSONObject("grade_4") : null);
								o.putOpt("grade_5", data.has("grade_5") ? data.getJSONObject("grade_5") : null);
								o.putOpt("grade_6", data.has("grade_6") ? data.getJSONObject("grade_6") : null);
								
								array.put(o);
							} catch (JSONException jsonError) {
								// A friend whose object fails to build is skipped; the rest are
								// still added.
								jsonError.printStackTrace();
								Logger.e(TAG, "getFriendsGameProgressData(), error when generating json object for friends' game data.");
							}
						}
						
						try {
							obj.putOpt("data", array);
						} catch (JSONException jsonError) {
							jsonError.printStackTrace();
							Logger.e(TAG, "getFriendsGameProgressData(), error when generating json object, adding json array");
						}
						finally {
							// Runs even if adding the array failed, in which case the callback
							// gets the empty object.
							fbParseCallback.onQueryFriendsGameProgressDataSucceed(obj);
						}
					} else {
						fbParseCallback.onQueryFriendsGameProgressDataSucceed(obj);
					}
					
				} else {
					Logger.e(TAG, "getFriendsGameProgressData(), error: " + e.getMessage());
					fbParseCallback.onQueryFriendsGameProgressDataFailed();
				}				
			}
		});
	}

	/**
	 * Must be called from the activity's onActivityResult, so that both the Parse login and the
	 * callbacks registered on callbackManager (request dialog, permission re-request) receive
	 * their results.
	 */
	public void finishAuthentication(int requestCode, int resultCode, Intent data) {
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only LOGIN_RECOVERABLE errors count as an invalid session; every other category goes to the
	 * generic failure callbacks.
	 */
	private boolean isSessionInvalidError(GraphResponse response) {
		return ((response != null) && (response.getError() != null) && (response.getError().getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE));
	}

	/**
	 * Refetches the current Parse user from the server and returns its game data through
	 * parseUserGameData(). When the player is not logged in, failure is reported right away.
	 */
	public void getGameDataFromServer() {
		if (!isLoggedIn()) {
			fbParseCallback.onGetGameDataFromServerFailed();
			return;
		}

		ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser user, ParseException e) {
				if (e != null) {
					fbParseCallback.onGetGameDataFromServerFailed();
				} else {
					fbParseCallback.onGetGameDataFromServerSucceed(parseUserGameData(user));
				}
			}
		});
	}

	/**
	 * Builds the game-data JSON from a Parse user: the four Facebook name fields, the item
	 * counters present on the user, and the grade_1 to grade_6 score objects. Returns an empty
	 * object for a null user.
	 */
	private JSONObject parseUserGameData(ParseUser user) {
		JSONObject userGameData = new JSONObject();

		if (user != null) {
			try {
				// putOpt drops null values, so a missing name field leaves its key out.
				userGameData.putOpt(FACEBOOK_ID, user.getString(FACEBOOK_ID));
				userGameData.putOpt(FACEBOOK_USER_NAME, user.getString(FACEBOOK_USER_NAME));
				userGameData.putOpt(FACEBOOK_FIRST_NAME, user.getString(FACEBOOK_FIRST_NAME));
				userGameData.putOpt(FACEBOOK_LAST_NAME, user.getString(FACEBOOK_LAST_NAME));

				if (user.has(COINS)) {
					userGameData.putOpt(COINS, user.getInt(COINS));
				}

				if (user.has(EXTRA_LIVES)) {
					userGameData.putOpt(EXTRA_LIVES, user.getInt(EXTRA_LIVES));
				}

				if (user.has(HORIZONTAL_POWER_UP)) {
					userGameData.putOpt(HORIZONTAL_POWER_UP, user.getInt(HORIZONTAL_POWER_UP));
				}

				if (user.has(VERTICAL_POWER_UP)) {
					userGameData.putOpt(VERTICAL_POWER_UP, user.getInt(VERTICAL_POWER_UP));
				}

				if (user.has(WRAPPED_POWER_UP)) {
					userGameData.putOpt(WRAPPED_POWER_UP, user.getInt(WRAPPED_POWER_UP));
				}

				if (user.has(DONUT)) {
					userGameData.putOpt(DONUT, user.getInt(DONUT));
				}

				if (user.has(PLUS_5_STEPS)) {
					userGameData.putOpt(PLUS_5_STEPS, user.getInt(PLUS_5_STEPS));
				}

				if (user.has(MAGIC_WAND)) {
					userGameData.putOpt(MAGIC_WAND, user.getInt(MAGIC_WAND));
				}

				if (user.has(HAMMER)) {
					userGameData.putOpt(HAMMER, user.getInt(HAMMER));
				}

				if (user.has(FREE_SWITCH)) {
					userGameData.putOpt(FREE_SWITCH, user.getInt(FREE_SWITCH));
				}

				if (user.has(SHUFFLER)) {
					userGameData.putOpt(SHUFFLER, user.getInt(SHUFFLER));
				}

				if (user.has(GRADE_PREFIX + "1")) {
					userGameData.putOpt(GRADE_PREFIX + "1", user.getJSONObject(GRADE_PREFIX + "1"));
				}

				if (user.has(GRADE_PREFIX + "2")) {
					userGameData.putOpt(GRADE_PREFIX + "2", user.getJSONObject(GRADE_PREFIX + "2"));
				}

				if (user.has(GRADE_PREFIX + "3")) {
					userGameData.putOpt(GRADE_PREFIX + "3", user.getJSONObject(GRADE_PREFIX + "3"));
				}

				if (user.has(GRADE_PREFIX + "4")) {
					userGameData.putOpt(GRADE_PREFIX + "4", user.getJSONObject(GRADE_PREFIX + "4"));
				}

				if (user.has(GRADE_PREFIX + "5")) {
					userGameData.putOpt(GRADE_PREFIX + "5", user.getJSONObject(GRADE_PREFIX + "5"));
				}

				if (user.has(GRADE_PREFIX + "6")) {
					userGameData.putOpt(GRADE_PREFIX + "6", user.getJSONObject(GRADE_PREFIX + "6"));
				}
			} catch (JSONException jsonError) {
				// On a JSONException the fields added so far are kept and the partial object is
				// returned.
				Logger.d(TAG, "Parsing user game data error.");
				jsonError.printStackTrace();
			}
		}

		return userGameData;
	}

	/**
	 * Pairs levels and scores by index; a null, empty or mismatched pair of arrays changes
	 * nothing. For example, levels {3, 51} with scores {900, 1200} record l_3 in grade_1 and l_51
	 * in grade_2.
	 */
	public void appendLevelScoreListToUpdate(int[] levelListToAppend, int[] scoreListToAppend) {
		if ((levelListToAppend == null) || (scoreListToAppend == null)) {
			return;
		}

		if ((levelListToAppend.length == 0) || (scoreListToAppend.length == 0)) {
			return;
		}

		if (levelListToAppend.length != scoreListToAppend.length) {
			return;
		}

		for (int i = 0; i < levelListToAppend.length; i++) {
			appendLevelScoreToUpdate(levelListToAppend[i], scoreListToAppend[i]);
		}
	}

	/**
	 * Stages a level's best score on the local user; saveChanges() sends it. A score lower than or
	 * equal to the stored one is ignored: with 800 stored, a new 700 keeps 800. Does nothing when
	 * logged out, and a level of 0 or below throws from getGradeFieldNumber(), which the
	 * JSONException catch does not handle.
	 */
	public void appendLevelScoreToUpdate(int levelToAppend, int scoreToAppend) {
		if (isLoggedIn()) {
			int columnPostfix = getGradeFieldNumber(levelToAppend);
			String gradeField = GRADE_PREFIX + columnPostfix;
			String levelKey = LEVEL_KEY_PREFIX + levelToAppend;
			
			ParseUser user = ParseUser.getCurrentUser();

			try {
				JSONObject obj;
				if (user.has(gradeField)) {
					obj = user.getJSONObject(gradeField);
					
					if (obj.has(levelKey)) {
						int oldScore = obj.getInt(levelKey);
						
						if (oldScore < scoreToAppend) {
							obj.put(levelKey, scoreToAppend);
						}
					}
					else {
						obj.put(levelKey, scoreToAppend);
					}
					// Putting the object back records the change on the user so the next save
					// includes this column.
					user.put(gradeField, obj);
				} else {
					obj = new JSONObject();
					obj.put(levelKey, scoreToAppend);
					
					user.put(gradeField, obj);
				}	
			} catch (JSONException e) {
				Log.e(TAG, "Error, when add score to levelKey: level = " + levelToAppend + ", score = " + scoreToAppend);
				e.printStackTrace();
			}

		}
	}

	/**
	 * Stages the solved-level estimate that getFriendsGameProgressData() sorts by; it is sent on
	 * the next saveChanges().
	 */
	public void appendEstimatedSolvedLevelsToUpdate(int estimatedSolvedLevels) {
		if (!isLoggedIn()) {
			return;
		}

		ParseUser.getCurrentUser().put(ESTIMATED_SOLVED_LEVELS, estimatedSolvedLevels);
	}

	/**
	 * Each increment method stages a change of one counter by deltaChange, where a negative value
	 * lowers it, through changeGameItemValue(). Nothing is sent until saveChanges().
	 */
	public void incrementCoins(int deltaChange) {
		changeGameItemValue(COINS, deltaChange);
	}

	public void incrementExtraLives(int deltaChange) {
		changeGameItemValue(EXTRA_LIVES, deltaChange);
	}

	public void incrementHorizontalPowerUp(int deltaChange) {
		changeGameItemValue(HORIZONTAL_POWER_UP, deltaChange);
	}

	public void incrementVerticalPowerUp(int deltaChange) {
		changeGameItemValue(VERTICAL_POWER_UP, deltaChange);
	}

	public void incrementWrappedPowerUp(int deltaChange) {
		changeGameItemValue(WRAPPED_POWER_UP, deltaChange);
	}

	public void incrementDonut(int deltaChange) {
		changeGameItemValue(DONUT, deltaChange);
	}

	public void incrementPlus5Steps(int deltaChange) {
		changeGameItemValue(PLUS_5_STEPS, deltaChange);
	}

	public void incrementMagicWand(int deltaChange) {
		changeGameItemValue(MAGIC_WAND, deltaChange);
	}

	public void incrementHammer(int deltaChange) {
		changeGameItemValue(HAMMER, deltaChange);
	}

	public void incrementFreeSwitch(int deltaChange) {
		changeGameItemValue(FREE_SWITCH, deltaChange);
	}

	public void incrementShuffler(int deltaChange) {
		changeGameItemValue(SHUFFLER, deltaChange);
	}

	/**
	 * Appends two entries to the iap array column: the level as l_<level>, then the product number
	 * as text. topLevel 12 with product 3 appends "l_12" then "3". A negative level or a
	 * logged-out player changes nothing.
	 */
	public void addIAPInfo(int topLevel, int purchasedProduct) {
		if (!isLoggedIn()) {
			return;
		}

		if (topLevel < 0) {
			return;
		}

		String levelInfo = LEVEL_KEY_PREFIX + topLevel;
		String productInfo = String.valueOf(purchasedProduct);

		ParseUser.getCurrentUser().add(IN_APP_PURCHASE, levelInfo);
		ParseUser.getCurrentUser().add(IN_APP_PURCHASE, productInfo);
	}

	/**
	 * Sends every staged change on the current user (counters, scores, estimate, purchase entries)
	 * in one background save and reports the outcome. When logged out it neither saves nor
	 * reports.
	 */
	public void saveChanges() {
		if (!isLoggedIn())
			return;

		ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					fbParseCallback.onSaveGameDataSucceed();
				} else {
					fbParseCallback.onSaveGameDataFailed();
				}
			}
		});
	}

	/**
	 * Returns the ceiling of level / 50: level 50 gives 1, level 51 gives 2 and level 100 gives 2,
	 * so each grade column holds 50 consecutive levels.
	 */
	private int getGradeFieldNumber(int level) {
		if (level <= 0) {
			throw new RuntimeException("Error: levelNumber can not be <= 0");
		}

		int num = level / LEVEL_SCORE_ARRAY_LENGTH;
		int remaining = level % LEVEL_SCORE_ARRAY_LENGTH;

		if (remaining != 0) {
			num += 1;
		}

		return num;
	}

	/**
	 * Uses Parse increment, so on save the delta is added to the server's value rather than
	 * overwriting it with a local total.
	 */
	private void changeGameItemValue(String itemName, int deltaChange) {
		if (isLoggedIn()) {
			ParseUser.getCurrentUser().increment(itemName, deltaChange);
		}
	}
}
