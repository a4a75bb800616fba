package com.obritia.game.chocolate;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
