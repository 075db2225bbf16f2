package com.drabevex.photometer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** What several tests set up: stored sample lists, and screens opened as the app opens them. */
final class Fixtures {

	private Fixtures() {
	}

	static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	static SampleList list(String name, String type, String kit, int gps) throws Exception {
		SampleList list = new SampleList();
		list.setSampleListName(name);
		list.setTestType(type);
		list.setTestKit(kit);
		list.setGpsEnabled(gps);
		list.setId((int) app().getDatabase().createSampleList(list));
		return list;
	}

	/** NewSampleUI for a new sample in {@code list}, as the main screen starts it. */
	static NewSampleUI newSample(SampleList list) {
		Intent intent = new Intent(app(), NewSampleUI.class).putExtra("sampleListId", list.getId());
		return Robolectric.buildActivity(NewSampleUI.class, intent).setup().get();
	}

	/** Makes {@code photometer} the one chosen in Settings. */
	static void choose(String photometer) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_selected_photometer", photometer).commit();
	}

	/** Replies come on the reader thread: runs the main looper until the condition holds. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	static PreferenceFragment settings() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}
}
