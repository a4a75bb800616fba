/*
 * Checks what starting the activity does and the smaller native calls: the wake lock, ending the
 * game, the rate dialog, the market page, ProxyBridge's direct queries and how message data are
 * read as key, value pairs. Dialog buttons are pressed through game.press, and the market intent
 * is read from game.activities.
 */
package com.obritia.game.chocolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.game.proxy.ProxyBridge;
import com.parse.ParseAnalytics;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class StartTest extends AppTestBase {
	private static final String MARKET_PAGE = "market://details?id=com.obritia.game.chocolate";

	@Test
	public void startCreatesAppAndActivityAndHoldsTheWakeLockWhileResumed() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		assertSame(game.activity, ProxyBridge.getInstance().getActivity());
		assertEquals(list("AppOpened"), ParseAnalytics.trackedEvents());
		// The wake lock is held once the activity is resumed and released on pause.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		game.controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void wakeLockFromNative() {
		// Message 8 releases the wake lock and 6 takes it again.
		game.send(8, 0);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		game.send(6, 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void endGameFinishesTheActivity() {
		game.send(2008, 0);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void reviewOkOpensTheMarketPage() {
		game.send(121, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(game.activity.getString(R.string.rate_msg), shadowOf(dialog).getMessage());
		assertEquals(game.activity.getString(R.string.msg_later),
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// Positive replies 121 10 and opens the market page for this package.
		game.press(DialogInterface.BUTTON_POSITIVE);
		assertOut("121 10");
		assertEquals(Uri.parse(MARKET_PAGE), game.activities.get(0).getData());
	}

	@Test
	public void reviewLaterAndCancel() {
		game.send(121, 0);
		// Neutral replies 121 12 and negative replies 121 11, and neither opens an activity.
		game.press(DialogInterface.BUTTON_NEUTRAL);
		game.send(121, 0);
		game.press(DialogInterface.BUTTON_NEGATIVE);
		assertOut("121 12", "121 11");
		assertTrue(game.activities.isEmpty());
	}

	@Test
	public void updateGameOpensTheMarketPage() {
		game.send(123, 0);
		assertEquals(Intent.ACTION_VIEW, game.activities.get(0).getAction());
		assertEquals(Uri.parse(MARKET_PAGE), game.activities.get(0).getData());
	}

	@Test
	public void callsFromNative() {
		assertEquals(game.activity.getCacheDir().getPath(), ProxyBridge.getCachePath());
		assertTrue(ProxyBridge.isConnectionAvailable());
		assertFalse(ProxyBridge.isTradictionalChinese());
		// A direct sendMessageFromNative returns true, but its analytics event appears only after
		// settling.
		assertTrue(ProxyBridge.sendMessageFromNative(2007, 0, new String[] { "trackLevel", "3", "triedTimes", "4" }));
		game.settle();
		assertEquals("LevelDifficulty {Level=3, Tried Times=4}", last(ParseAnalytics.trackedEvents()));

		Intent fromRequest = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?request_ids=12"));
		// A request_ids parameter counts as an app-request launch only once a user is signed in,
		// and a link without it never counts.
		assertFalse(FBParseWrapper.isLaunchedFromAppRequest(fromRequest));
		logIn("id", "100", "name", "Ann");
		assertTrue(FBParseWrapper.isLaunchedFromAppRequest(fromRequest));
		assertFalse(FBParseWrapper.isLaunchedFromAppRequest(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/"))));
	}

	@Test
	public void tradictionalChineseIsZhTwOnly() {
		Locale before = Locale.getDefault();
		try {
			// Only zh_TW counts; zh_CN, zh_HK and en_US do not. The finally block restores the
			// default so that later tests keep their locale.
			Locale.setDefault(Locale.TAIWAN);
			assertTrue(ProxyBridge.isTradictionalChinese());
			for (Locale locale : new Locale[] { Locale.CHINA, new Locale("zh", "HK"), Locale.US }) {
				Locale.setDefault(locale);
				assertFalse(locale.toString(), ProxyBridge.isTradictionalChinese());
			}
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void noConnectionWithoutAnActiveNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(ProxyBridge.isConnectionAvailable());
	}

	@Test
	public void keyValuePacking() {
		// A trailing key without a value is ignored, and a repeated key overrides the earlier
		// value, so trackLevel 7 wins.
		game.send(2007, 0, "trackLevel", "3", "triedTimes", "4", "trackLevel");
		assertEquals("LevelDifficulty {Level=3, Tried Times=4}", last(ParseAnalytics.trackedEvents()));
		game.send(2007, 0, "trackLevel", "3", "triedTimes", "4", "trackLevel", "7");
		assertEquals("LevelDifficulty {Level=7, Tried Times=4}", last(ParseAnalytics.trackedEvents()));
		int events = ParseAnalytics.trackedEvents().size();
		// A null data array is accepted, returns true and tracks nothing.
		assertTrue(ProxyBridge.sendMessageFromNative(2007, 0, (String[]) null));
		game.settle();
		assertEquals(events, ParseAnalytics.trackedEvents().size());
	}

	private static String last(List<String> items) {
		return items.get(items.size() - 1);
	}
}
