/*
 * Runs the app step by step as a command rather than as a check, printing the screen state after
 * the start and after each step. Each step is tried first as a label of a visible dialog button,
 * then as "back", then as a view id name. After each step Phone.settle waits for the loads, and
 * show prints the labelled texts and progress bars, any open dialog, the latest toast, intents
 * started since the last print, the share image, new analytics lines and whether the app is
 * ending.
 */
package com.welvinix.birayetbirhadis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start command, not a test (the test run leaves it out): starts the app on the stub
 * API, takes the steps in -Dsteps (a view id to tap, "back", or a dialog button's label) and
 * prints what a user would see after the start and after each step; -Doffline starts it with no
 * active network.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	MainActivity app;
	/**
	 * How many "Answers" log lines were already printed, so each show prints only the new ones.
	 */
	int logsShown;

	@Test
	public void run() throws Exception {
		app = Phone.launch(System.getProperty("offline") == null);
		show("start");
		// With steps unset, the split gives one empty string, which is skipped, so only the start
		// is shown.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			if (step.isEmpty())
				continue;
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			Button button = null;
			// Walks BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL (-1 down to -3); a later
			// match overwrites an earlier one, so if two labels are equal the neutral button wins.
			for (int which = DialogInterface.BUTTON_POSITIVE; which >= DialogInterface.BUTTON_NEUTRAL; which--)
				if (dialog != null && dialog.isShowing() && step.equals("" + dialog.getButton(which).getText()))
					button = dialog.getButton(which);
			if (button != null)
				button.performClick();
			else if (step.equals("back"))
				app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else
				app.findViewById(app.getResources().getIdentifier(step, "id", app.getPackageName())).performClick();
			Phone.settle();
			show(step);
		}
	}

	void show(String step) {
		System.out.println("===== after " + step);
		showViews(app.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.print("dialog: " + shadowOf(dialog).getMessage() + " |");
			for (int which = DialogInterface.BUTTON_POSITIVE; which >= DialogInterface.BUTTON_NEUTRAL; which--)
				if (dialog.getButton(which).getVisibility() == View.VISIBLE)
					System.out.print(" [" + dialog.getButton(which).getText() + "]");
			System.out.println();
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity removes each intent it returns, so every started intent is
		// printed once.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			System.out.println("intent: " + i.getAction() + " data=" + i.getData() + " package=" + i.getPackage()
					+ " type=" + i.getType() + " extras=" + i.getExtras());
		File image = new File(Environment.getExternalStorageDirectory(), "BirAyetBirHadis/upload.png");
		// The file stays after a share, so it is printed again after every later step.
		if (image.exists())
			System.out.println("share image: " + image + " (" + image.length() + " bytes)");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Answers");
		for (ShadowLog.LogItem log : logs.subList(logsShown, logs.size()))
			System.out.println("Answers: " + log.msg);
		logsShown = logs.size();
		System.out.println("app ended: " + app.isFinishing());
	}

	/**
	 * Walks the view tree depth-first, printing only leaf views that have ids; Buttons are skipped
	 * although they are TextViews.
	 */
	void showViews(View v) {
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				showViews(((ViewGroup) v).getChildAt(i));
		else if (v.getId() != View.NO_ID && v instanceof TextView && !(v instanceof Button))
			System.out.println(app.getResources().getResourceEntryName(v.getId()) + ": " + ((TextView) v).getText());
		else if (v.getId() != View.NO_ID && v instanceof ProgressBar)
			System.out.println(app.getResources().getResourceEntryName(v.getId()) + ": "
					+ (v.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
