/*
 * Drives MainActivity and the screens it starts the way a user would, then checks both what the
 * screens show and the rows in DatabaseHelper. Each test seeds its lists and samples before
 * launch(), so the lists view is filled from them when the main screen first builds. Robolectric
 * only records the child activities the main screen starts. follow() builds the recorded child
 * from its intent, and giveBack() hands that child's result back to main. The calls must run in
 * the order launch, follow, then giveBack. tapRow() counts rows the way the expanded list shows
 * them, with each group followed by its samples: Pond at 0, its S1 at 1, the next group at 2.
 */
package com.drabevex.photometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.drabevex.photometer.Fixtures.await;
import static com.drabevex.photometer.Fixtures.choose;
import static com.drabevex.photometer.Fixtures.list;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.drabevex.photometer.debug.EZDebug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

/** The main screen's jobs, driven through the activities as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Shared by the seeding helpers and by the assertions that read back what the screens saved.
	 */
	private DatabaseHelper db;
	/**
	 * Set only by launch(). follow, giveBack and tapRow all read it, so each test must launch
	 * before using them.
	 */
	private MainActivity main;

	@Before
	public void start() {
		// Fetched before every test so that seeding and assertions use this test's application and
		// its database.
		db = Fixtures.app().getDatabase();
	}

	private MainActivity launch() {
		// setup() takes the activity through create, start and resume, so the lists view is
		// already filled when this returns.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return main;
	}

	/** Starts the activity that the main screen asked for and hands it to the caller. */
	private <T extends Activity> T follow(Class<T> type) {
		// Each call takes the oldest unread started intent off Robolectric's queue. Two menu
		// clicks followed by two follow calls therefore pair up in the same order.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The child is built with the very intent main sent, so it sees main's extras, such as
		// which list or sample to work on.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Returns what the finished activity set as its result to the main screen. */
	private void giveBack(Activity child) {
		// A result only exists once the child has finished itself, through save or cancel.
		assertTrue(child.isFinishing());
		// receiveResult matches child.getIntent(), the intent main started, to find main's request
		// code, then calls main's onActivityResult with the child's code and data.
		shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Taps row {@code position} of the lists and picks {@code item} from the dialog it opens. */
	private void tapRow(int position, int item) {
		// The tests use these dialog items: on a list row, 0 adds a sample, 1 edits the list, 2
		// exports it and 3 deletes it; on a sample row, 0 edits the sample and 1 deletes it.
		ExpandableListView lists = (ExpandableListView) main.findViewById(R.id.sampleListsView);
		lists.performItemClick(null, position, 0);
		// Picks the item by index from whatever dialog the tap opened last.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private Sample sample(SampleList list, String name, double reading) throws Exception {
		// The 0 id is only held until createSample returns the row id, which is cast to int and
		// set below. The fixed time stamp lets the export test match the exact CSV text.
		Sample sample = new Sample(0, list.getId(), name, reading, 0, 0, "Mon Jun 03 10:00:00 UTC 2024");
		sample.setId((int) db.createSample(sample, list.getId()));
		return sample;
	}

	@Test
	public void startShowsTheListsAndOpensEveryScreenFromTheMenu() throws Exception {
		SampleList field = list("Field", "Nitrate", "Water", 0);
		sample(field, "S1", 0.5);
		launch();
		ExpandableListView lists = (ExpandableListView) main.findViewById(R.id.sampleListsView);
		// A group shows its name, and its info reads "test type: test kit".
		assertEquals("{name=Field, info=Nitrate: Water}", lists.getExpandableListAdapter().getGroup(0).toString());
		// The stored transmittance of 0.5 is shown converted for the list's test type and kit.
		assertEquals("3.24ppm Nitrate-N (Nitrate: Water)", ((java.util.Map<?, ?>) lists.getExpandableListAdapter().getChild(0, 0)).get("info"));
		// The test expects the toast to appear once the main screen has launched, so EZDebug can
		// show toasts by then.
		EZDebug.t("context registered");
		assertEquals("context registered", ShadowToast.getTextOfLatestToast());

		shadowOf(main).clickMenuItem(R.id.action_new_sample_list);
		follow(NewSampleListUI.class);
		shadowOf(main).clickMenuItem(R.id.action_calibrate);
		follow(CalibrateActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = follow(SettingsActivity.class);
		// Runs the pending work on the main looper so the settings fragment is attached before the
		// fragments are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, settings.getFragmentManager().getFragments().size());
	}

	@Test
	public void createASampleListWithItsNameChecks() throws Exception {
		// A list named Taken already exists so that the second save runs into the duplicate-name
		// check.
		list("Taken", "Nitrate", "Water", 1);
		launch();
		shadowOf(main).clickMenuItem(R.id.action_new_sample_list);
		NewSampleListUI ui = follow(NewSampleListUI.class);
		Button save = (Button) ui.findViewById(R.id.saveButton);

		// The name field starts empty, so the first save is refused for having no letter or
		// number.
		save.performClick();
		assertEquals("Sample name must contain at least one letter or number.", ShadowToast.getTextOfLatestToast());
		((EditText) ui.findViewById(R.id.sampleListNameEditField)).setText("Taken");
		save.performClick();
		assertEquals("Name already exists in database, please enter a different name.", ShadowToast.getTextOfLatestToast());
		// A refused name keeps the screen open, so the user can correct it.
		assertFalse(ui.isFinishing());

		((EditText) ui.findViewById(R.id.sampleListNameEditField)).setText("Creek");
		// With the left button pressed and the pager on page 2, the saved list is Phosphate with
		// Low Range, as asserted below.
		ui.findViewById(R.id.nslu_left_button).performClick();
		ui.viewPager.setCurrentItem(2);
		// This one click ends with gpsEnabled 0 for a new list, while the same click in
		// editASampleList, on a box shown unchecked, ends with 1.
		ui.findViewById(R.id.gpsCheckBox).performClick();
		save.performClick();
		// The result code the test expects after creating a list; editing a list gives 365
		// instead.
		assertEquals(355, shadowOf(ui).getResultCode());
		giveBack(ui);

		SampleList creek = db.getSampleListByName("Creek");
		assertEquals("Phosphate", creek.getTestType());
		assertEquals("Low Range", creek.getTestKit());
		assertEquals(0, creek.getGpsEnabled());
		// Once main receives the result, it lists the new group next to Taken.
		assertEquals(2, ((ExpandableListView) main.findViewById(R.id.sampleListsView)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void editASampleList() throws Exception {
		list("Pond", "Nitrate", "Soil", 0);
		launch();
		// Item 1 on a list row opens NewSampleListUI filled from that list instead of empty.
		tapRow(0, 1);
		NewSampleListUI ui = follow(NewSampleListUI.class);
		CheckBox gps = (CheckBox) ui.findViewById(R.id.gpsCheckBox);
		assertFalse(gps.isChecked());
		gps.performClick();
		ui.findViewById(R.id.saveButton).performClick();
		assertEquals(365, shadowOf(ui).getResultCode());
		giveBack(ui);
		SampleList pond = db.getSampleListByName("Pond");
		assertEquals(1, pond.getGpsEnabled());
		// Fields the user did not touch keep their stored values.
		assertEquals("Soil", pond.getTestKit());
	}

	@Test
	public void addASampleWithItsNameChecks() throws Exception {
		SampleList pond = list("Pond", "Nitrate", "Water", 0);
		// A sample named Dup already exists so that renaming to Dup runs into the per-list
		// duplicate check.
		sample(pond, "Dup", 0.5);
		launch();
		tapRow(0, 0);
		NewSampleUI ui = follow(NewSampleUI.class);
		EditText name = (EditText) ui.findViewById(R.id.sampleNameEditField);
		// The default name is Sample 1 even though the list already holds one sample.
		assertEquals("Sample 1", name.getText().toString());

		name.requestFocus();
		name.setText(" ");
		ui.findViewById(R.id.dateTimeText).requestFocus();
		// The name is checked when focus leaves the field. A refused name is put back to the last
		// accepted one.
		assertEquals("Sample name must contain at least one letter or number.", ShadowToast.getTextOfLatestToast());
		assertEquals("Sample 1", name.getText().toString());
		// Focusing the time field opened the date and time picker, which has to be dismissed
		// before the name is focused again.
		ShadowDialog.getLatestDialog().dismiss();
		name.requestFocus();
		name.setText("Dup");
		ui.findViewById(R.id.dateTimeText).requestFocus();
		assertEquals("Name already exists in this list, please enter a different name.", ShadowToast.getTextOfLatestToast());
		assertEquals("Sample 1", name.getText().toString());

		// Save while the field still has focus checks the name too.
		name.requestFocus();
		name.setText("Dup");
		// A save while the field still has focus runs the same check, refuses Dup and saves under
		// the accepted name.
		ui.findViewById(R.id.saveButton).performClick();
		assertEquals("Name already exists in this list, please enter a different name.", ShadowToast.getTextOfLatestToast());
		// The save still ends the screen with a result.
		assertEquals(334, shadowOf(ui).getResultCode());
		giveBack(ui);
		Sample stored = db.getSample("Sample 1", pond.getId());
		// No reading was taken, so the sample is stored with a reading of -1.
		assertEquals(-1, stored.getReading(), 0);
		assertEquals(2, ((ExpandableListView) main.findViewById(R.id.sampleListsView)).getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void twoSamplesInARowEachGetAReading() throws Exception {
		SampleList pond = list("Pond", "Nitrate", "Water", 0);
		// A two-bank photometer whose blanks start at FULL_SCALE, 1000.
		StandInPhotometer photometer = StandInPhotometer.pair("Field Photometer");
		// Selects the photometer by the name it was paired under, so the app connects to it.
		choose("Field Photometer");
		launch();
		double[] levels = {500, 250};
		String[] shown = {"3.24ppm Nitrate-N (Nitrate: Water)", "7.39ppm Nitrate-N (Nitrate: Water)"};
		for (int i = 0; i < 2; i++) {
			// 500 of 1000 counts gives a transmittance of 0.5, and 250 gives 0.25.
			photometer.insert(levels[i]);
			tapRow(0, 0);
			final NewSampleUI ui = follow(NewSampleUI.class);
			TextView reading = (TextView) ui.findViewById(R.id.readingText);
			// Same as tapping the reading button. The view argument is not needed.
			ui.getSampleReading(null);
			// The reading comes back on the link's thread, so the test polls until it leaves -1,
			// its value before any reading.
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ui.newSample.getReading() != -1;
				}
			});
			assertEquals(shown[i], reading.getText().toString());
			// Save closes the link: the next reading opens a new one.
			ui.findViewById(R.id.saveButton).performClick();
			giveBack(ui);
		}
		// Samples are stored as the raw transmittance, and names count up from Sample 1.
		assertEquals(0.5, db.getSample("Sample 1", pond.getId()).getReading(), 0);
		assertEquals(0.25, db.getSample("Sample 2", pond.getId()).getReading(), 0);
	}

	@Test
	public void editASampleAndSetItsTime() throws Exception {
		SampleList pond = list("Pond", "Nitrate", "Water", 0);
		Sample s1 = sample(pond, "S1", 0.5);
		launch();
		// Row 1 is S1 under the expanded Pond group, and item 0 on a sample row opens it for
		// editing.
		tapRow(1, 0);
		NewSampleUI ui = follow(NewSampleUI.class);
		// An existing sample opens with its stored reading shown converted.
		assertEquals("3.24ppm Nitrate-N (Nitrate: Water)", ((TextView) ui.findViewById(R.id.readingText)).getText().toString());

		EditText dateTime = (EditText) ui.findViewById(R.id.dateTimeText);
		// Focusing the field opens the picker dialog, which is the latest dialog here.
		dateTime.requestFocus();
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2024, 4, 6);
		((TimePicker) picker.findViewById(R.id.dtdTimePicker)).setCurrentHour(7);
		((TimePicker) picker.findViewById(R.id.dtdTimePicker)).setCurrentMinute(8);
		picker.findViewById(R.id.dtdSaveButton).performClick();
		// GregorianCalendar counts months from zero, as DatePicker.updateDate does, and seconds
		// are 0. The field should then hold Date.toString of the picked moment.
		String picked = new GregorianCalendar(2024, 4, 6, 7, 8, 0).getTime().toString();
		assertEquals(picked, dateTime.getText().toString());

		ui.findViewById(R.id.saveButton).performClick();
		giveBack(ui);
		// The stored time stamp is exactly the text shown in the field.
		assertEquals(picked, db.getSample(s1.getId()).getTimeStamp());

		tapRow(1, 0);
		ui = follow(NewSampleUI.class);
		// Rounded down to a whole second because Date.toString drops milliseconds. For example,
		// 12345 ms becomes 12000, so a stamp taken within that same second still passes the >=
		// check.
		long before = System.currentTimeMillis() / 1000 * 1000;
		// Sets the sample's time to now, which the assertion further down relies on.
		ui.getDateTimeInfo(null);
		EditText name = (EditText) ui.findViewById(R.id.sampleNameEditField);
		name.requestFocus();
		name.setText("Renamed");
		ui.findViewById(R.id.saveButton).performClick();
		giveBack(ui);
		// The stored stamp is Date.toString text, which new Date(String) parses back.
		assertTrue(new java.util.Date(db.getSample(s1.getId()).getTimeStamp()).getTime() >= before);
		assertEquals("Renamed", db.getSample(s1.getId()).getSampleName());
	}

	@Test
	public void exportAListAsCSV() throws Exception {
		SampleList pond = list("Pond", "Nitrate", "Water", 0);
		sample(pond, "S1", 0.5);
		// A sample in a second list with a reading of -1, meaning none was taken, which makes that
		// list unexportable.
		Sample unread = sample(list("Lake", "Nitrate", "Water", 0), "S2", -1);
		launch();
		// The started activity is a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT.
		tapRow(0, 2);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// A header line, then one line per sample with its reading converted and its stamp as
		// stored.
		assertEquals("sample_name, reading, time_stamp\nS1, 3.24ppm Nitrate-N (Nitrate: Water), Mon Jun 03 10:00:00 UTC 2024\n",
				send.getStringExtra(Intent.EXTRA_TEXT));

		// Flat row 2 is Lake, after Pond and S1. The export is refused and nothing is started.
		tapRow(2, 2);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Every sample needs a name, a reading"));
		// A refused export leaves the data unchanged.
		assertEquals(-1, db.getSample(unread.getId()).getReading(), 0);
	}

	@Test
	public void deleteASampleThenAListWithItsSamples() throws Exception {
		SampleList pond = list("Pond", "Nitrate", "Water", 0);
		Sample s1 = sample(pond, "S1", 0.5);
		sample(pond, "S2", 0.4);
		launch();
		// Row 1 is S1, and item 1 on a sample row deletes it. S2 stays in the list.
		tapRow(1, 1);
		List<Sample> left = db.getAllSamplesByListId(pond.getId());
		assertEquals(1, left.size());
		assertEquals("S2", left.get(0).getSampleName());
		assertFalse(db.getAllSamples().contains(s1));

		// Item 3 on the Pond row deletes the list and every sample in it, and the view shows no
		// groups afterwards.
		tapRow(0, 3);
		assertTrue(db.getAllSampleLists().isEmpty());
		assertTrue(db.getAllSamples().isEmpty());
		assertEquals(0, ((ExpandableListView) main.findViewById(R.id.sampleListsView)).getExpandableListAdapter().getGroupCount());
	}
}
