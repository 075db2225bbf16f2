package com.drabevex.photometer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * STAND-IN for the photometer device at the far end of the Bluetooth link; it is not part of the
 * app. Under Robolectric it pairs itself (Bluetooth on, one bonded device with its name), takes the
 * RFCOMM socket that the app connects to, and answers the app's protocol on that link's thread:
 * "select N" ACKs banks 0 (nitrate) and 1 (phosphate) of a two-bank photometer and NACKs others;
 * "blank" stores the light level of the sample now inserted as the selected bank's blank, ACK;
 * "test" answers the transmittance of that sample, its light level divided by the bank's blank
 * (an unblanked bank compares with the lamp's FULL_SCALE level); anything else is NACKed.
 * Like the device, it takes a new connection each time: once the app has connected, the next
 * socket that the app asks for is a new one, served on a thread of its own with the same banks.
 */
public class StandInPhotometer {

	/** The lamp's level with nothing in the light path, in detector counts. */
	public static final double FULL_SCALE = 1000;

	static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final double[] blanks;
	private final BluetoothDevice device;
	private volatile double sampleLevel = FULL_SCALE;
	private int selectedBank = -1;

	private StandInPhotometer(int banks, BluetoothDevice device) {
		blanks = new double[banks];
		Arrays.fill(blanks, FULL_SCALE);
		this.device = device;
	}

	/** Pairs a two-bank photometer named {@code name} and starts answering. */
	public static StandInPhotometer pair(String name) throws IOException {
		return pair(name, 2);
	}

	public static StandInPhotometer pair(String name, int banks) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		StandInPhotometer photometer = new StandInPhotometer(banks, device);
		photometer.serveNextConnection();
		return photometer;
	}

	/** Serves the socket that the app gets next from the device, on a thread of its own. */
	private void serveNextConnection() throws IOException {
		final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve(socket);
			}
		}, "StandInPhotometer");
		thread.setDaemon(true);
		thread.start();
	}

	/** Puts a sample in the light path: {@code level} is the light that passes it. */
	public void insert(double level) {
		sampleLevel = level;
	}

	private void serve(BluetoothSocket link) {
		try {
			while (!link.isConnected()) {
				Thread.sleep(5);
			}
			// Robolectric hands out one shared socket: once the app has this one, the next is new.
			ShadowBluetoothDevice.reset();
			serveNextConnection();
			ShadowBluetoothSocket socket = shadowOf(link);
			BufferedReader commands = new BufferedReader(new InputStreamReader(socket.getOutputStreamSink(), "US-ASCII"));
			OutputStream replies = socket.getInputStreamFeeder();
			String command;
			while ((command = commands.readLine()) != null) {
				replies.write((answer(command.trim()) + "\n").getBytes("US-ASCII"));
				replies.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the app side of the pipe is gone, or the wait was stopped: nothing left to answer
		}
	}

	private synchronized String answer(String command) {
		if (command.startsWith("select ")) {
			try {
				int bank = Integer.parseInt(command.substring(7).trim());
				if (bank >= 0 && bank < blanks.length) {
					selectedBank = bank;
					return "ACK";
				}
			} catch (NumberFormatException e) {
				// not a bank number
			}
			return "NACK";
		}
		if (selectedBank < 0) {
			return "NACK";
		}
		if (command.equals("blank")) {
			blanks[selectedBank] = sampleLevel;
			return "ACK";
		}
		if (command.equals("test")) {
			return String.valueOf(sampleLevel / blanks[selectedBank]);
		}
		return "NACK";
	}
}
