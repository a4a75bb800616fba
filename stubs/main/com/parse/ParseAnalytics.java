package com.parse;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the Parse stand-in (see Parse): each event is recorded as its name, followed by its
 * dimensions in key order when it has any, e.g. "LevelDifficulty {Level=3, Tried Times=4}".
 */
public class ParseAnalytics {
	static final List<String> sEvents = new ArrayList<String>();

	public static void trackAppOpenedInBackground(Intent intent) {
		trackEventInBackground("AppOpened");
	}

	public static void trackEventInBackground(String name) {
		trackEventInBackground(name, null);
	}

	public static void trackEventInBackground(String name, Map<String, String> dimensions) {
		sEvents.add(dimensions == null || dimensions.isEmpty() ? name
				: name + " " + new TreeMap<String, String>(dimensions));
	}

	/** The events recorded since the app started, oldest first. */
	public static List<String> trackedEvents() {
		return sEvents;
	}
}
