package com.welvinix.birayetbirhadis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** Starts the app as its host would, against the stub API server, and waits for its loads. */
class Phone {
	static ApiServer api;

	static MainActivity launch(boolean network) throws Exception {
		if (api == null) {
			api = ApiServer.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + api.port);
		}
		if (!network) {
			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(activity);
		return activity;
	}

	/** Runs the main thread until no load is pending: splash gone and both spinners hidden. */
	static void settle(MainActivity a) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (a.linear_ayet == null || !a.flag_splash && a.progressBar_ayet.getVisibility() != View.VISIBLE
					&& a.progressBar_hadis.getVisibility() != View.VISIBLE)
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("the app's loads did not finish");
	}
}
