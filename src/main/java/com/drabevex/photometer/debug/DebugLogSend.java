package com.drabevex.photometer.debug;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.drabevex.photometer.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows a title-less screen that writes the filtered log to a file as soon as it is created; its
 * button sends that report and closes the screen.
 */
public class DebugLogSend extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touches outside the window do not dismiss it, so the button is the only way out.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_debug_log_send);
		Button b = (Button) findViewById(R.id.debugbutton);
		b.setOnClickListener(this);
		// Runs on every creation, so the report file is rewritten each time the activity starts.
		extractLogToFile();
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_debug_log_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		EZDebug.d("Enter onClick");
		
		sendLogFile();
		// we're done here
		this.finish();
		
		EZDebug.d("Leave onClick");
	}
	
	private void sendLogFile() {
		EZDebug.d("Enter sendLogFile");
		String fullName = extractLogToFile();
		if (fullName == null) {
			EZDebug.e("fullName = null");
			return;
		}
		
		EZDebug.d("Launching Intent to mail");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"log@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "MyApp log file");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fullName));
		intent.putExtra(Intent.EXTRA_TEXT, "Log file attached.");
		startActivity(intent);
	}

	private String extractLogToFile() {
		EZDebug.d("Enter extractLogToFile");
		
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		
		// Get package info
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			EZDebug.e("Unable to get package info");
		}
		
		EZDebug.d("Got package info");
		
		// Get some model information
		String model = Build.MODEL;
		
		// Prefixes the maker unless the model already starts with it, case-sensitively: "LGE" and
		// "Nexus 5" give "LGE Nexus 5".
		if (!model.startsWith(Build.MANUFACTURER)) {
			model = Build.MANUFACTURER + " " + model;
		}
		
		EZDebug.d("model =" + model);
		
		String subdir = "/NECiPhotometer/";
		String basedir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + subdir;
		String fullName = basedir + "PhotometerCrashReport.txt";
		EZDebug.d("file path = (" + basedir + ", " + fullName + ")");
		File file = null;
		FileWriter writer = null;
		InputStreamReader reader = null;

		try {
			File temppath = new File(basedir);
			
			// mkdirs returns false both when the folder exists and when creation fails; either way
			// the write is attempted.
			if (!temppath.mkdirs()) {
				EZDebug.d("Directory not created, probably already exists");
			}
			
			file = new File(fullName);
		} catch (Exception e) {
			EZDebug.e("Unable to create file.");
			e.printStackTrace();
		}

		try {
			String CMD_LINE;
			if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				// -d dumps the buffer and exits, which ends the read loop; the filter keeps only
				// the EZDebug tag, which must match the tag in EZDebug.
				CMD_LINE = "logcat -d -v long EZDebug:v *:s";
			} else {
				CMD_LINE = "logcat -d -v long EZDebug:v *:s";
			}

			EZDebug.d(CMD_LINE);
			
			Process process = Runtime.getRuntime().exec(CMD_LINE);

			EZDebug.d("Command executed. Generating logcat");
			
			reader = new InputStreamReader(process.getInputStream());
			
			EZDebug.d("InputStreamReader attached to logcat process");

			// FileWriter truncates, so an earlier report is replaced.
			writer = new FileWriter(file);
			
			// write base info to file
			writer.write("Android version: " +  android.os.Build.VERSION.SDK_INT + "\n");
			writer.write("Device: " + model + "\n");
			// pi is null when the package lookup above failed.
			writer.write("App version: " + (pi == null ? "(null)" : pi.versionCode) + "\n");
			writer.write("Build number: " + this.getString(R.string.version));

			char[] buffer = new char[10000];

			for (;;) {
				int n = reader.read(buffer, 0, buffer.length);
				
				if (n == -1) {
					break;
				}
				
				writer.write(buffer, 0, n);
			}

			reader.close();
			writer.close();

			// Force a scan for files to make sure we can attach the log into the email
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

			// all went as planned, the file has been closed and written. return to caller
		} catch (IOException e) {
			EZDebug.e("Generic error in extractLogToFile");
			e.printStackTrace();
			
			// clean up open resources
			
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e1) {
				}
			}

			if (reader != null) {
				
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
			return null;
		}

		EZDebug.d("Leaving extractLogToFile");
		
		return fullName;
	}
}
