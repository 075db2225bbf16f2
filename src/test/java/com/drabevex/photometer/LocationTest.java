package com.drabevex.photometer;

import static com.drabevex.photometer.Fixtures.list;
import static com.drabevex.photometer.Fixtures.newSample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A sample's GPS location, through NewSampleUI and MyLocation. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private final LocationManager locationManager = (LocationManager) Fixtures.app().getSystemService(Context.LOCATION_SERVICE);

	@Test
	public void theFirstFixIsShownAndStored() throws Exception {
		SampleList list = list("List", "Nitrate", "Water", 1);
		NewSampleUI ui = newSample(list);
		ui.findViewById(R.id.gpsLocButton).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(122.25);
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("(45.5, 122.25)", ((TextView) ui.findViewById(R.id.gpsLocText)).getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ui.findViewById(R.id.saveButton).performClick();
		Sample saved = (Sample) shadowOf(ui).getResultIntent().getSerializableExtra("newSample");
		assertEquals(45.5, saved.getLatitude(), 0);
		assertEquals(122.25, saved.getLongitude(), 0);

		// Opened again to edit it, the sample shows its location.
		Intent edit = new Intent(Fixtures.app(), NewSampleUI.class).putExtra("sampleListId", list.getId()).putExtra("sampleToEdit", saved);
		ui = Robolectric.buildActivity(NewSampleUI.class, edit).setup().get();
		assertEquals("(45.5, 122.25)", ((TextView) ui.findViewById(R.id.gpsLocText)).getText().toString());
	}

	@Test
	public void noFixInTimeGivesTheLastKnownLocationOrItsToast() throws Exception {
		NewSampleUI ui = newSample(list("List", "Nitrate", "Water", 1));
		ui.findViewById(R.id.gpsLocButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyLocation.TIMEOUT_MS - 1));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("Unable to get current location.", ShadowToast.getTextOfLatestToast());
		assertEquals("No set GPS location", ((TextView) ui.findViewById(R.id.gpsLocText)).getText().toString());

		Location last = new Location(LocationManager.NETWORK_PROVIDER);
		last.setLatitude(10);
		last.setLongitude(20);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
		ui.findViewById(R.id.gpsLocButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyLocation.TIMEOUT_MS));
		assertEquals("(10.0, 20.0)", ((TextView) ui.findViewById(R.id.gpsLocText)).getText().toString());
	}

	@Test
	public void aListWithoutGpsHidesTheLocation() throws Exception {
		NewSampleUI ui = newSample(list("List", "Nitrate", "Water", 0));
		assertEquals(View.GONE, ui.findViewById(R.id.gpsLocButton).getVisibility());
		assertEquals(View.GONE, ui.findViewById(R.id.gpsLocText).getVisibility());
	}
}
