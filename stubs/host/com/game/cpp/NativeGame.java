package com.game.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.facebook.FacebookException;
import com.game.proxy.ProxyBridge;
import com.facebook.GraphPictureServer;
import com.obritia.game.chocolate.AppActivity;
import com.obritia.game.chocolate.FBParseWrapper;
import com.obritia.game.chocolate.util.IabHelper;
import com.parse.ParseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Stand-in for the C++ game. main() starts the app in Robolectric (App, then AppActivity created,
 * started and resumed) and reads lines from standard input as the game would send them:
 * "<what> <type> [key value]..." calls ProxyBridge.sendMessageFromNative; "ok [key value]...",
 * "cancel" and "error" answer the newest screen opened for a result; "button
 * positive|neutral|negative" presses a button of the dialog showing; "price <sku> <price>" lists
 * a product in the billing stand-in's store; "call <method> [uri]" makes one of the direct calls
 * of the C++ side; "quit", the end of input or the activity finishing ends it, taking the
 * activity through pause, stop and destroy. After each line it lets the main looper and
 * background work settle, then prints what happened. Tests drive the app through the same calls.
 */
public class NativeGame {
	private static final long SETTLE_LIMIT_MS = 10000;

	public final ActivityController<AppActivity> controller;
	public final Activity activity;
	/** Screens opened for a result and not answered yet, newest last. */
	public final List<Intent> screens = new ArrayList<Intent>();
	/** Other activities started, newest last. */
	public final List<Intent> activities = new ArrayList<Intent>();

	private final Set<Thread> mStartThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	private final List<String> mUnreported = new ArrayList<String>();
	private int mEventsReported = 0;
	private Dialog mDialogReported;
	private boolean mFinishReported = false;
	private boolean mWakeLockReported = false;

	private NativeGame(ActivityController<AppActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	/**
	 * Starts the Graph picture stand-in if it isn't running, then creates, starts and resumes
	 * AppActivity, and lets its start settle.
	 */
	public static NativeGame start() throws IOException {
		GraphPictureServer.startOnce();
		ShadowProxyBridge.messages.clear();
		NativeGame game = new NativeGame(Robolectric.buildActivity(AppActivity.class).setup());
		game.settle();
		return game;
	}

	/** The messages that reached native code since the last call, oldest first. */
	public List<String> out() {
		List<String> result = new ArrayList<String>(ShadowProxyBridge.messages);
		ShadowProxyBridge.messages.clear();
		return result;
	}

	public void send(int what, int type, String... data) {
		ProxyBridge.sendMessageFromNative(what, type, data);
		settle();
	}

	/** The newest screen opened for a result and not answered yet, or null. */
	public Intent screen() {
		collect();
		return screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	/** Answers the newest screen; the extras are key, value pairs. */
	public void answer(int resultCode, String... extras) {
		Intent data = new Intent();
		for (int i = 1; i < extras.length; i += 2) {
			data.putExtra(extras[i - 1], extras[i]);
		}
		answer(resultCode, data);
	}

	/** The newest screen fails. */
	public void fail() {
		answer(Activity.RESULT_CANCELED, new Intent().putExtra(FacebookException.SCREEN_ERROR, "The screen failed."));
	}

	/** which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE. */
	public void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		settle();
	}

	/**
	 * Runs the main looper until, three checks running, it is idle and no thread started since the
	 * start is at work (running, not waiting for work).
	 */
	public void settle() {
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		long limit = System.currentTimeMillis() + SETTLE_LIMIT_MS;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < limit;) {
			mainLooper.idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			quiet = mainLooper.isIdle() && !backgroundWorkRunning() ? quiet + 1 : 0;
		}
		collect();
	}

	private void answer(int resultCode, Intent data) {
		Intent request = screen();
		if (request == null) {
			throw new IllegalStateException("No screen is waiting for an answer.");
		}
		screens.remove(request);
		shadowOf(activity).receiveResult(request, resultCode, data);
		settle();
	}

