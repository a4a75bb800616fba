package com.obritia.game.chocolate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.game.cpp.NativeGame;
import com.obritia.game.chocolate.util.IabHelper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the start command does, and drives it as the C++ game would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected NativeGame game;

	@Before
	public void startApp() throws Exception {
		IabHelper.emptyStore();
		game = NativeGame.start();
		game.out();
	}

	/** Signs in through the login flow; the extras are the login screen's answer. */
	protected void logIn(String... extras) {
		game.send(1, 0);
		game.answer(Activity.RESULT_OK, extras);
		game.out();
	}

	protected void assertOut(String... expected) {
		assertEquals(Arrays.asList(expected), game.out());
	}

	/** The data of a message such as "103 10 {...}". */
	protected static JSONObject data(String message) throws JSONException {
		return new JSONObject(message.substring(message.indexOf('{')));
	}

	protected static List<String> list(String... items) {
		return Arrays.asList(items);
	}
}
