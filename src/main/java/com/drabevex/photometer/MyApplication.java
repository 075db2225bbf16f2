package com.drabevex.photometer;

import android.app.Application;

import com.drabevex.photometer.debug.EZDebug;

/**
 * Holds the one DatabaseHelper and the one BluetoothManager that every activity shares, and gives
 * EZDebug the context its toasts need.
 */
public class MyApplication extends Application {

	private DatabaseHelper db;
	private BluetoothManager blueMan;

	@Override
	public void onCreate() {
		super.onCreate();
		EZDebug.RegisterContext(this);
		db = new DatabaseHelper(this);
		blueMan = new BluetoothManager();
	}

	public DatabaseHelper getDatabase() {
		return db;
	}

	public BluetoothManager getBluetoothManager() {
		return blueMan;
	}
}
