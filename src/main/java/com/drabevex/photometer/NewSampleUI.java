/*
 * Lets the user build or edit one sample for a sample list, whose id arrives in the intent, and
 * hands it back as an activity result without writing to the database. onCreate either loads a
 * sample passed as "sampleToEdit" or makes a fresh one with a generated unique name, a -1 reading
 * and location markers chosen by the list's GPS setting. The view handlers then fill in newSample
 * in place. getSampleReading talks to the photometer through the shared BluetoothManager in two
 * steps, a bank select and then a test request, with the flag field carrying the acknowledgement
 * from one handler call to the next.
 */
package com.drabevex.photometer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class represents the activity that's used to display the 'create new sample' dialog
 * to the user. The user should be able to set a name for the sample, as well as take readings from the
 * photometer and set GPS locations for the sample.
 * This activity returns the sample to the main activity. It will not insert into the database itself.
 *
 */
public class NewSampleUI extends Activity {
	private static final String TAG = "NewSampleUI";
	EditText nameEditView;
	EditText dateTimeTextView;
	TextView readingTextView;
	TextView gpsTextView;
	Sample newSample;
	Button cancelButton, saveButton;
	Resources res;
	final Context context = this;
	private DatabaseHelper db;
	private BluetoothManager blueMan;
	/**
	 * Id of the parent list read from the intent; it defaults to 0 when the extra is absent and is
	 * used for every list lookup and for the per-list duplicate name check.
	 */
	private int sampleListId;
	ProgressBar progressBar;
	Handler handler;
	Button gpsButton;
	/**
	 * Bank select command that getSampleReading sends first; it is assigned only for nitrate or
	 * phosphate lists.
	 */
	private String dataToSend;
	/**
	 * Reset after each accepted reading, so a number that arrives before the next ACK falls
	 * through to the generic error branch instead of being stored.
	 */
	boolean flag = false; //set once the photometer has acknowledged the bank change
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_sample_ui);
		
		//Get resources
		res = getResources();
		
		db = ((MyApplication)this.getApplication()).getDatabase();
		blueMan = ((MyApplication) this.getApplication()).getBluetoothManager();
		
		Intent i = getIntent();
		sampleListId = i.getIntExtra("sampleListId", 0);
		
		SampleList parentList = db.getSampleList(sampleListId);
		setTitle(parentList.getSampleListName());
		
		nameEditView = (EditText)findViewById(R.id.sampleNameEditField);
		nameEditView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus){
				// The name is only checked when the field loses focus, which the save buttons, the
				// GPS button and the date button force by calling clearFocus.
				if (!hasFocus){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					String newName = nameEditView.getText().toString();
					// An unchanged name skips both checks, so when editing, the duplicate lookup
					// never runs against the sample's current name.
					if (!newName.equals(newSample.getSampleName())){
						// The regex matches empty or whitespace-only text such as three spaces; a
						// rejected name is replaced in the field by the sample's current name, and
						// newSample is left unchanged.
						if ( newName.matches("^\\s*$") || newName.isEmpty()){
							Toast.makeText(getApplicationContext(), "Sample name must contain at least one letter or number.", Toast.LENGTH_LONG).show();
							nameEditView.setText(newSample.getSampleName());
						}
						else{
							if (db.getSample(newName, sampleListId) != null){
								Toast.makeText(getApplicationContext(), "Name already exists in this list, please enter a different name.", Toast.LENGTH_LONG).show();
								nameEditView.setText(newSample.getSampleName());
							}
							else{
								newSample.setSampleName(newName);
							}
						}
					}
				}
			}
		});
		
		/**Set the UI UIELements Accordingly**/
		readingTextView = (TextView)findViewById(R.id.readingText);
		gpsTextView = (TextView)findViewById(R.id.gpsLocText);
		gpsButton = (Button)findViewById(R.id.gpsLocButton);
		// Lists with GPS switched off hide the location controls; any value of 1 or more counts as
		// enabled.
		if (db.getSampleList(sampleListId).getGpsEnabled() < 1){
			gpsTextView.setVisibility(View.GONE);
			gpsButton.setVisibility(View.GONE);
		}
	
		dateTimeTextView = (EditText)findViewById(R.id.dateTimeText);
		dateTimeTextView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the field opens the picker dialog, and that dialog's dismiss listener
				// clears focus again, so a later tap refocuses the field and reopens the picker.
				if (hasFocus){
					dateTimeTextView.selectAll();
					do_date_time_picker();
				}
			}	
		});
		
		newSample = (Sample)getIntent().getSerializableExtra("sampleToEdit");
		//If no sample was passed in, this is a totally new sample
		if (newSample != null){
			Log.d(TAG, newSample.toString());
			nameEditView.setText(newSample.getSampleName());
			nameEditView.selectAll();
			// -1 is the no-reading marker that new samples start with.
			if (newSample.getReading() == -1){
				readingTextView.setText("No Reading Set");
			}
			else{
				readingTextView.setText(DatabaseHelper.convertReading(newSample, db));
			}
			// Catches the 181/91 markers that new samples in GPS-enabled lists start with.
			// No real latitude passes 90 and no real longitude 180.
			if ((newSample.getLatitude() > 180 )|| (newSample.getLongitude() > 180))
				gpsTextView.setText("No set GPS location");
			else
				gpsTextView.setText("("+newSample.getLatitude()+", "+newSample.getLongitude()+")");
			dateTimeTextView.setText(newSample.getTimeStamp());
			
			saveButton = (Button)findViewById(R.id.saveButton);
			saveButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// A name typed into the still-focused field is checked and taken as focus leaves it.
					nameEditView.clearFocus();
					// Save and cancel in both branches close the shared Bluetooth sockets before
					// finishing, so every exit through these buttons ends any connection that
					// getSampleReading opened.
					blueMan.closeBTSockets();
					//Send back new sample
					Intent i = new Intent();
					i.putExtra("editedSample", newSample);
					Log.d(TAG, newSample.toString());
					// Edits return code 345 with the extra "editedSample", while new samples
					// return 334 with "newSample", so the caller can tell the two apart.
					setResult(345, i);
					finish();
				}	
			});
			cancelButton = (Button)findViewById(R.id.cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					blueMan.closeBTSockets();
					finish();	
				}	
			});
		}
		else {
			saveButton = (Button)findViewById(R.id.saveButton);
			saveButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The field may still have focus, with the focus handler not yet run: clearing it
					// checks the name and takes it.
					nameEditView.clearFocus();
					blueMan.closeBTSockets();
					//Send back new sample
					Intent i = new Intent();
					i.putExtra("newSample", newSample);
					Log.d(TAG, newSample.toString());
					setResult(334, i);
					finish();
				}	
			});
			cancelButton = (Button)findViewById(R.id.cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					blueMan.closeBTSockets();
					finish();	
				}	
			});
			//Create new sample objects that I'll send back
			newSample = new Sample();
			newSample.setReading(-1);
			// With GPS off the location is 0,0. With GPS on, latitude 181 and longitude 91 form
			// the no-location marker that the display check above and Sample.validate look for.
			if (db.getSampleList(sampleListId).getGpsEnabled() < 1){
				newSample.setLongitude(0);
				newSample.setLatitude(0);
			}
			else {
				newSample.setLongitude(91);
				newSample.setLatitude(181);
			}
			
			// The default name comes from the database as one unused in this list; the user may
			// replace it, subject to the focus check.
			String new_sample_name = db.uniqueNameForSampleInList(sampleListId);
			newSample.setSampleName(new_sample_name);
			nameEditView.setText(new_sample_name);
			nameEditView.selectAll();
		}
	}

	private void do_date_time_picker(){
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.date_time_dialog);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				dateTimeTextView.clearFocus();
			}
			
		});
		Button cancel = (Button)dialog.findViewById(R.id.dtdCancelButton);
		cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
			
		});
		Button save = (Button)dialog.findViewById(R.id.dtdSaveButton);
		save.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				TimePicker tp = (TimePicker)dialog.findViewById(R.id.dtdTimePicker);
				DatePicker dp = (DatePicker)dialog.findViewById(R.id.datePicker);
				// DatePicker months and GregorianCalendar months are both zero-based, so getMonth
				// passes straight through; the hour is 0 to 23 and seconds are fixed at 0.
				GregorianCalendar gc = new GregorianCalendar(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute(), 0);
				Date d = gc.getTime();
				// The timestamp is stored as Date.toString text, the same form that a new reading
				// and the current-time button produce.
				dateTimeTextView.setText(d.toString());
				newSample.setTimeStamp(d.toString());
				dialog.dismiss();
			}
			
		});
		dialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void getSampleReading(View v){
		// When startUp returns false, nothing is shown and no command is sent.
		if (blueMan.startUp(this)){
			final Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.progress_dialog);
			dialog.setTitle("Getting Sample Reading...");
			progressBar = (ProgressBar)dialog.findViewById(R.id.pdProgressBar);
			Button cancelButton = (Button)dialog.findViewById(R.id.pdCancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					blueMan.closeBTSockets();
				}
			});
			dialog.show();
			String testType = db.getSampleList(sampleListId).getTestType();
			
			if(!blueMan.isConnected()){
				blueMan.Connect();
			}
			//Select the photometer bank for the list's test type
			if(testType.equalsIgnoreCase("nitrate")){
			    dataToSend = "select 0\n";
		    }
			else if (testType.equalsIgnoreCase("phosphate")){
				dataToSend = "select 1\n";
			}

			// Each message carries one response under "key". The exchange runs: the select command
			// goes out, ACK comes back, "test\n" goes out, then a number matching READING comes
			// back. That number is converted for display using the list's type and kit, while the
			// raw value is stored as the reading and the timestamp is set to now.
			handler = new Handler(){
				@Override
				public void handleMessage (Message msg){
					String data =msg.getData().getString("key");
					if(data.equals("ACK")){
						flag = true;
						String message = "test\n";
						blueMan.getReading(message);
					}
					else if(data.equals("NACK")){
						Toast.makeText(getApplicationContext(), "Failed to change banks, please try again.", Toast.LENGTH_LONG).show();
					}
					// Only a number is a reading: "Error" and other text fall to the branches below.
					else if(flag && data.matches(BluetoothManager.READING)){
						dialog.dismiss();
						//Set reading text view
						SampleList sampleList = db.getSampleList(sampleListId);
						String testType = sampleList.getTestType();
						String testKit = sampleList.getTestKit();
						readingTextView.setText(DatabaseHelper.convertReading(data, testType, testKit));
					
						//Set sample reading
						double doubleReading = Double.parseDouble(data);
						// Only text matching READING reaches this branch, which is what lets
						// parseDouble run on the raw response.
						newSample.setReading(doubleReading);
						
						//Set date time textview and sample time
						Date date = new Date();
						dateTimeTextView.setText(date.toString());
						newSample.setTimeStamp(date.toString());
						flag = false;
					}
					else if(data.equals("Error")){
						dialog.dismiss();
						Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(getApplicationContext(), "Error communicating, reboot photometer",Toast.LENGTH_LONG).show();
					}
				}	
			};
			// The handler is set before the first command is sent, so it is in place for the reply
			// to that command.
			blueMan.setHandler(handler);
			blueMan.getReading(dataToSend);
		}
	}

	public void getGPSLocation(View v){
		//clear focus from name field
		nameEditView.clearFocus();
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.progress_dialog);
		dialog.setTitle("Getting GPS Location...");
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
		    @Override
		    public void gotLocation(Location location){
		    	// A null location means no fix was obtained; the sample keeps whatever location it
		    	// had, including the no-location marker.
		    	if (location == null){
		    		runOnUiThread(new Runnable() {
		    			@Override
		    			public void run() {
		    				Toast.makeText(getApplicationContext(), "Unable to get current location.", Toast.LENGTH_LONG).show();
		    			}
		    		});
		    		dialog.dismiss();
		    	}
		    	else{
			        gpsTextView.setText("("+location.getLatitude()+", "+location.getLongitude()+")");
			        newSample.setLatitude(location.getLatitude());
			        newSample.setLongitude(location.getLongitude());
			        dialog.dismiss();
		    	}
	        }
	    };
	    // The request starts before the dialog is shown, and the dialog's cancel button only
	    // dismisses the dialog; it does not touch myLocation.
	    MyLocation myLocation = new MyLocation();
	    myLocation.getLocation(this, locationResult);
		Button cancelButton = (Button)dialog.findViewById(R.id.pdCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();		
			}		
		});
		dialog.show();
	}
	
	/**
	 * Clearing the name field's focus first runs its pending name check, then stamps the sample
	 * with the current time.
	 */
	public void getDateTimeInfo(View v){
		nameEditView.clearFocus();
		Date date = new Date();
		dateTimeTextView.setText(date.toString());
		newSample.setTimeStamp(date.toString());
	}
}
