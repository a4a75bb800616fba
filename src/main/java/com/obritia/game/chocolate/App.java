/*
 * Initialises Parse, then Parse's Facebook utilities, once when the application process starts;
 * this order is required.
 */
package com.obritia.game.chocolate;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseFacebookUtils;

public class App extends Application  {

	@Override
	public void onCreate() {
		super.onCreate();

		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
				"YOUR_PARSE_CLIENT_KEY");

		ParseFacebookUtils.initialize(this);

	}
}
