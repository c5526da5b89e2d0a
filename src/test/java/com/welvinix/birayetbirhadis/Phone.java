package com.welvinix.birayetbirhadis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.ApiServer;

/** Starts the app as its host would, against the stub API server, and waits for its loads. */
class Phone {
	/**
	 * One server for every test in the JVM, so its share counts add up across tests.
	 */
	static final ApiServer api;
	/** The app's background requests, run one at a time as AsyncTask.execute does, and how many are pending. */
	static final ExecutorService background = Executors.newSingleThreadExecutor();
	static final AtomicInteger pending = new AtomicInteger();

	static {
		try {
			api = ApiServer.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Every plain http request of the JVM goes to the stub as its proxy, which answers by path
		// whatever host the URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + api.port);
	}

	static MainActivity launch(boolean network) throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted before queueing and uncounted in finally, so settle never sees 0 while a
			// task waits and a failed request still lets it end.
			pending.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					pending.decrementAndGet();
				}
			});
		});
		if (!network) {
			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null active network is what makes the app see no connection.
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Runs the main thread until no request is pending and their results are shown. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			// Read before idling: results posted by a task that just ended run in this same idle,
			// so returning right after it shows them.
			boolean done = pending.get() == 0;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done)
				return;
			// 500 rounds of a 10 ms real sleep give the loads at least about 5 s.
			Thread.sleep(10);
		}
		throw new AssertionError("the app's loads did not finish");
	}
}
