package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Answers analytics service: each event it is given is written to the log under
 * the tag "Answers". Nothing is sent anywhere.
 */
public class Answers {
	static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logShare(ShareEvent event) {
		Log.i("Answers", event.toString());
	}

	public void logContentView(ContentViewEvent event) {
		Log.i("Answers", event.toString());
	}

	public void logCustom(CustomEvent event) {
		Log.i("Answers", event.toString());
	}
}
