package com.game.proxy;

import android.content.Context;
import android.os.PowerManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The cocos2d-x activity that keeps the screen on while the game holds its wake lock.
 */
public class ProxyListenerActivity extends Cocos2dxActivity {
	private static final String TAG = "ProxyListenerActivity";

	private PowerManager.WakeLock mWakeLock;

	public void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
