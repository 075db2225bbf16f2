/*
 * Builds the photometer settings screen from an XML preference resource and wires its entries to
 * actions: blanking the device over Bluetooth, entering a custom range per test type, starting a
 * log-sending activity, and choosing a paired photometer. The Bluetooth actions go through the
 * application's shared BluetoothManager. Each one installs a Handler on it, sends a command string
 * with getReading, and reacts to the replies, which arrive as the "key" string of each Message
 * ("ACK", "NACK", "Error" or a value). The fields handler, dataToSend, state and progressBar are
 * shared by these exchanges and are overwritten whenever one starts. Ranges and curve settings are
 * stored as floats in the default SharedPreferences.
 */
package com.drabevex.photometer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.drabevex.photometer.debug.EZDebug;

import java.util.Iterator;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Replaced at the start of each Bluetooth exchange and passed to blueMan.setHandler, so
     * replies reach only the most recently installed handler.
     */
    Handler handler;
    /**
     * The next command to send; in blankDevice the handler rewrites it before each getReading
     * call.
     */
    private String dataToSend;
    BluetoothManager blueMan;

    ProgressBar progressBar;
    /**
     * Step counter of the blanking sequence in blankDevice, running from 0 to 3.
     */
    int state;
    boolean flag = false;

    ViewPager testKitPager;
    PagerAdapter testKitAdapter;

    /**
     * Receives the numeric reading parsed in get_nitrate_standard.
     */
    PhotometerPreference recalc_btn;
    PhotometerPreference phos_zero_btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EZDebug.d("Creating SettingsFragment");
        // Load the preferences from an XML resource
        super.onCreate(savedInstanceState);
        // The keys looked up below must be defined in this resource, because findPreference
        // returns null for an unknown key and the listener calls that follow would then fail.
        addPreferencesFromResource(R.xml.preference_photometer);

        Preference blankButton = findPreference("pref_blank_hardware");
        blankButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference){
                blankDevice();
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference customButton = findPreference("pref_custom_range");
        customButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference){
                setCustomRange();
                return true;
            }
        });

        Preference dbg_btn = findPreference("pref_dev_submit");
        dbg_btn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference){
                make_reporting();
                return true;
            }
        });

        // This must come before populate_photometer_list, which calls blueMan.
        blueMan = ((MyApplication) this.getActivity().getApplication()).getBluetoothManager();
        //Populate listbox of locally paired bluetooth devices
        final ListPreference lp = (ListPreference) findPreference("pref_selected_photometer");

        // Filled once here so the summary shows the current device before the list is opened.
        populate_photometer_list(lp);
        lp.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick( Preference preference ){
                // Refilled on every click so devices paired since creation appear; returning false
                // lets ListPreference go on to open its choice dialog.
                populate_photometer_list(lp);
                return false;
            }
        });

        lp.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ){
                // Returning true lets ListPreference store the new value under
                // "pref_selected_photometer", the key that blankDevice reads.
                lp.setSummary( newValue.toString() );
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
                sharedPref.edit();
                return true;
            }
        });
    }
    /**
     * Fires an implicit intent with a custom action; FLAG_ACTIVITY_NEW_TASK starts the receiving
     * activity in its own task.
     */
    private void make_reporting()
    {
        Intent intent = new Intent();
        intent.setAction("com.drabevex.photometer.SEND_LOG");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Shows a dialog with a pager over the test types and min/max fields, saving the range under
     * "nCustomMin"/"nCustomMax" or "pCustomMin"/"pCustomMax" depending on the page that is current
     * when OK is pressed.
     */
    private void setCustomRange() {
        final Dialog dialog = new Dialog(this.getActivity());
        dialog.setContentView(R.layout.custom_range_pref_dialog);
        dialog.setTitle("Enter a Custom Range");

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        final SharedPreferences.Editor editor = sharedPref.edit();

        final ViewPager viewPager = (ViewPager) dialog.findViewById(R.id.crpd_test_type_pager);
        PagerAdapter pagerAdapter = new ViewPagerAdapter(this.getActivity().getBaseContext(), this.getResources().getStringArray(R.array.test_types),
                new int[]{ R.mipmap.nitrate_icon, R.mipmap.phosphate_icon });
        viewPager.setAdapter(pagerAdapter);
        // Turning off clipping and using a negative page margin lets neighbouring pages show
        // beside the current one; an offscreen limit of 2 keeps up to two pages on each side laid
        // out.
        viewPager.setClipChildren(false);
        viewPager.setClipToPadding(false);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(-100);

        final EditText minValue = (EditText) dialog.findViewById(R.id.crpd_min_value_edit_text);
        final EditText maxValue = (EditText) dialog.findViewById(R.id.crpd_max_value_edit_text);
        // Shows the saved range of the test type currently in the pager
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Uses getCurrentItem rather than the callback position, so the fields reload for
                // whichever page is current on every scroll callback. Unset keys show defaults of
                // 0 for min and 10 for max, and a type name other than nitrate or phosphate (case
                // ignored) leaves the fields unchanged.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                int viewPagerCurrentItem = viewPager.getCurrentItem();
                String testType = getResources().getStringArray(R.array.test_types)[viewPagerCurrentItem];
                if(testType.equalsIgnoreCase("nitrate")) {
                    minValue.setText(sharedPref.getFloat("nCustomMin", 0) + "");
                    maxValue.setText(sharedPref.getFloat("nCustomMax", 10) + "");
                } else if (testType.equalsIgnoreCase("phosphate")) {
                    minValue.setText(sharedPref.getFloat("pCustomMin", 0) + "");
                    maxValue.setText(sharedPref.getFloat("pCustomMax", 10) + "");
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Button okButton = (Button) dialog.findViewById(R.id.crpd_ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: on the "Phosphate" page with fields "1.5" and "4", pCustomMin becomes
                // 1.5f and pCustomMax becomes 4.0f. On a page whose name matches neither type,
                // nothing is saved and the dialog is simply dismissed.
                int viewPagerCurrentItem = viewPager.getCurrentItem();
                String selectedTestType = getResources().getStringArray(R.array.test_types)[viewPagerCurrentItem];
                try {
                    if (selectedTestType.equalsIgnoreCase("nitrate")) {
                        // The fields must hold numeric text: on anything else Double.parseDouble throws,
                        // nothing is saved and the dialog stays open. The result is narrowed to float
                        // for storage.
                        editor.putFloat("nCustomMin", (float) Double.parseDouble(minValue.getText().toString()));
                        editor.putFloat("nCustomMax", (float) Double.parseDouble(maxValue.getText().toString()));
                        editor.apply();
                    } else if (selectedTestType.equalsIgnoreCase("phosphate")){
                        editor.putFloat("pCustomMin", (float) Double.parseDouble(minValue.getText().toString()));
                        editor.putFloat("pCustomMax", (float) Double.parseDouble(maxValue.getText().toString()));
                        editor.apply();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), "Enter a number for both the minimum and the maximum.", Toast.LENGTH_LONG).show();
                    // Returning before dismiss keeps the dialog open so the values can be
                    // corrected.
                    return;
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Stores the two edited numbers as "mValue" and "bValue" and the checkbox state as
     * "equationCheck", then closes the dialog.
     */
    private void set_curve(){

        final Dialog dialog = new Dialog(this.getActivity());
        dialog.setContentView(R.layout.activity_change_curve);

        final EditText m_value = (EditText) dialog.findViewById( R.id.m_value_edit );
        final EditText b_value = (EditText) dialog.findViewById( R.id.b_value_edit );
        final Button okButton = (Button) dialog.findViewById( R.id.acc_ok );
        final CheckBox equationCheck = (CheckBox)dialog.findViewById( R.id.acc_equation_check );

        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putFloat("mValue",(float) Double.parseDouble(m_value.getText().toString()));
                editor.putFloat("bValue", (float) Double.parseDouble(b_value.getText().toString()));
                editor.putBoolean("equationCheck", equationCheck.isChecked());
                editor.apply();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Runs only if blueMan.startUp succeeds. It selects bank 0 with "select 0", sends "test" once
     * that is ACKed, and passes the next reply that is neither ACK nor NACK to recalc_btn as a
     * float.
     */
    private void get_nitrate_standard(){
        if( blueMan.startUp( this.getActivity() ) ) {
            final Dialog dialog = new Dialog( this.getActivity() );
            dialog.setContentView( R.layout.progress_dialog );
            dialog.setTitle( "Getting Sample Reading..." );

            progressBar = (ProgressBar) dialog.findViewById( R.id.pdProgressBar );
            Button cancelButton = (Button) dialog.findViewById( R.id.pdCancelButton );
            cancelButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    dialog.dismiss();
                    blueMan.closeBTSockets();
                }
            } );
            dialog.show();

            dataToSend = "select 0\n";
            handler = new Handler() {
                // This is the anonymous handler's own flag, separate from the fragment field of
                // the same name; it marks that the next reply is the reading.
                boolean flag = false;

                @Override
                public void handleMessage( Message msg ) {
                    String data = msg.getData().getString( "key" );
                    if( data.equals( "ACK" ) ) {
                        flag = true;
                        String message = "test\n";
                        blueMan.getReading( message );
                    }
                    else if( data.equals( "NACK" ) ) {
                        Toast.makeText( getActivity(), "Failed to select nitrate test bank. Please try again.",
                                Toast.LENGTH_LONG ).show();
                    }
                    else if( flag ) {
                        dialog.dismiss();

                        recalc_btn.setReading( ( float ) Double.parseDouble( data ) );

                        flag = false;
                    }
                    else if( data.equals( "Error" ) ) {
                        dialog.dismiss();
                        Toast.makeText( getActivity(), "Connection Failed", Toast.LENGTH_LONG ).show();
                    }
                    else {
                        Toast.makeText( getActivity(), "Error communicating, reboot photometer",
                                Toast.LENGTH_LONG ).show();
                    }

                }
            };
            // The handler is installed before the first command is sent, so the reply to "select
            // 0" reaches it.
            blueMan.setHandler( handler );
            blueMan.getReading( dataToSend );
        }
    }

    /**
     * Rebuilds the list's entries from the paired devices reported by blueMan and sets the summary
     * to the selected name.
     */
    private void populate_photometer_list(ListPreference lp){

        EZDebug.d("Begin populate_photometer_list");

        Set<String> photometers = blueMan.getAvailableDeviceList( getActivity() );
        if( photometers.isEmpty() ){
            // The placeholder keeps the list from being empty and matches the default that
            // blankDevice uses when no device is stored.
            photometers.add("No Photometer Paired");
        }

        //Add them to the list. This HAS to be done in both places.
        lp.setEntries(photometers.toArray(new CharSequence[ photometers.size() ]));
        lp.setEntryValues(photometers.toArray( new CharSequence[ photometers.size() ] ) );

        //Set the selected device to the first
        if(lp.getEntry() == null){
            if(photometers.isEmpty()){
                lp.setSummary("");
            } else {
                lp.setValue(photometers.iterator().next());
                lp.setSummary(lp.getValue());
            }
        } else {
            // Otherwise the summary is cleared and set again only if the current entry is still
            // among the listed devices.
            lp.setSummary("");
            Iterator<String> i = photometers.iterator();
            String curr;
            while( i.hasNext() ){
                curr = i.next();
                if(curr.equals(lp.getEntry())){
                    lp.setSummary(curr);
                }
            }
        }

        EZDebug.d("Exiting populate_photometer_list");
    }

    /**
     * Blanks both test banks through one chain of commands: "select 0", "blank", "select 1",
     * "blank". Each ACK moves state up by one and sends the next command, and the fourth ACK
     * closes the dialog and the sockets.
     */
    public void blankDevice(){

        EZDebug.d("Blanking photometer");

        // Ignore repeated clicks while the photometer is still being talked to
        if(blueMan.is_listening()) {
            EZDebug.d("button debounce triggered and action ignored.");
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The name is only logged; the connection is left to blueMan.
        String pairedName = sharedPreferences.getString("pref_selected_photometer", "No Photometer Paired");
        EZDebug.d("Paired photometer is: " + pairedName);

        if( !blueMan.startUp( this.getActivity() ) ) {
            EZDebug.d("Failed to start bluetooth");
            return;
        }

        final Dialog dialog = new Dialog( this.getActivity() );
        dialog.setContentView( R.layout.progress_dialog );
        dialog.setTitle( "Blanking Device..." );

        progressBar = (ProgressBar) dialog.findViewById( R.id.pdProgressBar );
        Button cancelButton = (Button) dialog.findViewById( R.id.pdCancelButton );
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                dialog.dismiss();
                blueMan.closeBTSockets();
            }
        } );
        dialog.show();

        // Connects only when no connection exists, so an open link is reused.
        if(!blueMan.isConnected()){
            blueMan.Connect();
        }

        // Reset so every run starts at selecting the nitrate bank. Trace: ACK at state 0 sends
        // "blank" (state 1), at 1 sends "select 1" (state 2), at 2 sends "blank" (state 3), and at
        // 3 finishes.
        state = 0;
        dataToSend = "select 0\n";
        EZDebug.d("Selecting Nitrate test");

        //Set up handler for blanking all tests
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg){
                String data = msg.getData().getString("key");
                if(data.equals("ACK")){
                    if(state == 0) {
                        EZDebug.d("Blanking Nitrate test");
                        dataToSend = "blank\n";
                        state++;
                    }
                    else if(state == 1){
                        EZDebug.d("Selecting Phosphate test");
                        dataToSend = "select 1\n";
                        state++;
                    }
                    else if(state == 2){
                        EZDebug.d("Blanking Phosphate test");
                        dataToSend = "blank\n";
                        state++;
                    }
                    else if(state == 3){
                        dialog.dismiss();
                        EZDebug.t("Both banks blanked");
                        blueMan.closeBTSockets();
                        // Returning here skips the getReading below, so no fifth command is sent.
                        return;
                    }
                    blueMan.getReading(dataToSend);
                }
                else if(data.equals("NACK")){
                    // A NACK only logs; state does not advance and nothing is resent, so the
                    // dialog stays up until it is cancelled.
                    EZDebug.t("Failed to change banks, please try again.");
                }
                else{
                    EZDebug.t("Error communicating, reboot photometer");
                    // Any reply other than ACK or NACK ends the sequence by closing the dialog.
                    dialog.dismiss();
                }
            }

        };
        blueMan.setHandler(handler);
        // Sends the first command, "select 0"; the handler drives every later step.
        blueMan.getReading(dataToSend);
    }
}
