package com.drabevex.photometer;

import static com.drabevex.photometer.DatabaseHelper.convertReading;
import static com.drabevex.photometer.Fixtures.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DatabaseHelper's rules: reading conversion, sample names, validation on export, the getters. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private DatabaseHelper db;

	@Before
	public void start() {
		db = Fixtures.app().getDatabase();
	}

	private Sample sample(SampleList list, String name, double reading, double latitude, double longitude) throws Exception {
		Sample sample = new Sample(0, list.getId(), name, reading, latitude, longitude, "t");
		sample.setId((int) db.createSample(sample, list.getId()));
		return sample;
	}

	@Test
	public void convertsAReadingForEveryKit() {
		assertEquals("0.301 AU", convertReading(0.5, "Nitrate", "Absorbance"));
		assertEquals("3.24ppm Nitrate-N (Nitrate: Water)", convertReading(0.5, "Nitrate", "Water"));
		assertEquals("3.24ppm Nitrate-N (Nitrate: Water)", convertReading(2, "nitrate", "water"));
		assertEquals("16.19ppm Nitrate-N (Nitrate: Soil)", convertReading(0.5, "Nitrate", "Soil"));
		assertEquals("323.72ppm Nitrate-N (Nitrate: Plant)", convertReading(0.5, "Nitrate", "Plant"));
		assertEquals("647.44ppm Nitrate-N (Nitrate: Forage)", convertReading(0.5, "Nitrate", "Forage"));
		assertEquals("0.65ppm Nitrate-N (Nitrate: Low Range)", convertReading(0.5, "Nitrate", "Low Range Water"));
		assertEquals("64.74ppm Nitrate-N (Nitrate: High Soil)", convertReading(0.5, "Nitrate", "High Soil"));
		assertEquals("3.24ppm Nitrate-N", convertReading(0.5, "Nitrate", "Custom"));
		assertEquals("0.0ppm Nitrate-N (Nitrate: Water)", convertReading(0, "Nitrate", "Water"));
		assertEquals("Error", convertReading(0.5, "Nitrate", "Unknown"));

		assertEquals("0.301 AU", convertReading(0.5, "Phosphate", "Absorbance"));
		assertEquals("26.74ppm Phosphate", convertReading(0.5, "Phosphate", "Standard"));
		assertEquals("6.17ppm Phosphate", convertReading(0.5, "Phosphate", "Low Range"));
		assertEquals("13.37ppm Phosphate", convertReading(0.5, "Phosphate", "Custom"));
		assertEquals("0.0ppm Phosphate", convertReading(0, "Phosphate", "Standard"));

		assertEquals("n/a", convertReading(-1, "Nitrate", "Water"));
		assertEquals("Error", convertReading(0.5, "Chloride", "Water"));
	}

	@Test
	public void simplifiedReadingsKeepTwoSignificantDigits() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_format_simplify", true).commit();
		assertEquals("3.2ppm Nitrate-N (Nitrate: Water)", convertReading(0.5, "Nitrate", "Water"));
		assertEquals("27.0ppm Phosphate", convertReading(0.5, "Phosphate", "Standard"));
		assertEquals("0.0ppm Phosphate", convertReading(1.5, "Phosphate", "Standard"));
	}

	@Test
	public void uniqueSampleNamesTakeTheNextFreeNumber() throws Exception {
		SampleList numbered = list("Numbered", "Nitrate", "Water", 0);
		assertEquals("Sample 1", db.uniqueNameForSampleInList(numbered.getId()));
		sample(numbered, "Sample 1", 0.5, 0, 0);
		sample(numbered, "sample4", 0.5, 0, 0);
		assertEquals("Sample 5", db.uniqueNameForSampleInList(numbered.getId()));

		SampleList named = list("Named", "Nitrate", "Water", 0);
		sample(named, "Samples from the creek", 0.5, 0, 0);
		assertEquals("Sample 1", db.uniqueNameForSampleInList(named.getId()));
	}

	@Test
	public void exportRequiresALocationOnlyWhenGpsIsOn() throws Exception {
		SampleList gps = list("GPS", "Nitrate", "Water", 1);
		sample(gps, "S1", 0.5, 45.5, -122.5);
		assertEquals("sample_name, reading, latitude, longitude, time_stamp\nS1, 3.24ppm Nitrate-N (Nitrate: Water), 45.5, -122.5, t\n",
				db.generateCSV(gps.getId()));
		sample(gps, "S2", 0.5, 181, 91);
		assertEquals("Error", db.generateCSV(gps.getId()));

		SampleList noGps = list("No GPS", "Nitrate", "Water", 0);
		sample(noGps, "S1", 0.5, 181, 91);
		assertEquals("sample_name, reading, time_stamp\nS1, 3.24ppm Nitrate-N (Nitrate: Water), t\n", db.generateCSV(noGps.getId()));
	}

	@Test
	public void aSampleWithoutANameIsInvalid() {
		assertFalse(new Sample(1).validate(0));
	}

	@Test
	public void anEmptyReadingIsReadBackAsZero() throws Exception {
		SampleList list = list("L", "Nitrate", "Water", 0);
		ContentValues values = new ContentValues();
		values.put("sample_list_id", list.getId());
		values.put("sample_name", "Empty");
		values.putNull("reading");
		long id = db.getWritableDatabase().insert("samples", null, values);
		assertEquals(0, db.getSample(id).getReading(), 0);
	}

	@Test
	public void gettersFindTheStoredRows() throws Exception {
		SampleList water = list("Water list", "Nitrate", "Water", 0);
		list("Soil list", "Nitrate", "Soil", 1);
		sample(water, "S1", 0.25, 1, 2);

		assertEquals("Water list", db.getSampleLists("Nitrate", "Water").get(0).getSampleListName());
		assertEquals(1, db.getSampleLists("Nitrate", "Soil").size());
		assertEquals(1, db.getSampleListByName("Soil list").getGpsEnabled());
		assertNull(db.getSampleListByName("Missing").getSampleListName());
		assertEquals(0.25, db.getSample("S1").getReading(), 0);
		assertEquals(water.getId(), db.getSample("S1", water.getId()).getSampleListId());
		assertNull(db.getSample("S1", water.getId() + 1));
		assertEquals(2, db.getAllSamples().get(0).getLongitude(), 0);
	}
}
