/*
 * Sends the game's analytics events to Parse in the background, each under a fixed event name. The
 * level-difficulty and signed-in-friends events group their counts into ranges and send them as
 * string dimensions, which limits how many distinct values each dimension can take.
 */
package com.obritia.game.chocolate;

import android.content.Intent;

import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class ParseAnalyticsWrapper {

	public static void trackAppOpened(Intent intent) {
		ParseAnalytics.trackAppOpenedInBackground(intent);
	}
	
	/**
	 * ProxyBridge calls this or trackUnsignedIn for a TrackSignedIn message, choosing by the
	 * message type.
	 */
	public static void trackSignedIn() {
		ParseAnalytics.trackEventInBackground("SignedIn");
	}
	
	public static void trackUnsignedIn() {
		ParseAnalytics.trackEventInBackground("UnsignedIn");
	}
	
	public static void trackInviteButtonClicked() {
		ParseAnalytics.trackEventInBackground("InviteFriends");
	}
	
	/**
	 * Sends nothing unless level is between 0 and 1000 and triedTimes is not negative. Counts up
	 * to 30 are sent as the exact number and higher ones as a range: 33 gives "31 - 35", 60 gives
	 * "51 - 60" and 101 gives "more than 100".
	 */
	public static void trackTriedTimesForLevel(int level, int triedTimes) {
		if (level >= 0 && level <= 1000 && triedTimes >= 0) {
			String triedTimesString;
			if (triedTimes <= 30) {
				triedTimesString = String.valueOf(triedTimes);
			} else if (triedTimes <= 35) {
				triedTimesString = "31 - 35";
			} else if (triedTimes <= 40) {
				triedTimesString = "36 - 40";
			} else if (triedTimes <= 45) {
				triedTimesString = "41 - 45";
			} else if (triedTimes <= 50) {
				triedTimesString = "46 - 50";
			} else if (triedTimes <= 60) {
				triedTimesString = "51 - 60";
			} else if (triedTimes <= 75) {
				triedTimesString = "61 - 75";
			} else if (triedTimes <= 100) {
				triedTimesString = "76 - 100";
			} else {
				triedTimesString = "more than 100";
			}
			
			Map<String, String> dimensions = new HashMap<String, String>();
			dimensions.put("Level", String.valueOf(level));
			dimensions.put("Tried Times", triedTimesString);
			ParseAnalytics.trackEventInBackground("LevelDifficulty", dimensions);
		}
	}
	
	/**
	 * Counts from 0 to 10 are sent as their own value and higher ones as ranges: 12 gives "11 -
	 * 15" and 100 gives "51 - 100". A negative count matches no branch, so the event is still
	 * sent, but with an empty dimensions map.
	 */
	public static void trackSignedInFriendsNumber(int friendNumber) {
		Map<String, String> dimensions = new HashMap<String, String>();
		if (friendNumber == 0) {
			dimensions.put("Number Range", "0");
		} else if (friendNumber == 1) {
			dimensions.put("Number Range", "1");
		} else if (friendNumber == 2) {
			dimensions.put("Number Range", "2");
		} else if (friendNumber == 3) {
			dimensions.put("Number Range", "3");
		} else if (friendNumber == 4) {
			dimensions.put("Number Range", "4");
		} else if (friendNumber == 5) {
			dimensions.put("Number Range", "5");
		} else if (friendNumber == 6) {
			dimensions.put("Number Range", "6");
		} else if (friendNumber == 7) {
			dimensions.put("Number Range", "7");
		} else if (friendNumber == 8) {
			dimensions.put("Number Range", "8");
		} else if (friendNumber == 9) {
			dimensions.put("Number Range", "9");
		} else if (friendNumber == 10) {
			dimensions.put("Number Range", "10");
		} else if (friendNumber > 10 && friendNumber <= 15) {
			dimensions.put("Number Range", "11 - 15");
		} else if (friendNumber > 15 && friendNumber <= 20) {
			dimensions.put("Number Range", "16 - 20");
		} else if (friendNumber > 20 && friendNumber <= 30) {
			dimensions.put("Number Range", "21 - 30");
		} else if (friendNumber > 30 && friendNumber <= 50) {
			dimensions.put("Number Range", "31 - 50");
		} else if (friendNumber > 50 && friendNumber <= 100) {
			dimensions.put("Number Range", "51 - 100");
		} else if (friendNumber > 100) {
			dimensions.put("Number Range", "more than 100");
		}
		
		ParseAnalytics.trackEventInBackground("SignedInFriends", dimensions);
	}
}
