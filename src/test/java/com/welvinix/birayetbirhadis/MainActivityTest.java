/*
 * Drives MainActivity through Robolectric against the stub API server, each test starting a fresh
 * activity with Phone.launch, which returns only after the start's background loads are shown.
 * Results are read from the views, from the intents the activity started, from the share counts
 * the stub server keeps, from the lines the analytics stub logs under "Answers" and from the
 * "rate_control" preferences. The helpers at the top wrap a tap, the back key and a dialog answer;
 * the tap and answer helpers also wait for any load they start. All tests share the one server and
 * its share counts, so share tests compare counts before and after.
 */
package com.welvinix.birayetbirhadis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** What the app does, each run from its start on the stub API, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Taps the view and then waits, through Phone.settle, until any request the tap started has
	 * finished and its result is on screen.
	 */
	static void click(MainActivity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		Phone.settle();
	}

	/**
	 * Sends only a key-down event; the dialog returned is the latest one shown, which may be an
	 * older dialog if this key press showed none.
	 */
	static AlertDialog back(MainActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Presses one of the dialog's buttons (a DialogInterface.BUTTON_* constant) and waits for any
	 * work the answer starts.
	 */
	static void answer(AlertDialog dialog, int which) throws InterruptedException {
		dialog.getButton(which).performClick();
		Phone.settle();
	}

	/**
	 * The preferences file the app keeps its rating answer in; the stored boolean uses the same
	 * name, "rate_control", as its key.
	 */
	static SharedPreferences rating() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("rate_control", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the message of the most recent analytics event; with no event logged yet, logs is
	 * empty and get(-1) throws.
	 */
	static String lastAnswersEvent() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Answers");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void withoutNetworkTheExitDialogEndsTheApp() throws Exception {
		MainActivity a = Phone.launch(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Internet baglantiniz bulunmamaktadir", shadowOf(dialog).getMessage());
		answer(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void startShowsTheDailyVerseAndHadithWithTheirSources() throws Exception {
		MainActivity a = Phone.launch(true);
		String data = Files.readString(Path.of("stubs/server/api-data.txt"));
		assertFalse(a.splash.isShowing());
		// Each line of the data file reads "ayet {JSON}", so the shown id, text and source must
		// match one served item exactly, e.g. ayet {"id":"7","text":"...","source":"..."}.
		assertTrue(data.contains("ayet {\"id\":\"" + a.data_ayet.id + "\",\"text\":\"" + a.text_ayet.getText()
				+ "\",\"source\":\"" + a.text_ayet_source.getText() + "\"}"));
		assertTrue(data.contains("hadis {\"id\":\"" + a.data_hadis.id + "\",\"text\":\"" + a.text_hadis.getText()
				+ "\",\"source\":\"" + a.text_hadis_source.getText() + "\"}"));
		assertEquals("Günün Ayeti", a.text_gunun_ayeti.getText().toString());
		// The title must not use the default bold face, and the verse text must use a different
		// typeface from the hadith title.
		assertNotSame(Typeface.DEFAULT_BOLD, a.text_gunun_ayeti.getTypeface());
		assertNotEquals(a.text_ayet.getTypeface(), a.text_gunun_hadisi.getTypeface());
	}

	@Test
	public void afterAFailedStartNothingIsSharedUntilAReloadLoadsTheItem() throws Exception {
		MainActivity a;
		int port = Phone.api.port;
		// Points the app's proxy at port 1, where the stub server is not listening, so every
		// request during this launch fails; finally restores the real port for later launches.
		System.setProperty("http.proxyPort", "1");
		try {
			a = Phone.launch(true);
		} finally {
			System.setProperty("http.proxyPort", "" + port);
		}
		assertFalse(a.splash.isShowing());
		assertEquals("", a.text_ayet.getText().toString());
		click(a, R.id.icon_ayet_twitter);
		click(a, R.id.icon_hadis_other);
		// Neither share tap started an activity, since no item was loaded to share.
		assertNull(shadowOf(a).getNextStartedActivity());
		click(a, R.id.icon_shuffle_ayet);
		click(a, R.id.icon_ayet_twitter);
		assertEquals("com.twitter.android", shadowOf(a).getNextStartedActivity().getPackage());
	}

	@Test
	public void reloadingTheVerseShowsAnotherAndChangesItsShareText() throws Exception {
		MainActivity a = Phone.launch(true);
		CharSequence daily = a.text_ayet.getText(), hadis = a.text_hadis.getText();
		a.findViewById(R.id.icon_shuffle_ayet).performClick();
		// Checked before settle, while the reload request is still pending.
		assertEquals(View.VISIBLE, a.progressBar_ayet.getVisibility());
		Phone.settle();
		assertNotEquals(daily, a.text_ayet.getText());
		// Only the reloaded block changes; the title switches from "Günün Ayeti" to "Bir Ayet".
		assertEquals(hadis, a.text_hadis.getText());
		assertEquals("Bir Ayet", a.text_gunun_ayeti.getText().toString());
		click(a, R.id.icon_ayet_other);
		assertEquals("Bugün Bir Ayet Bir Hadis uygulamasında karşılaştığım Ayet bit.ly/birayetbirhadis",
				shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void reloadingTheHadithShowsAnotherAndChangesItsShareText() throws Exception {
		MainActivity a = Phone.launch(true);
		CharSequence daily = a.text_hadis.getText(), ayet = a.text_ayet.getText();
		a.findViewById(R.id.icon_shuffle_hadis).performClick();
		assertEquals(View.VISIBLE, a.progressBar_hadis.getVisibility());
		Phone.settle();
		assertNotEquals(daily, a.text_hadis.getText());
		assertEquals(ayet, a.text_ayet.getText());
		assertEquals("Bir Hadis", a.text_gunun_hadisi.getText().toString());
		assertEquals("ContentView {contentType=hadis}", lastAnswersEvent());
		click(a, R.id.icon_hadis_other);
		assertEquals("Bugün Bir Ayet Bir Hadis uygulamasında karşılaştığım Hadis-i Şerif bit.ly/birayetbirhadis",
				shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sharingTheVerseSendsItsSquareImageToTheAppAndCountsTheShare() throws Exception {
		MainActivity a = Phone.launch(true);
		String counter = "ayet=" + a.data_ayet.id;
		// getOrDefault because the server holds no entry for an id until its first share.
		int before = Phone.api.shares.getOrDefault(counter, 0);
		click(a, R.id.icon_ayet_twitter);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals("com.twitter.android", share.getPackage());
		assertEquals("Günün Ayeti bit.ly/birayetbirhadis", share.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "BirAyetBirHadis/upload.png").getPath(), stream.getPath());
		Bitmap image = BitmapFactory.decodeFile(stream.getPath());
		// The image is a square as wide as the verse block.
		assertEquals(a.linear_ayet.getWidth(), image.getWidth());
		assertEquals(image.getWidth(), image.getHeight());
		// A pixel value of 0 is fully transparent black, so a non-zero corner shows the image was
		// drawn with a background.
		assertNotEquals(0, image.getPixel(0, 0));
		// The share also made one request to shared.php?ayet=ID, which the stub server counted.
		assertEquals(before + 1, (int) Phone.api.shares.get(counter));
		assertEquals("Share {method=Twitter, contentType=ayet, contentId=" + a.data_ayet.id + "}", lastAnswersEvent());
	}

	@Test
	public void sharingTheHadithToAnyAppSendsItAndCountsTheShare() throws Exception {
		MainActivity a = Phone.launch(true);
		String counter = "hadis=" + a.data_hadis.id;
		int before = Phone.api.shares.getOrDefault(counter, 0);
		click(a, R.id.icon_hadis_other);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// No package means the share goes to whatever app the user picks.
		assertNull(share.getPackage());
		assertEquals("Günün Hadisi bit.ly/birayetbirhadis", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(before + 1, (int) Phone.api.shares.get(counter));
	}

	@Test
	public void backAsksForARatingAndEvetOpensTheStoreOnce() throws Exception {
		MainActivity a = Phone.launch(true);
		AlertDialog dialog = back(a);
		assertEquals("Siz de oy vererek destek olmak ister misiniz?", shadowOf(dialog).getMessage());
		// BUTTON_NEGATIVE opens the store page and ends the app.
		answer(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Uri.parse("market://details?id=com.welvinix.birayetbirhadis"), shadowOf(a).getNextStartedActivity().getData());
		assertTrue(a.isFinishing());
		// The answer is stored, so back now ends the app without asking again.
		MainActivity again = Phone.launch(true);
		// The latest dialog is still the one from the first launch, proving back showed no new
		// dialog.
		assertSame(dialog, back(again));
		assertTrue(again.isFinishing());
	}

	@Test
	public void hayirStoresTheAnswerAndSimdiDegilStoresNothing() throws Exception {
		MainActivity a = Phone.launch(true);
		// BUTTON_POSITIVE ends the app, logs "Not Now" and writes no preference.
		answer(back(a), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertFalse(rating().contains("rate_control"));
		assertEquals("Rate App {Answer=Not Now}", lastAnswersEvent());
		MainActivity b = Phone.launch(true);
		// BUTTON_NEUTRAL ends the app and stores true under "rate_control".
		answer(back(b), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(b.isFinishing());
		assertTrue(rating().getBoolean("rate_control", false));
	}

	@Test
	public void aShareWaitsUntilTheBlockIsLaidOutAgainAfterAReload() throws Exception {
		MainActivity a = Phone.launch(true);
		a.findViewById(R.id.icon_shuffle_ayet).performClick();
		a.findViewById(R.id.icon_ayet_facebook).performClick();
		// The share tapped while the reload is pending starts nothing; after settle, a second tap
		// reaches the app.
		assertNull(shadowOf(a).getNextStartedActivity());
		Phone.settle();
		click(a, R.id.icon_ayet_facebook);
		assertEquals("com.facebook.katana", shadowOf(a).getNextStartedActivity().getPackage());
	}

	@Test
	public void aShareToAMissingAppSaysSo() throws Exception {
		MainActivity a = Phone.launch(true);
		// Makes startActivity fail when no installed activity matches the intent, as on a phone
		// without Instagram.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(a, R.id.icon_hadis_instagram);
		assertEquals("Instagram uygulamasi bulunamadi", ShadowToast.getTextOfLatestToast());
	}
}
