/*
 * Callbacks that ProxyBridge's handler calls on its own thread, one method for each message ID it
 * dispatches. Methods with a JSONObject parameter receive the payload posted with that message;
 * the others receive none.
 */
package com.game.proxy;

import org.json.JSONObject;

public interface ProxyListener {

	void onAcquireWakeLock();

	void onReleaseWakeLock();

	void onLogin();

	void onLogout();

	void isLogin();

	void inviteFriends();

	void sendGiftsToFriends(JSONObject jsonParam);

	void askFriendsForGift(JSONObject jsonParam);

	void readAllAppRequests();

	void deleteAllAppRequests(JSONObject jsonParam);

	void getFriendsGameProgressData(JSONObject jsonParam);

	void fetchUserProfilePicture(JSONObject jsonParam);

	void requestNewReadPermissions();
	
	void getGameDataFromServer();

	void appendLevelScoreListToUpdate(JSONObject jsonParam);
	
	void appendEstimatedSolvedLevelsToUpdate(JSONObject jsonParam);

	void incrementGoods(JSONObject jsonParam);
	
	void saveChanges();
	
	void showReviewDialog();
	
	void updateGame();
	
	void addIAPInfo(JSONObject jsonParam);
	
	void startBuyProductWithID(JSONObject jsonParam);
	
	void TrackTriedTimesForLevel(JSONObject jsonParam);
	
	void endGame();

	void loadAllEmail();

	void C2JQueryInventoryAndProdcutsDetails();
}
