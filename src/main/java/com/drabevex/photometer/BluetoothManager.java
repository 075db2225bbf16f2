package com.drabevex.photometer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.drabevex.photometer.debug.EZDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Talks to the paired photometer over an RFCOMM socket (serial port profile). Commands are written
 * as text lines; a reader thread passes every reply line to the current handler as a Message whose
 * data holds the line under "key". A failed connection or write is passed on as "Error".
 */
public class BluetoothManager {

	/** A reply that is a reading: a number, as the photometer answers "test". */
	static final String READING = "-?\\d+(\\.\\d+)?(E-?\\d+)?";

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothDevice device;
	private volatile BluetoothSocket socket;
	private OutputStream outputStream;
	private volatile Handler handler;
	private volatile boolean listening = false;

	/**
	 * @return The names of the bonded devices; empty when the device has no Bluetooth.
	 */
	public Set<String> getAvailableDeviceList(Context context) {
		Set<String> names = new LinkedHashSet<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice bonded : adapter.getBondedDevices()) {
				if (bonded.getName() != null) {
					names.add(bonded.getName());
				}
			}
		}
		return names;
	}

	/**
	 * Finds the photometer chosen in the settings among the bonded devices.
	 *
	 * @return True when Bluetooth is on and the chosen photometer is bonded. Otherwise the user is
	 * asked to turn Bluetooth on, or told that the photometer was not found.
	 */
	public boolean startUp(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(context, "This device has no Bluetooth.", Toast.LENGTH_LONG).show();
			return false;
		}
		if (!adapter.isEnabled()) {
			context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			return false;
		}
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_selected_photometer", "No Photometer Paired");
		for (BluetoothDevice bonded : adapter.getBondedDevices()) {
			if (name.equals(bonded.getName())) {
				// A link to a photometer that is no longer the chosen one is dropped.
				if (!bonded.equals(device)) {
					closeBTSockets();
				}
				device = bonded;
				return true;
			}
		}
		Toast.makeText(context, "Photometer \"" + name + "\" not found. Pair it, then choose it in Settings.", Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * Opens the socket to the photometer found by startUp and starts reading its replies.
	 */
	public void Connect() {
		try {
			final BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			newSocket.connect();
			outputStream = newSocket.getOutputStream();
			final InputStream inputStream = newSocket.getInputStream();
			socket = newSocket;
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					readReplies(newSocket, inputStream);
				}
			}, "PhotometerReader");
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			// The next getReading finds no connection and passes on "Error".
			EZDebug.d("Unable to connect to the photometer", e);
			closeBTSockets();
		}
	}

	private void readReplies(BluetoothSocket from, InputStream inputStream) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "US-ASCII"));
			String line;
			while ((line = reader.readLine()) != null && from == socket) {
				listening = false;
				send(line.trim());
			}
		} catch (IOException e) {
			// A link that is still current has been lost; one closed on purpose ends quietly.
			if (from == socket) {
				EZDebug.d("Lost the photometer", e);
				closeBTSockets();
				send("Error");
			}
		}
	}

	public boolean isConnected() {
		BluetoothSocket current = socket;
		return current != null && current.isConnected();
	}

	public void closeBTSockets() {
		listening = false;
		// Replies of the closed link that no handler has taken yet are dropped with it.
		Handler currentHandler = handler;
		if (currentHandler != null) {
			currentHandler.removeCallbacksAndMessages(null);
		}
		BluetoothSocket current = socket;
		socket = null;
		outputStream = null;
		if (current != null) {
			try {
				current.close();
			} catch (IOException e) {
				EZDebug.d("Unable to close the socket", e);
			}
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Sends a command to the photometer; its reply reaches the handler.
	 */
	public void getReading(String command) {
		try {
			if (outputStream == null) {
				throw new IOException("Not connected");
			}
			listening = true;
			outputStream.write(command.getBytes("US-ASCII"));
			outputStream.flush();
		} catch (IOException e) {
			EZDebug.d("Unable to send " + command.trim(), e);
			listening = false;
			send("Error");
		}
	}

	/**
	 * @return True from a command until its reply, so that a second command is not started.
	 */
	public boolean is_listening() {
		return listening;
	}

	private void send(String data) {
		Handler current = handler;
		if (current != null) {
			Message msg = current.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("key", data);
			msg.setData(bundle);
			current.sendMessage(msg);
		}
	}
}
