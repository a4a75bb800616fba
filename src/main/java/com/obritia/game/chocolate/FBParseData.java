/*
 * Holds one Facebook user's scores per level in a TreeMap keyed by level number, so getAllScores
 * returns them in ascending level order. Saving a level overwrites its old score, and a level
 * never saved reads as 0.
 */
package com.obritia.game.chocolate;

import java.util.Map;
import java.util.TreeMap;

public class FBParseData {
	private int currentLevel;
	private int totalScores;
	private String facebookId;
	private Map<Integer, Integer> levelScores = new TreeMap<Integer, Integer>();
	
	public FBParseData(String facebookId) {
		this.facebookId = facebookId;
	}
	
	public int getLevelScore(int level) {
		int score = 0;
		if (levelScores.containsKey(level)) {
			score = levelScores.get(level);
		}
		return score;
	}
	
	/**
	 * The saved scores in level order.
	 */
	public int[] getAllScores() {
		int[] scores = new int[levelScores.size()];
		int i = 0;
		for (int score : levelScores.values()) {
			scores[i++] = score;
		}
		return scores;
	}
	
	public void saveLevelScore(int level, int score) {
		levelScores.put(level, score);
	}
}
