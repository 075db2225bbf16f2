/*
 * Checks two things opened from Settings: the custom range dialog, and the debug log the app
 * gathers and sends as a bug report. click() calls a preference's listener and idles the main
 * looper so the dialog it opens is showing. It then returns the latest dialog. The range test
 * saves values for one test type, reopens the dialog to see them again, and checks that
 * DatabaseHelper.convertReading uses them. The debug tests check that EZDebug errors reach the
 * main thread as a toast and that the report file is written and sent.
 */
package com.drabevex.photometer;

import static com.drabevex.photometer.Fixtures.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.drabevex.photometer.debug.DebugLogSend;
import com.drabevex.photometer.debug.EZDebug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The custom range dialog and the bug report, opened from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final MyApplication app = Fixtures.app();

	/**
	 * The dialog is only shown after the looper runs, so the idle must come before
	 * getLatestDialog.
	 */
	private static Dialog click(PreferenceFragment settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads one of the dialog's EditText fields as a string.
	 */
	private static String text(Dialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void aCustomRangeIsSavedShownAgainAndUsed() throws Exception {
		PreferenceFragment settings = settings();
		Dialog dialog = click(settings, "pref_custom_range");
		// The first page's defaults, shown as doubles.
		assertEquals("0.0", text(dialog, R.id.crpd_min_value_edit_text));
		assertEquals("10.0", text(dialog, R.id.crpd_max_value_edit_text));
		((ViewPager) dialog.findViewById(R.id.crpd_test_type_pager)).setCurrentItem(1, false);
		((EditText) dialog.findViewById(R.id.crpd_min_value_edit_text)).setText("1");
		((EditText) dialog.findViewById(R.id.crpd_max_value_edit_text)).setText("40");
		// Valid values close the dialog.
		dialog.findViewById(R.id.crpd_ok_button).performClick();
		assertFalse(dialog.isShowing());

		dialog = click(settings, "pref_custom_range");
		((ViewPager) dialog.findViewById(R.id.crpd_test_type_pager)).setCurrentItem(1, false);
		// Reopening shows the saved values as doubles, 1 becoming 1.0, once page 1 is selected
		// again.
		assertEquals("1.0", text(dialog, R.id.crpd_min_value_edit_text));
		assertEquals("40.0", text(dialog, R.id.crpd_max_value_edit_text));
		// A cleared field is not saved: the dialog stays open and says why.
		((EditText) dialog.findViewById(R.id.crpd_max_value_edit_text)).setText("");
		dialog.findViewById(R.id.crpd_ok_button).performClick();
		// The refused save keeps the dialog open and shows a toast.
		assertTrue(dialog.isShowing());
		assertEquals("Enter a number for both the minimum and the maximum.", ShadowToast.getTextOfLatestToast());
		// Phosphate with the Custom kit now converts using the saved range. Nitrate still reads as
		// it does for the Water kit elsewhere, 3.24 for 0.5, so the saved phosphate range does not
		// change it.
		assertEquals("53.47ppm Phosphate", DatabaseHelper.convertReading(0.5, "Phosphate", "Custom"));
		assertEquals("3.24ppm Nitrate-N", DatabaseHelper.convertReading(0.5, "Nitrate", "Custom"));
	}

	@Test
	public void anErrorLoggedOffTheMainThreadAsksForABugReport() throws Exception {
		// Captures anything EZDebug.e throws on the worker, because an exception there would not
		// fail the test by itself.
		final Throwable[] thrown = new Throwable[1];
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EZDebug.e("worker failed");
				} catch (Throwable t) {
					thrown[0] = t;
				}
			}
		});
		worker.start();
		worker.join();
		// Logging an error from a thread without a looper must not throw.
		assertNull(thrown[0]);
		// The toast only appears after the main looper runs, so it is shown through the main
		// thread, not from the worker.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("A non-fatal error has occurred. Please generate a bug report from the Settings menu", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBugReportHoldsTheAppsLogAndIsSent() throws Exception {
		// Runs a database query first so the log could hold it. The report must not contain that
		// SQL.
		app.getDatabase().getAllSampleLists();
		PreferenceFragment settings = settings();
		click(settings, "pref_dev_submit");
		Intent sendLog = shadowOf(settings.getActivity()).getNextStartedActivity();
		// Resolving the intent through the package manager shows that the app's manifest routes it
		// to DebugLogSend.
		assertEquals(DebugLogSend.class.getName(),
				app.getPackageManager().resolveActivity(sendLog, 0).activityInfo.name);

		DebugLogSend report = Robolectric.buildActivity(DebugLogSend.class, sendLog).setup().get();
		report.findViewById(R.id.debugbutton).performClick();
		Intent mail = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attached file is written under the public Downloads folder, then read back.
		File file = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(file.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The report begins with device and app details, followed by the log entries under their
		// tags.
		assertTrue(text, text.startsWith("Android version: 35\nDevice: "));
		assertTrue(text, text.contains("App version: 1\nBuild number: 1.0"));
		assertTrue(text, text.contains("[ D/EZDebug ]\nSettingsFragment: Begin populate_photometer_list"));
		assertFalse(text, text.contains("SELECT * FROM sample_lists"));
		// Sending the report also closes the screen.
		assertTrue(report.isFinishing());
	}
}
