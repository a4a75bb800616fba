/*
 * Drives the Facebook sign-in, permission, request-dialog and profile-picture flows through the
 * native message channel and checks the replies the game would receive, in order. Each test starts
 * a new app. logIn answers the login screen with profile extras. send, answer and fail then play
 * the game's calls and the screens' results. Replies are "<what> <type> [json]" strings read from
 * game.out(), which empties its queue, so each assertOut covers only what happened since the
 * previous read. ParseUser and AccessToken state is checked directly to show what a flow stored.
 */
package com.obritia.game.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.AccessToken;
import com.parse.ParseAnalytics;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends AppTestBase {
	/**
	 * Profile extras as key, value pairs for the login screen's answer; friends names ids 200 and
	 * 300, which the request and friends tests address.
	 */
	private static final String[] ANN = { "id", "100", "name", "Ann_Lee", "first_name", "Ann", "last_name", "Lee",
			"gender", "female", "locale", "en_US", "friends", "200,300" };

	@Test
	public void loginOfANewUser() throws Exception {
		// Bob (200) signs in and out first so that he exists as a user; the second login then
		// shows only 1 9 until its screen is answered, and that screen asks for both read
		// permissions.
		logIn("id", "200", "name", "Bob");
		game.send(2, 0);
		game.send(1, 0);
		assertOut("2 10", "1 9");
		assertEquals("public_profile,user_friends", game.screen().getStringExtra("permissions"));

		// Ann's first login gives 1 10 and then the profile reply at index 3, whose fbMe and fbNew
		// fields carry their own names as values. Of Ann's friends 200 and 300, only Bob is a
		// known user, so the 104 reply lists just him.
		game.answer(Activity.RESULT_OK, ANN);
		List<String> out = game.out();
		assertEquals(list("1 10", "103 9", "115 10"), out.subList(0, 3));
		JSONObject me = data(out.get(3));
		assertEquals("Ann_Lee", me.getString("name"));
		assertEquals("fbMe", me.getString("fbMe"));
		assertEquals("fbNew", me.getString("fbNew"));
		assertEquals(list("116 10", "126 10", "112 9", "104 10 {\"data\":[{\"id\":\"200\",\"name\":\"Bob\"}]}"),
				out.subList(4, 8));
		// On a first login the Facebook profile is copied into the Parse user's fields.
		ParseUser user = ParseUser.getCurrentUser();
		assertEquals(list("100", "Ann_Lee", "Ann", "Lee", "female", "en_US"), list(user.getString("fbId"),
				user.getString("fbUserName"), user.getString("fbFirstName"), user.getString("fbLastName"),
				user.getString("gender"), user.getString("locale")));
	}

	@Test
	public void loginOfAReturningUserKeepsTheSavedProfile() throws Exception {
		logIn(ANN);
		game.send(2, 0);
		game.send(1, 0);
		// Ann signs in again with a new name, but the profile reply at index 7 and the Parse user
		// still hold Ann_Lee, so a returning user's saved profile is not overwritten.
		game.answer(Activity.RESULT_OK, "id", "100", "name", "Ann_Renamed");
		List<String> out = game.out();
		assertEquals(list("2 10", "1 9", "1 10", "103 9", "115 10", "103 10", "116 9"), out.subList(0, 7));
		assertEquals("Ann_Lee", data(out.get(7)).getString("fbUserName"));
		assertEquals(list("126 10", "110 9", "112 9", "110 10 {\"data\":[]}", "104 10 {\"data\":[]}"), out.subList(8, 13));
		// Exactly 13 replies, so nothing follows the two empty lists.
		assertEquals(13, out.size());
		assertEquals("Ann_Lee", ParseUser.getCurrentUser().getString("fbUserName"));
	}

	@Test
	public void loginCancelledFailedOrWithoutNetwork() {
		// A cancelled and a failed login screen both end in 1 11 and leave no Parse user.
		game.send(1, 0);
		game.answer(Activity.RESULT_CANCELED);
		game.send(1, 0);
		game.fail();
		assertOut("1 9", "1 11", "1 9", "1 11");
		assertNull(ParseUser.getCurrentUser());

		ConnectivityManager connectivity = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the login still opens its screen, then 103, 115, 116 and 112
		// each reply type 10 with no type 9 before them, and no 1 10 appears.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		game.send(1, 0);
		game.answer(Activity.RESULT_OK, ANN);
		assertOut("1 9", "103 10", "115 10", "116 10", "112 10");
	}

	@Test
	public void logoutDropsTheFacebookTokenToo() {
		logIn(ANN);
		// Logout clears the Facebook access token, after which message 101 gets 101 11.
		game.send(2, 0);
		assertNull(AccessToken.getCurrentAccessToken());
		game.send(101, 0);
		assertOut("2 10", "101 11");
	}

	@Test
	public void alreadyLoggedIn() {
		logIn(ANN);
		// Message 101 for a signed-in user replays the lookups a login makes: the profile reply at
		// index 6 starts with fbId 100, and the requests and friends lists come back empty.
		game.send(101, 0);
		List<String> out = game.out();
		assertEquals(list("103 9", "116 9", "110 9", "112 9", "115 10", "126 10"), out.subList(0, 6));
		assertTrue(out.get(6).startsWith("116 10 {\"fbId\":\"100\""));
		assertEquals(list("110 10 {\"data\":[]}", "104 10 {\"data\":[]}"), out.subList(7, 9));
	}

	@Test
	public void declinedFriendsPermissionAsksOnlyOnce() {
		game.send(1, 0);
		// A login answer that declines user_friends ends with 125 0 and type 11 on 115 and 112. A
		// later 101 repeats the two 11 replies but not 125, so that prompt is sent once.
		game.answer(Activity.RESULT_OK, "id", "100", "declined", "user_friends");
		List<String> out = game.out();
		assertEquals(list("125 0 {}", "115 11 {}", "112 11 {}"), out.subList(out.size() - 3, out.size()));
		game.send(101, 0);
		out = game.out();
		assertFalse(out.contains("125 0 {}"));
		assertTrue(out.containsAll(list("115 11 {}", "112 11 {}")));
	}

	@Test
	public void askingAgainForFriendsPermission() {
		// Bob (200) is made a user first so that the friends reply after the grant can name him.
		logIn("id", "200");
		game.send(2, 0);
		game.send(1, 0);
		game.answer(Activity.RESULT_OK, "id", "100", "friends", "200", "declined", "user_friends");
		game.out();

		// Message 115 reopens the permission screen asking for user_friends alone. Granting it
		// sends 122 10 and a new friends lookup that finds Bob; the token then carries the
		// permission and the Parse user stays linked.
		game.send(115, 0);
		assertOut("115 9");
		assertEquals("user_friends", game.screen().getStringExtra("permissions"));
		game.answer(Activity.RESULT_OK);
		assertOut("122 10", "112 9", "104 10 {\"data\":[{\"id\":\"200\"}]}");
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends"));
		assertTrue(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
	}

	@Test
	public void aFailedPermissionsLookupIsMadeAgain() {
		game.send(1, 0);
		game.answer(Activity.RESULT_OK, "id", "100", "declined", "user_friends");
		game.send(115, 0);
		game.out();
		ConnectivityManager connectivity = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The network is dropped only after the permission screen opened, so the grant still
		// succeeds with 122 10 while the friends lookup fails with 112 11.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		game.answer(Activity.RESULT_OK);
		assertOut("122 10", "112 9", "112 11");

		// With the saved network restored, 101 makes the lookup again and the friends reply
		// arrives.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		game.send(101, 0);
		assertTrue(game.out().contains("104 10 {\"data\":[]}"));
	}

	@Test
	public void permissionScreenCancelledOrFailed() {
		logIn(ANN);
		// Cancelled and failed permission screens both give 122 11 after 115 9.
		game.send(115, 0);
		game.answer(Activity.RESULT_CANCELED);
		game.send(115, 0);
		game.fail();
		assertOut("115 9", "122 11", "115 9", "122 11");
	}

	@Test
	public void inviteFriends() {
		logIn(ANN);
		// The invite is tracked as an analytics event and opens a dialog filtered to non-users,
		// with the string resources as message and title; an answer naming a recipient gives 108
		// 10.
		game.send(106, 0);
		assertTrue(ParseAnalytics.trackedEvents().contains("InviteFriends"));
		Intent dialog = game.screen();
		assertEquals("APP_NON_USERS", dialog.getStringExtra("filters"));
		assertEquals(game.activity.getString(R.string.invite_friends_msg), dialog.getStringExtra("message"));
		assertEquals(game.activity.getString(R.string.invite_friends_title), dialog.getStringExtra("title"));
		game.answer(Activity.RESULT_OK, "to", "300");
		assertOut("108 10");
	}

	@Test
	public void requestDialogCancelledOrFailed() {
		logIn(ANN);
		// A cancelled invite and a failed gift dialog both reply 108 11.
		game.send(106, 0);
		game.answer(Activity.RESULT_CANCELED);
		game.send(108, 0, "fbId", "200");
		game.fail();
		assertOut("108 11", "108 11");
	}

	@Test
	public void sendGiftsThenReadAndDeleteThemAsTheRecipient() throws Exception {
		// Bob signs in and out so that he exists as a recipient before Ann sends to 200 and 300.
		logIn("id", "200", "name", "Bob");
		game.send(2, 0);
		logIn(ANN);
		game.send(108, 0, "fbId", "200,300");
		Intent dialog = game.screen();
		assertEquals("200,300", dialog.getStringExtra("to"));
		assertEquals("SEND", dialog.getStringExtra("action_type"));
		assertEquals("FACEBOOK_LIFE_OBJECT_ID", dialog.getStringExtra("object_id"));
		assertEquals(game.activity.getString(R.string.send_gift_msg), dialog.getStringExtra("message"));
		assertEquals(game.activity.getString(R.string.send_gift_title), dialog.getStringExtra("title"));
		game.answer(Activity.RESULT_OK);
		// Bob signs back in to read what Ann sent.
		game.send(2, 0);
		logIn("id", "200");

		// Message 110 lists the one pending request, from Ann (100), with action type send.
		game.send(110, 0);
		List<String> out = game.out();
		assertEquals("110 9", out.get(0));
		JSONObject request = data(out.get(1)).getJSONArray("data").getJSONObject(0);
		assertEquals("100", request.getJSONObject("from").getString("id"));
		assertEquals("send", request.getString("action_type"));
		assertEquals(1, data(out.get(1)).getJSONArray("data").length());

		String id = request.getString("id");
		// Message 111 deletes each comma-separated id: the real id succeeds and unknown fails, and
		// each reply names its reqId.
		game.send(111, 0, "fbId", id + ",unknown");
		assertOut("111 9", "111 10 {\"reqId\":\"" + id + "\"}", "111 11 {\"reqId\":\"unknown\"}");
		// Message 3000 reads the requests again, and they are now empty after the delete.
		game.send(3000, 0);
		assertOut("110 9", "110 10 {\"data\":[]}");
	}

	@Test
	public void askForGifts() {
		logIn(ANN);
		// Asking differs from sending by action_type ASKFOR and its own strings, and it still ends
		// in 108 10.
		game.send(109, 0, "fbId", "200,300");
		Intent dialog = game.screen();
		assertEquals("200,300", dialog.getStringExtra("to"));
		assertEquals("ASKFOR", dialog.getStringExtra("action_type"));
		assertEquals(game.activity.getString(R.string.ask_gift_msg), dialog.getStringExtra("message"));
		assertEquals(game.activity.getString(R.string.ask_gift_title), dialog.getStringExtra("title"));
		game.answer(Activity.RESULT_OK);
		assertOut("108 10");
	}

	@Test
	public void giftMessagesWithoutFbIdDoNothing() {
		logIn(ANN);
		// Messages 108 and 109 without an fbId key give no reply and open no screen; the to key of
		// 109 is not read as recipients.
		game.send(108, 0);
		game.send(109, 0, "to", "200");
		assertOut();
		assertNull(game.screen());
	}

	@Test
	public void readingRequestsWhileLoggedOutStopsAfterStart() {
		// While logged out, 110 stops after its type 9 reply.
		game.send(110, 0);
		assertOut("110 9");
	}

	@Test
	public void profilePicture() {
		logIn(ANN);
		// A known id gets its picture stored as pic_<id>.jpg in the cache dir, while id 999, which
		// never signed in, ends in 113 11.
		game.send(113, 0, "fbId", "100");
		assertOut("113 9 {\"fbId\":\"100\"}", "113 10 {\"fbId\":\"100\"}");
		assertTrue(new File(game.activity.getCacheDir(), "pic_100.jpg").length() > 0);

		game.send(113, 0, "fbId", "999");
		assertOut("113 9 {\"fbId\":\"999\"}", "113 11 {\"fbId\":\"999\"}");
	}
}
