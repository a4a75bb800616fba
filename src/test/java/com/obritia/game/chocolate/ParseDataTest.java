/*
 * Checks what the game's save messages write to the current Parse user, and what the
 * friends-progress and analytics calls give back, driving them through the native message channel.
 * Message 119, for one, changes only the local user until 120 saves it. fromServer fetches the
 * user again so that assertions see the server copy. playAs builds other players' saved progress
 * for the friends test by signing in, saving and signing out.
 */
package com.obritia.game.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.game.proxy.ProxyBridge;
import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ParseDataTest extends AppTestBase {

	/** The current user as the server holds it. */
	private ParseUser fromServer() {
		// The callback is empty; settling lets the background fetch finish before the refreshed
		// current user is returned.
		ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
			public void done(ParseUser user, ParseException e) {
			}
		});
		game.settle();
		return ParseUser.getCurrentUser();
	}

	private void playAs(String fbId, String name, int solvedLevels) {
		logIn("id", fbId, "name", name);
		game.send(118, 0, "solvedLevels", String.valueOf(solvedLevels));
		// Saves level 1 with a score of solvedLevels × 100, so 30 levels become 3000 under grade_1
		// as l_1.
		game.send(117, 0, "ListCount", "1", "ListIDs", "1", "1", String.valueOf(solvedLevels * 100));
		game.send(120, 0);
		game.send(2, 0);
	}

	@Test
	public void getGameData() throws Exception {
		logIn("id", "100", "name", "Ann");
		// Goods 1011 with 5 gives 5 coins, which the 116 reply reports after a save.
		game.send(119, 0, "goods", "1011", "goodsNum", "5");
		game.send(120, 0);
		game.out();
		game.send(116, 0);
		List<String> out = game.out();
		assertEquals("116 9", out.get(0));
		JSONObject data = data(out.get(1));
		assertEquals("100", data.getString("fbId"));
		assertEquals(5, data.getInt("coins"));
	}

	@Test
	public void notLoggedIn() {
		game.send(116, 0);
		game.send(120, 0);
		game.send(112, 0, "fbId", "100");
		// Logged out, 116 answers 9 then 11, 120 and 112 answer only 9, and 117 gives nothing.
		game.send(117, 0, "ListCount", "1", "ListIDs", "3", "3", "900");
		assertOut("116 9", "116 11", "120 9", "112 9");
	}

	@Test
	public void levelScoresGoToTheirGradeAndKeepTheHigher() throws Exception {
		logIn("id", "100");
		// ListIDs names the levels and each id then maps to its score. Levels 3 and 50 land in
		// grade_1 and 51 in grade_2. The second message lowers 50 to 400 and raises 51 to 600, so
		// only the higher score is kept: 500 and 600.
		game.send(117, 0, "ListCount", "3", "ListIDs", "3,50,51", "3", "900", "50", "500", "51", "510");
		game.send(117, 0, "ListCount", "2", "ListIDs", "50,51", "50", "400", "51", "600");
		game.send(120, 0);
		JSONObject grade1 = fromServer().getJSONObject("grade_1");
		assertEquals(900, grade1.getInt("l_3"));
		assertEquals(500, grade1.getInt("l_50"));
		assertEquals(600, fromServer().getJSONObject("grade_2").getInt("l_51"));
		// Through the message path, grade_2 keys a level by its full id, l_51, not l_1.
		assertFalse(fromServer().getJSONObject("grade_2").has("l_1"));
	}

	@Test(expected = RuntimeException.class)
	public void levelZeroIsRefused() {
		logIn("id", "100");
		// Level id 0 raises a RuntimeException that surfaces when the main looper runs the
		// message.
		ProxyBridge.sendMessageFromNative(117, 0, new String[] { "ListCount", "1", "ListIDs", "0", "0", "900" });
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void estimatedSolvedLevels() {
		logIn("id", "100");
		game.send(118, 0, "solvedLevels", "42");
		game.send(120, 0);
		assertEquals(42, fromServer().getInt("estimatedSolvedLevels"));
	}

	@Test
	public void eachGoodsIdIncrementsItsCounter() {
		logIn("id", "100");
		// Goods ids 1001 to 1012 map in order onto these counters, and 1004 has none checked.
		String[] counters = { "magicWand", "hammer", "freeSwitch", null, "shuffler", "horizPowerUp", "vertPowerUp",
				"wrappedPowerUp", "donut", "plus5Steps", "coins", "extraLives" };
		for (int i = 0; i < counters.length; i++) {
			game.send(119, 0, "goods", String.valueOf(1001 + i), "goodsNum", String.valueOf(i + 1));
		}
		// Each id i gets i+1, so coins (1011, index 10) gets 11 and then -20, ending at -9:
		// negative amounts subtract.
		game.send(119, 0, "goods", "1011", "goodsNum", "-20");
		game.send(120, 0);
		ParseUser user = fromServer();
		for (int i = 0; i < counters.length; i++) {
			if (counters[i] != null) {
				assertEquals(counters[i], i == 10 ? -9 : i + 1, user.getInt(counters[i]));
			}
		}
	}

	@Test
	public void iapInfoIsAppendedAndANegativeLevelIgnored() {
		logIn("id", "100");
		// Each 1006 appends l_<iap> and then the pid to the iap array; iap -1 is dropped together
		// with its pid, while 0 is kept.
		game.send(1006, 0, "iap", "12", "pid", "3");
		game.send(1006, 0, "iap", "-1", "pid", "4");
		game.send(1006, 0, "iap", "0", "pid", "5");
		game.send(120, 0);
		assertEquals(Arrays.asList("l_12", "3", "l_0", "5"), fromServer().get("iap"));
	}

	@Test
	public void changesReachTheServerOnSave() {
		logIn("id", "100");
		game.send(119, 0, "goods", "1011", "goodsNum", "5");
		// Until 120 saves, the server copy has no coins; the two sends of 5 then add up to 5
		// because fromServer refetched the user in between.
		assertFalse(fromServer().has("coins"));
		game.send(119, 0, "goods", "1011", "goodsNum", "5");
		game.send(120, 0);
		assertOut("120 9", "120 10");
		assertEquals(5, fromServer().getInt("coins"));
	}

	@Test
	public void analyticsFromNative() {
		// 2006 tracks SignedIn for type 10 and UnsignedIn for type 0; 2007 reports 31 tries as the
		// 31 - 35 bucket.
		game.send(2006, 10);
		game.send(2006, 0);
		game.send(2007, 0, "trackLevel", "12", "triedTimes", "31");
		assertEquals(list("AppOpened", "SignedIn", "UnsignedIn", "LevelDifficulty {Level=12, Tried Times=31 - 35}"),
				ParseAnalytics.trackedEvents());
	}

	@Test
	public void analyticsRanges() {
		ParseAnalyticsWrapper.trackTriedTimesForLevel(1, 30);
		ParseAnalyticsWrapper.trackTriedTimesForLevel(1, 100);
		ParseAnalyticsWrapper.trackTriedTimesForLevel(1, 101);
		ParseAnalyticsWrapper.trackTriedTimesForLevel(1001, 1);
		ParseAnalyticsWrapper.trackTriedTimesForLevel(-1, 1);
		ParseAnalyticsWrapper.trackSignedInFriendsNumber(10);
		ParseAnalyticsWrapper.trackSignedInFriendsNumber(11);
		ParseAnalyticsWrapper.trackSignedInFriendsNumber(100);
		ParseAnalyticsWrapper.trackSignedInFriendsNumber(101);
		List<String> events = ParseAnalytics.trackedEvents();
		// Nine calls give seven events after AppOpened, so levels 1001 and -1 track nothing. Up to
		// 30 tries are reported exactly, 100 falls in 76 - 100 and 101 in more than 100. Friend
		// counts of 10 are exact, 11 falls in 11 - 15 and 100 in 51 - 100.
		assertEquals(list("LevelDifficulty {Level=1, Tried Times=30}", "LevelDifficulty {Level=1, Tried Times=76 - 100}",
				"LevelDifficulty {Level=1, Tried Times=more than 100}", "SignedInFriends {Number Range=10}",
				"SignedInFriends {Number Range=11 - 15}", "SignedInFriends {Number Range=51 - 100}",
				"SignedInFriends {Number Range=more than 100}"), events.subList(1, events.size()));
	}

	@Test
	public void friendsProgressHighestSolvedFirst() throws Exception {
		playAs("100", "Ann", 10);
		playAs("200", "Bob", 30);
		logIn("id", "300");
		// Friends progress lists the known players among 100, 200 and 999, highest solved first,
		// so Bob (30 levels, l_1 3000) comes ahead of Ann (10). 999 is skipped, and asked alone it
		// gives an empty {} reply.
		game.send(112, 0, "fbId", "100,200,999");
		List<String> out = game.out();
		assertEquals("112 9", out.get(0));
		JSONObject bob = data(out.get(1)).getJSONArray("data").getJSONObject(0);
		assertEquals("Bob", bob.getString("fbUserName"));
		assertEquals(3000, bob.getJSONObject("grade_1").getInt("l_1"));
		assertEquals("100", data(out.get(1)).getJSONArray("data").getJSONObject(1).getString("fbId"));
		assertEquals(2, data(out.get(1)).getJSONArray("data").length());

		game.send(112, 0, "fbId", "999");
		assertOut("112 9", "112 10 {}");
	}

	@Test
	public void levelScoresOfOnePlayer() {
		logIn("id", "100");
		// Called directly, saveLevelListScores stores level 51 in grade_2 as l_1, and the repeated
		// level 3 keeps the higher 950.
		new ParseDataWrapper().saveLevelListScores(Arrays.asList(3, 51, 3), Arrays.asList(900, 700, 950));
		assertEquals(950, fromServer().getJSONObject("grade_1").optInt("l_3"));
		assertEquals(700, fromServer().getJSONObject("grade_2").optInt("l_1"));

		// Unset levels read 0; getAllScores comes back ascending, level 2's 100 before level 5's
		// 300, though level 5 was saved first.
		FBParseData scores = new FBParseData("100");
		scores.saveLevelScore(5, 300);
		scores.saveLevelScore(2, 100);
		assertEquals(300, scores.getLevelScore(5));
		assertEquals(0, scores.getLevelScore(9));
		assertArrayEquals(new int[] { 100, 300 }, scores.getAllScores());
	}
}
