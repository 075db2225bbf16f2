/*
 * Prints a text snapshot of the main screen and asserts nothing. It pairs a photometer named by
 * the photometer.name system property, or "Photometer 1", launches MainActivity and prints each
 * list with its samples indented beneath it. It prints a note when there are no lists, then the
 * options menu's titles.
 */
package com.drabevex.photometer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app in its host, Robolectric, as a user would: pairs the stand-in photometer, launches
 * the manifest's launcher activity and prints what the screen shows. Run it alone with
 * {@code mvn -B test -Dtest=RunApp}; it is not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		String name = System.getProperty("photometer.name", "Photometer 1");
		StandInPhotometer.pair(name);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + activity.getTitle() + " (paired photometer: " + name + ")");
		// Runs work posted to the main looper so the adapter is read after it.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListAdapter lists = ((ExpandableListView) activity.findViewById(R.id.sampleListsView)).getExpandableListAdapter();
		for (int group = 0; group < lists.getGroupCount(); group++) {
			System.out.println("   " + lists.getGroup(group));
			for (int child = 0; child < lists.getChildrenCount(group); child++) {
				System.out.println("      " + lists.getChild(group, child));
			}
		}
		if (lists.getGroupCount() == 0) {
			System.out.println("   (no sample lists yet)");
		}
		// RoboMenu takes the menu the activity inflates, so its titles can be read without a
		// visible action bar.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("   menu: " + menu.getItem(i).getTitle());
		}
	}
}
