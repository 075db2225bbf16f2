package com.drabevex.photometer;

import android.content.Context;
import android.preference.Preference;

/**
 * A preference that shows a reading taken from the photometer as its summary.
 */
public class PhotometerPreference extends Preference {

	public PhotometerPreference(Context context) {
		super(context);
	}

	public void setReading(float reading) {
		setSummary(String.valueOf(reading));
	}
}
