/*
 * Runs the app's Bluetooth exchanges against StandInPhotometer, from NewSampleUI,
 * CalibrateActivity and the Settings screen. Each test first pairs a photometer and, where needed,
 * chooses it by name so the app connects to it. The photometer answers on its own thread, so
 * results are awaited with Fixtures.await on a condition. toast() and showed() build those
 * conditions from the toasts the app shows. repliesFirst() queues scripted replies on the socket
 * the app will get next, which lets a test feed the app answers the photometer itself would never
 * give.
 */
package com.drabevex.photometer;

import static com.drabevex.photometer.Fixtures.await;
import static com.drabevex.photometer.Fixtures.choose;
import static com.drabevex.photometer.Fixtures.list;
import static com.drabevex.photometer.Fixtures.newSample;
import static com.drabevex.photometer.Fixtures.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Readings, blanking, calibrating and choosing the photometer, against the stand-in photometer. */
@RunWith(RobolectricTestRunner.class)
public class PhotometerTest {

	/**
	 * Used to reach the BluetoothManager whose connection state and startUp result are checked.
	 */
	private final MyApplication app = Fixtures.app();

	/**
	 * Matches only the latest toast, so it fails if a later toast replaced the one expected.
	 */
	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/**
	 * Matches any toast shown so far in the test, for cases where another toast may follow the
	 * expected one.
	 */
	private static Callable<Boolean> showed(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		};
	}

	/**
	 * Calls the preference's click listener directly. A preference without a listener would throw
	 * a NullPointerException here.
	 */
	private static void click(PreferenceFragment settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/** The photometer's next link starts with {@code replies}, ahead of its own answers. */
	private static void repliesFirst(String replies) throws Exception {
		// pair() bonds exactly one device, so the first bonded device is the photometer.
		BluetoothDevice photometer = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		BluetoothSocket link = photometer.createRfcommSocketToServiceRecord(StandInPhotometer.SERIAL_PORT_UUID);
		// Bytes written to this feeder are what the app reads from the socket. The app gets this
		// same socket next, so these replies come before the photometer's own.
		shadowOf(link).getInputStreamFeeder().write(replies.getBytes("US-ASCII"));
	}

	@Test
	public void aNitrateReadingIsShownAndStored() throws Exception {
		// 500 counts against the unblanked 1000 gives a transmittance of 0.5.
		StandInPhotometer.pair("Field Photometer").insert(500);
		choose("Field Photometer");
		final NewSampleUI ui = newSample(list("Nitrate list", "Nitrate", "Water", 0));
		ui.getSampleReading(null);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ui.newSample.getReading() == 0.5;
			}
		});
		assertEquals("3.24ppm Nitrate-N (Nitrate: Water)", ((TextView) ui.findViewById(R.id.readingText)).getText().toString());
		// The time stamp is taken together with the reading and shown in the time field.
		assertEquals(ui.newSample.getTimeStamp(), ((TextView) ui.findViewById(R.id.dateTimeText)).getText().toString());
		ui.findViewById(R.id.saveButton).performClick();
		// The saved sample comes back to the caller in the result intent under "newSample".
		assertEquals(0.5, ((Sample) shadowOf(ui).getResultIntent().getSerializableExtra("newSample")).getReading(), 0);
	}

	@Test
	public void aPhosphateReadingUsesBankOne() throws Exception {
		// 250 against 1000 gives 0.25. A phosphate list makes the app select bank 1, which a
		// two-bank photometer accepts.
		StandInPhotometer.pair("Field Photometer").insert(250);
		choose("Field Photometer");
		final NewSampleUI ui = newSample(list("Phosphate list", "Phosphate", "Standard", 0));
		ui.getSampleReading(null);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ui.newSample.getReading() == 0.25;
			}
		});
		assertEquals("53.38ppm Phosphate", ((TextView) ui.findViewById(R.id.readingText)).getText().toString());
	}

	@Test
	public void aPhotometerWithoutThePhosphateBankRefusesIt() throws Exception {
		// A one-bank photometer NACKs "select 1", so the bank change fails and no reading is
		// stored.
		StandInPhotometer.pair("Nitrate Only", 1);
		choose("Nitrate Only");
		NewSampleUI ui = newSample(list("Phosphate list", "Phosphate", "Standard", 0));
		ui.getSampleReading(null);
		await(toast("Failed to change banks, please try again."));
		assertEquals(-1, ui.newSample.getReading(), 0);
	}

	@Test
	public void aLinkThatCannotBeOpenedGivesItsToast() throws Exception {
		StandInPhotometer.pair("Field Photometer");
		choose("Field Photometer");
		NewSampleUI ui = newSample(list("Nitrate list", "Nitrate", "Water", 0));
		// The photometer is out of reach: the socket that the app gets next cannot be connected.
		BluetoothDevice photometer = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		// After the close, the connect fails, and the progress dialog is no longer showing.
		photometer.createRfcommSocketToServiceRecord(StandInPhotometer.SERIAL_PORT_UUID).close();
		ui.getSampleReading(null);
		await(toast("Connection Failed"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aReplyAfterTheAckThatIsNotANumberGivesItsToast() throws Exception {
		StandInPhotometer.pair("Field Photometer");
		choose("Field Photometer");
		NewSampleUI ui = newSample(list("Nitrate list", "Nitrate", "Water", 0));
		// An ACK for the bank select followed by text that is not a number in place of the
		// reading.
		repliesFirst("ACK\n#!\n");
		ui.getSampleReading(null);
		await(showed("Error communicating, reboot photometer"));
		// Cancel clears the sample screen before the same kind of reply is tried from the
		// calibrate screen.
		ui.findViewById(R.id.cancelButton).performClick();

		CalibrateActivity calibrate = Robolectric.buildActivity(CalibrateActivity.class).setup().get();
		// The same shape of reply during calibration gives a different toast there.
		repliesFirst("ACK\nError\n");
		calibrate.getCalibrationData(null);
		await(showed("Connection Failed"));
	}

	@Test
	public void blankingFromCalibrateTakesBothBanks() throws Exception {
		StandInPhotometer.pair("Field Photometer");
		choose("Field Photometer");
		CalibrateActivity calibrate = Robolectric.buildActivity(CalibrateActivity.class).setup().get();
		// Two blank calls come before the wait, and the test expects the Both banks blanked toast
		// and the check mark.
		calibrate.blankDevice(null);
		calibrate.blankDevice(null);
		await(toast("Both banks blanked"));
		assertEquals(View.VISIBLE, calibrate.findViewById(R.id.ac_blank_check).getVisibility());
	}

	@Test
	public void calibratingSetsACalibrationPoint() throws Exception {
		StandInPhotometer.pair("Field Photometer").insert(250);
		choose("Field Photometer");
		CalibrateActivity calibrate = Robolectric.buildActivity(CalibrateActivity.class).setup().get();
		calibrate.getCalibrationData(null);
		await(toast("Calibration point set"));
		// calData comes from a 0.25 transmittance and is checked to four places.
		assertEquals(0.1204, calibrate.calData, 0.0001);
		assertEquals(View.VISIBLE, calibrate.findViewById(R.id.ac_cal_check).getVisibility());
		// The progress indicator is hidden once the point is set.
		assertEquals(View.GONE, calibrate.findViewById(R.id.ac_cal_progress).getVisibility());
	}

	@Test
	public void blankingFromSettingsTakesBothBanks() throws Exception {
		StandInPhotometer.pair("Field Photometer");
		choose("Field Photometer");
		click(settings(), "pref_blank_hardware");
		await(toast("Both banks blanked"));
		// Blanking from Settings leaves the link closed when it is done.
		assertFalse(app.getBluetoothManager().isConnected());
	}

	@Test
	public void settingsListThePairedPhotometerThatStartUpFinds() throws Exception {
		StandInPhotometer.pair("Field Photometer");
		// Settings lists the bonded devices' names, and with one paired, that one is selected.
		ListPreference photometers = (ListPreference) settings().findPreference("pref_selected_photometer");
		assertEquals("[Field Photometer]", Arrays.toString(photometers.getEntries()));
		assertEquals("Field Photometer", photometers.getValue());
		assertTrue(app.getBluetoothManager().startUp(app));

		// Choosing a name that no bonded device has makes startUp fail and say why.
		choose("Another Photometer");
		assertFalse(app.getBluetoothManager().startUp(app));
		assertEquals("Photometer \"Another Photometer\" not found. Pair it, then choose it in Settings.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startUpFailsWithNothingPairedOrBluetoothOff() throws Exception {
		// Bluetooth is on but nothing is paired, so the list holds a single placeholder entry and
		// startUp fails.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PreferenceFragment settings = settings();
		ListPreference photometers = (ListPreference) settings.findPreference("pref_selected_photometer");
		assertEquals("[No Photometer Paired]", Arrays.toString(photometers.getEntries()));
		assertFalse(app.getBluetoothManager().startUp(settings.getActivity()));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(app.getBluetoothManager().startUp(settings.getActivity()));
		// With Bluetooth off, startUp fails and asks to enable it, through the activity passed to
		// it.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(settings.getActivity()).getNextStartedActivity().getAction());
	}
}