	private boolean backgroundWorkRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			Thread.State state = thread.getState();
			if ((state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) && !thread.isDaemon()
					&& !mStartThreads.contains(thread)) {
				return true;
			}
		}
		return false;
	}

	private void collect() {
		ShadowActivity shadowActivity = shadowOf(activity);
		List<Intent> forResult = new ArrayList<Intent>();
		ShadowActivity.IntentForResult started;
		while ((started = shadowActivity.getNextStartedActivityForResult()) != null) {
			if (started.requestCode >= 0) {
				forResult.add(started.intent);
			}
		}
		Intent intent;
		while ((intent = shadowActivity.getNextStartedActivity()) != null) {
			boolean isScreen = forResult.remove(intent);
			(isScreen ? screens : activities).add(intent);
			mUnreported.add((isScreen ? "screen <= " : "activity <= ") + describe(intent));
		}
	}

	private static String describe(Intent intent) {
		StringBuilder builder = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) {
			builder.append(' ').append(intent.getData());
		}
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())) {
			if (extras.get(key) != null) {
				builder.append(' ').append(key).append('=').append(extras.get(key));
			}
		}
		return builder.toString();
	}

	/** Prints what happened since the last report, a line each. */
	private void report() {
		for (String message : out()) {
			System.out.println("native <= " + message);
		}
		List<String> events = ParseAnalytics.trackedEvents();
		for (; mEventsReported < events.size(); mEventsReported++) {
			System.out.println("analytics <= " + events.get(mEventsReported));
		}
		for (String line : mUnreported) {
			System.out.println(line);
		}
		mUnreported.clear();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog != mDialogReported) {
			System.out.println("dialog <= " + shadowOf((AlertDialog) dialog).getMessage());
		}
		mDialogReported = dialog != null && dialog.isShowing() ? dialog : null;
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		if ((wakeLock != null && wakeLock.isHeld()) != mWakeLockReported) {
			mWakeLockReported = !mWakeLockReported;
			System.out.println(mWakeLockReported ? "wake lock held" : "wake lock released");
		}
		if (activity.isFinishing() && !mFinishReported) {
			System.out.println("activity finishing");
			mFinishReported = true;
		}
		System.out.flush();
	}

	private void play(String[] words) {
		if ("ok".equals(words[0])) {
			answer(Activity.RESULT_OK, Arrays.copyOfRange(words, 1, words.length));
		} else if ("cancel".equals(words[0])) {
			answer(Activity.RESULT_CANCELED, (Intent) null);
		} else if ("error".equals(words[0])) {
			fail();
		} else if ("button".equals(words[0])) {
			press("positive".equals(words[1]) ? DialogInterface.BUTTON_POSITIVE
					: "neutral".equals(words[1]) ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE);
		} else if ("price".equals(words[0])) {
			IabHelper.listProduct(words[1], words[2]);
		} else if ("call".equals(words[0])) {
			mUnreported.add("call <= " + words[1] + " " + call(words));
			settle();
		} else {
			send(Integer.parseInt(words[0]), Integer.parseInt(words[1]), Arrays.copyOfRange(words, 2, words.length));
		}
	}

	/** A static method of ProxyBridge without parameters, or isLaunchedFromAppRequest with a uri. */
	private static Object call(String[] words) {
		if ("isLaunchedFromAppRequest".equals(words[1])) {
			return FBParseWrapper.isLaunchedFromAppRequest(new Intent(Intent.ACTION_VIEW, Uri.parse(words[2])));
		}
		try {
			return ProxyBridge.class.getMethod(words[1]).invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The session runs as a Robolectric test, so that it runs inside Robolectric's Android. */
	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void play() throws Exception {
			NativeGame game = start();
			game.report();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while (!game.activity.isFinishing() && (line = in.readLine()) != null && !"quit".equals(line.trim())) {
				if (!line.trim().isEmpty()) {
					try {
						game.play(line.trim().split("\\s+"));
					} catch (RuntimeException e) {
						System.out.println("error: " + e);
					}
					game.report();
				}
			}
			game.controller.pause().stop().destroy();
			game.settle();
			game.report();
			System.out.println("activity destroyed");
		}
	}
}
