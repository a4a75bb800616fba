package com.obritia.game.chocolate;

/**
 * Score data for one player, identified by the Facebook id given at construction.
 */
public class FBParseData {
	private int currentLevel;
	private int totalScores;
	private String facebookId;
	
	public FBParseData(String facebookId) {
		this.facebookId = facebookId;
	}
	
	public int getLevelScore(int level) {
		int score = 0;
		//TODO: return level score
		return score;
	}
	
	public int[] getAllScores() {
		return null;
	}
	
	public void saveLevelScore(int level, int score) {
	}
}
