package com.drabevex.photometer;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drabevex.photometer.debug.EZDebug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalibrateActivity extends Activity {
	
	BluetoothManager blueMan;
	Handler handler;
	
	ProgressBar progressBar;

    //Checkmarks that are hidden when not needed
    ImageView blankCheck;
    ImageView calCheck;
	
	//Used to hold calibration data
	double calData;
	String calDate;
	boolean flag;
	
	//Used to cycle through states for blanking both banks
	int state;
	
	private String dataToSend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibrate);
		blueMan = ((MyApplication) this.getApplication()).getBluetoothManager();
		progressBar = (ProgressBar)findViewById(R.id.ac_cal_progress);
        /*This finds the checkmarks hidden in the xml file that show that blanking or calibration
        has been successfully done on the device.*/
        blankCheck = (ImageView)findViewById(R.id.ac_blank_check);
        calCheck = (ImageView)findViewById(R.id.ac_cal_check);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_calibrate, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void blankDevice(View v){
		EZDebug.d("Blanking photometer");

		// While the manager is still listening for a reply, extra taps are ignored so that a
		// second exchange does not start.
		if (blueMan.is_listening()){
			EZDebug.d("button debounce triggered and action ignored.");//effectively debouncing the button
		}
		else{
		//get paired photometer name
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); //used to retrieve the paired device.
		String pairedName = prefs.getString("pref_selected_photometer","No Photometer Paired"); //grab the prefrence that references the paired photometer.
		EZDebug.d("Paired photometer is: "+pairedName);
		
		//Start up Bluetooth
		if (!blueMan.startUp(this)){
			EZDebug.d ("Failed to start bluetooth");
		}else{
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.progress_dialog);
		dialog.setTitle("Blanking Device...");
		ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.pdProgressBar);
		Button cancelButton = (Button)dialog.findViewById(R.id.pdCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			 
            @Override
            public void onClick(View v) {
                    dialog.dismiss();
                    // Closing the sockets on cancel ends the exchange, so the state machine gets
                    // no further replies.
                    blueMan.closeBTSockets();
            }
		});
		
		dialog.show();

        if (!blueMan.isConnected()){
        	blueMan.Connect();
        	}
        
        // The state and the first command are reset before the handler is installed, because the
        // handler reads both fields on the first ACK.
        state = 0;  //Blanking involves cycling through 2 banks, and blanking each individually
    	dataToSend = "select 0\n";
    
    	EZDebug.d("Selecting Nitrate test");
    	
    	//This essentially cycles through the states and blanks the photometer

    	//Handler that is in charge of blanking with automated state timing
    	//Each ACK from the photometer advances the state and sends the next command
    	//This should end with dialog.dismiss() at some point

		handler = new Handler()
		{
		    @Override public void handleMessage(Message msg)
		    {
		    	String data = msg.getData().getString("key");
		        if(data.equals("ACK"))
		        {
		        	// Each ACK moves one step: state 0 sends blank, 1 sends select 1, 2 sends
		        	// blank, and 3 finishes. Blanking both banks therefore needs four ACKs.
		        	if(state == 0){
		        		EZDebug.d("Blanking Nitrate test");
		        		dataToSend = "blank\n";
		        		state++;
		        	}else
            		if(state == 1){ //on the second pass, switch to bank 1
                		EZDebug.d("Selecting Phosphate test");
                		dataToSend = "select 1\n";
                		state++;
                	}else
                	if(state == 2){ //on the third pass, blank bank 1
	                	EZDebug.d("Blanking Phosphate test");
	            		dataToSend = "blank\n";
	            		state++;
	                }else
            		if(state == 3){ //on the 4th and final pass dismiss the dialog!
	                	dialog.dismiss();
                        //Here you have successfully blanked.
                        blankCheck.setVisibility(View.VISIBLE);
	                	EZDebug.t("Both banks blanked");
	            		// The return skips getReading, so nothing is sent after the final ACK.
	            		return;
	                }
		        	blueMan.getReading(dataToSend);
		        }else if(data.equals("NACK")){
		        	// A NACK leaves the state alone and sends nothing, so the dialog stays open
		        	// until Cancel is pressed.
		        	EZDebug.t("Failed to change banks, please try again.");
		        }else{
                    EZDebug.t("Error communicating, reboot photometer");
		        	dialog.dismiss();
		        }
		    }
		};
		
		//assign handlers in bluetoothManager
		blueMan.setHandler(handler);
		blueMan.getReading(dataToSend);
		}
		}
	}
	
	
	public void getCalibrationData(View v){
		//Start up Bluetooth
		 
		if (!blueMan.startUp(this)){
		      //Bluetooth could not be started
    	}else{
        flag = false;
    	
        progressBar.setVisibility(View.VISIBLE);
        
        if (!blueMan.isConnected()){
        	blueMan.Connect();

	    	}
            // This local shadows the field of the same name, so blanking's pending command is left
            // unchanged.
            String dataToSend = "select 0\n";
    		
	    	handler = new Handler()
	    	{
		        @Override public void handleMessage(Message msg)
		        {
		        	String data = msg.getData().getString("key");
		            if(data.equals("ACK")){ //on first pass, if ack, bank 0 is selected
		            	// The ACK for "select 0" sets the flag, so the next reply that is a number
		            	// is parsed as the test reading.
		            	flag = true;
		            	String message = "test\n"; //then send a test command to the microcontroller
		            	
		            	blueMan.getReading(message); //send that test command

		            }else if(data.equals("NACK")){
		            	Toast.makeText(getApplicationContext(), "Failed to change banks, please try again.", Toast.LENGTH_LONG).show();
		            	
		            }else if(flag && data.matches(BluetoothManager.READING)){ //only a number is a reading
		            	// The reading is folded to at most 1 before taking the log, so the result
		            	// is never negative. For example, a reading of 4 becomes 0.25, then
		            	// -log10(0.25) = 0.602, and dividing by 5 gives 0.120. A reading of 0.5
		            	// stays as it is and gives 0.301 / 5 = 0.0602, and a reading of exactly 1
		            	// gives 0.
		            	calData = Double.parseDouble(data);
		            	if(calData > 1){
		            		calData = 1/calData;
		            	}
		        		calData = -1*Math.log10(calData);
		        		calData=calData/5;
		        		
		            	// The timestamp uses the device's local time zone and default locale.
		            	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					    final Date date = new Date();
					    calDate = dateFormat.format(date);
             
		            	progressBar.setVisibility(View.GONE);
		            	Toast.makeText(getApplicationContext(), "Calibration point set", Toast.LENGTH_LONG).show();
		            	// Clearing the flag keeps later replies from being taken as another
		            	// calibration reading.
		            	flag = false;

                        //Here you have successfully calibrated, so the check mark image gets set to visible.
                        calCheck.setVisibility(View.VISIBLE);

		            }else if(data.equals("Error")){
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_LONG).show();
		            }else{
		            	Toast.makeText(getApplicationContext(), "Error communicating, reboot photometer", Toast.LENGTH_LONG).show();
		            }
		        }
		    };
		    
		    //assign handeler in bluetooth manager
		    blueMan.setHandler(handler);
	    	
	        	if(!dataToSend.equals("NULL")){
	        		blueMan.getReading(dataToSend);
	
	        	}else{
	        		Toast.makeText(getApplicationContext(), "No message to send.", Toast.LENGTH_LONG).show();
	        	}
    		    	
	    	}
    	}
}
