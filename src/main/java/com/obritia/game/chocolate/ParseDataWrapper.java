/*
 * Writes level scores into fields of the current Parse user, in blocks of 50 levels, each block
 * one JSON object field. A score is stored only when it beats the value the local user object
 * holds for that level, and the change is queued with saveEventually. The two test methods read
 * and change fixed objects in other Parse classes and log the results.
 */
package com.obritia.game.chocolate;

import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseDataWrapper {
	private static final String TAG = "Chocolate Test Activity";
	private static final int LEVEL_SCORE_ARRAY_LENGTH = 50;
	
	/**
	 * Runs only when FBParseWrapper reports a login. It starts a background fetch of the user's
	 * fields if they are not loaded yet, and its callback does nothing.
	 */
	public void updateCurrentUserData() {
		if(FBParseWrapper.isLoggedIn()) {
			ParseUser curUser = ParseUser.getCurrentUser();
			curUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {

				@Override
				public void done(ParseUser pObj, ParseException err) {
				}
			});
		}
	}
	
	/**
	 * Pairs the two lists by index. scoresList must have at least as many entries as levelsList,
	 * or get throws IndexOutOfBoundsException; extra scores are ignored.
	 */
	public void saveLevelListScores(List<Integer> levelsList, List<Integer> scoresList) {
		for (int i = 0; i < levelsList.size(); i++) {
			saveLevelScore(levelsList.get(i), scoresList.get(i));
		}
	}
	
	/**
	 * Keeps the best score per level: a stored value greater than or equal to score ends the
	 * method without saving. Without a current user it does nothing.
	 */
	public void saveLevelScore(int level, int score) {
		ParseUser curUser = ParseUser.getCurrentUser();
		if (curUser != null) {
			curUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {

				@Override
				public void done(ParseObject pObj, ParseException err) {
				}
			});
		}
		
		// The fetch started above is not waited for, so the check below uses whatever fields the
		// local user object holds at this moment.
		if (curUser != null) {
			// Scores are stored in groups of LEVEL_SCORE_ARRAY_LENGTH levels: grade_N holds l_1 .. l_50
			int gradeIndex = ((level - 1) / LEVEL_SCORE_ARRAY_LENGTH) + 1;
			// Example: level 1 maps to grade_1 and l_1, level 50 to grade_1 and l_50, and level 51
			// to grade_2 and l_1.
			int levelIndex = (level - 1) % LEVEL_SCORE_ARRAY_LENGTH + 1;
			String gradeString = "grade_" + gradeIndex;
			String levelString = "l_" + levelIndex;
			JSONObject gradeJObj;
			try {
				if (curUser.has(gradeString)) {
					gradeJObj = curUser.getJSONObject(gradeString);
					if (gradeJObj.has(levelString)) {
						int scoreFromServer = gradeJObj.getInt(levelString);
						if (scoreFromServer >= score) {
							return;
						}
					}
					
					gradeJObj.put(levelString, score);
					curUser.put(gradeString, gradeJObj);
				} else {
					gradeJObj = new JSONObject();
					gradeJObj.put(levelString, score);
					curUser.put(gradeString, gradeJObj);
				}
				
				// saveEventually queues the save and keeps retrying it until it reaches the
				// server, so this method returns without knowing whether the save succeeded.
				curUser.saveEventually();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Fetches a fixed GameData6 object, logs the time of two grade_1 reads, replaces grade_1 with
	 * lvl_1 to lvl_49 each set to its number times 2000, then logs the size of a 300-entry sample
	 * string.
	 */
	public void test() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("GameData6");
		query.getInBackground("9M3noHn3Us", new GetCallback<ParseObject>() {
		  public void done(ParseObject object, ParseException e) {
		    if (e == null) {
		    	JSONObject o = object.getJSONObject("grade_2");
		    	Log.e(TAG, "=====> o = " + o + ", has key or not: " + object.has("grade_2"));
		    	long t1 = System.currentTimeMillis();
		    	JSONObject obj = object.getJSONObject("grade_1");
		    	Log.e(TAG, "time = " + (System.currentTimeMillis() - t1));
		    	t1 = System.currentTimeMillis();
		    	object.getJSONObject("grade_1");
		    	Log.e(TAG, "time 2 = " + (System.currentTimeMillis() - t1));
		    	Log.e(TAG, "Json object get back: " + obj.toString());
		      try {
				JSONObject objNew = new JSONObject();
				for (int i = 1; i < 50; i++) {
					objNew.put("lvl_" + i, i * 2000);
				}
				
				boolean b = obj.has("lvl_5");
				
				object.put("grade_1", objNew);
				object.saveEventually();
				
				Log.e(TAG, "222222222222222: " + b);
				
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.e(TAG, "111111111111111");
			}
		    }
		  }
		});
		
		long t1 = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			sb.append("l_" + i);
			sb.append("\"" + i);
			sb.append("\",");
		}
		Log.e(TAG, "time 3 = " + (System.currentTimeMillis() - t1));
		Log.e(TAG, "===> strings: " + 2 * sb.length() * 1.0f / 1024 + "KB: " + sb);
	}
	
	/**
	 * Fetches a fixed DataTypes object, sets three number fields, and logs them both before and
	 * after saveInBackground completes.
	 */
	private void test2() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("DataTypes");
		query.getInBackground("VahFcmu6Tt", new GetCallback<ParseObject>() {
			   @Override
			   public void done(final ParseObject obj, ParseException e) {
			       obj.put("myNumber", 600);
			       obj.put("myNewNumber", 700);
			       obj.put("myNewNumber2", 800);
			       Log.e(TAG, "x: " + obj.getInt("myNumber"));
			       Log.e(TAG, "y: " + obj.getInt("myNewNumber"));
			       Log.e(TAG, "z: " + obj.getInt("myNewNumber2"));
			       obj.saveInBackground(new SaveCallback() {
			           @Override
			           public void done(ParseException e) {
			               Log.e(TAG, "8888888888888: " + obj.getInt("myNumber"));
			               Log.e(TAG, "9999999999999: " + obj.getInt("myNewNumber"));
			               Log.e(TAG, "111111111111: " + obj.getInt("myNewNumber2"));
			           }
			       });
			   }
			});
	}
}
