package com.obritia.game.chocolate;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * Results of Facebook and Parse requests. Each request reports through its own succeed/failed
 * pair, and some also through a cancelled call.
 */
public interface IFBParseCallback {
	// Login
	// errorCode: 1. User cancel this request 2. Other generic error
	int LOGIN_ERROR_CODE_USER_CANCEL = 1;
	int LOGIN_ERROR_CODE_OTHER_GENERIC_ERROR = 2;

	void onLoginSucceed(boolean isNewUser, JSONObject profile);

	/**
	 * errorCode is one of the LOGIN_ERROR_CODE_ constants above.
	 */
	void onLoginFailed(int errorCode);

	void onSessionInvalidError();

	// Me request
	void onMeRequestSucceed(JSONObject user);

	void onMeRequestFailed();


	// Friends request
	void onFriendsRequestFailedForPermissionNotGranted();

	void onFriendsRequestFailedGenericError();

	void onFriendsReqeustSucceed(JSONObject result);
	
	// Save Facebook profile
	void onSaveFacebookProfileSucceed();

	void onSaveFacebookProfileFailed();
	
	// Send AppRequest
	void onSendAppRequestSucceed();

	void onSendAppRequestCancelled();

	void onSendAppRequestFailed();
	
	// Read All AppRequest
	void onReadAllAppRequestsSucceed(JSONObject result);
	
	void onReadAllAppRequestsFailed();
	
	// Delete App Request
	void onDeleteAppRequestSucceed(String requestId);
	
	void onDeleteAppRequestFailed(String requestId);
	
	// Query Facebook friends' game process data
	void onQueryFriendsGameProgressDataSucceed(JSONObject result);
	
	void onQueryFriendsGameProgressDataFailed();
	
	// Fetch user profile picture
	void onFetchUserProfilePictureSucceed(String userId, Bitmap userProfileBMP);
	
	void onFetchUserProfilePictureFailed(String userId);
	
	// Request New Permission
	void onReRequestFriendsPermissionSucceed();
	
	void onReRequestFriendsPermissionFailed();
	
	void onReRequestFriendsPermissionCancelled();
	
	// Get GameData from Server
	void onGetGameDataFromServerSucceed(JSONObject result);
	
	void onGetGameDataFromServerFailed();
	
	// Save GameData to Server
	void onSaveGameDataSucceed();
	
	void onSaveGameDataFailed();
}
