package com.drabevex.photometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

/**
 * This class represents the activity that's used to display the 'create new sample list' dialog
 *  to the user. The user should be able to select a name for their new sample list, as well as 
 *  the test type and kit they want to use for tests. This activity returns a new sample list object
 *  to the main activity. It does <b>not</b> insert a new database entry for the new SampleList.
 *
 */
public class NewSampleListUI extends Activity {
	/**
	 * Log tag for this activity's debug output of the returned list.
	 */
	private static final String TAG = "NewSampleListUI";
	PagerAdapter nAdapter, pAdapter ;
	ViewPager viewPager;
	SampleList newSampleList;
	RadioButton leftButton, rightButton;
	RadioGroup toggle;
	String testType, testKit;
	Resources res;
	String [] testTypes, testKits;
	Spinner testTypeSpinner, testKitSpinner;
	private DatabaseHelper db;
	EditText nameEditText;
	CheckBox gpsEnabledBox;
	Button cancelButton, saveButton;
	Context c;
	final Context context = this;
	LinearLayout ll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_sample_list_ui);

		//Get resources
		res = getResources();
		db = ((MyApplication)this.getApplication()).getDatabase();
		ll = (LinearLayout)findViewById(R.id.newSampleListUILL);
		c = this.getBaseContext();
		leftButton=(RadioButton)findViewById(R.id.nslu_left_button);
		rightButton=(RadioButton)findViewById(R.id.nslu_right_button);
	
		/**If we're editing an entry, saving just sends the passed-in list back**/
		newSampleList = (SampleList)getIntent().getSerializableExtra("sampleListToEdit");
		if (newSampleList != null){
			saveButton = (Button)findViewById(R.id.saveButton);
			saveButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					//Send back new sampleList
					Intent i = new Intent();
					i.putExtra("editedSampleList", newSampleList);
					Log.d(TAG, newSampleList.toString());
					// Result code 365 marks an edited list, as opposed to 355 for a new one.
					setResult(365, i);
					finish();
				}				
			});
			cancelButton = (Button)findViewById(R.id.cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();	
				}	
			});
		}
		else {
			saveButton = (Button)findViewById(R.id.saveButton);
			saveButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The name is taken from the field only on save. Nothing is checked while
					// typing.
					String sampleListName = nameEditText.getText().toString();
					boolean flag = false;
	                // With no button checked, the default branch takes the right button's text,
	                // which matches the nitrate adapter shown at start.
	                switch(toggle.getCheckedRadioButtonId()){
	                case R.id.nslu_left_button:
	                	if(leftButton.getText().toString().equalsIgnoreCase("phosphate")){
	                		testType = leftButton.getText().toString();
	                	}
	                	break;
	                	
	                case R.id.nslu_right_button:
	                	if(rightButton.getText().toString().equalsIgnoreCase("nitrate")){
	                		testType = rightButton.getText().toString();
	                	}
	                	break;
	                	
	                default:
	                	testType = rightButton.getText().toString();
	                	break;
	                }
	                
	                // The kit name is found by indexing the chosen type's kit array with the pager
	                // position. This relies on the pager showing that same array. If the type is
	                // neither nitrate nor phosphate, the kit is left unset.
	                newSampleList.setTestType(testType);
	                int viewPagerCurrentItem = viewPager.getCurrentItem();
	                if(testType.equalsIgnoreCase("nitrate")){
	                	testKit = getResources().getStringArray(R.array.nitrate_test_kits)[viewPagerCurrentItem];
	                	newSampleList.setTestKit(testKit);
	                }
	                else if(testType.equalsIgnoreCase("phosphate")){
	                	testKit = getResources().getStringArray(R.array.phosphate_test_kits)[viewPagerCurrentItem];
	                	newSampleList.setTestKit(testKit);
	                }
	                
	                //Make sure we don't store a name that's already in use by another sample list
	                List<SampleList> sampleLists = db.getAllSampleLists();
	                // Duplicate check is exact and case-sensitive, and covers every list in the
	                // database, not one parent.
	                for(SampleList sampleList: sampleLists){
	                	if (sampleListName.equals(sampleList.getSampleListName())){
	    					flag = true;
	    				}
	                }
	                
	                //Otherwise, do some checking on the sample name
					if (flag){
						Toast.makeText(getApplicationContext(), "Name already exists in database, please enter a different name.", Toast.LENGTH_LONG).show();
					}
					else {
						/**Assuming the text from the EditText meets our requirements, accept it as the sample list's name**/
						if (sampleListName.matches("^\\s*$") || sampleListName.isEmpty()){
							Toast.makeText(getApplicationContext(), "Sample name must contain at least one letter or number.", Toast.LENGTH_LONG).show();
						}
						else{
							
							newSampleList.setSampleListName(sampleListName);
							//Send back new sampleList
							Intent i = new Intent();
							i.putExtra("newSampleList", newSampleList);
							Log.d(TAG, newSampleList.toString());
							// Result code 355 marks a new list.
							setResult(355, i);
							finish();
						}
					}
				}				
			});
			cancelButton = (Button)findViewById(R.id.cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					finish();	
				}	
			});
			//Create new sampleList objects that I'll send back
			newSampleList = new SampleList();
			//assume GPS support
			newSampleList.setGpsEnabled(1);
		}
		
		/**Initialize the sample list name EditText**/
		nameEditText = (EditText)findViewById(R.id.sampleListNameEditField);
		
		// Six images for nitrate and three for phosphate are passed alongside each kit-name array.
		// Pager positions later index the name array directly, so pages and names are expected to
		// correspond.
		nAdapter = new ViewPagerAdapter(context, getResources().getStringArray(R.array.nitrate_test_kits), new int[]{R.mipmap.abs_button, R.mipmap.standard_water_nitrate, R.mipmap.standard_soil_nitrate,
		               R.mipmap.plant_nitrate, R.mipmap.forage_nitrate, R.mipmap.low_range_water_nitrate});
		pAdapter = new ViewPagerAdapter(context, getResources().getStringArray(R.array.phosphate_test_kits), new int[]{R.mipmap.abs_button, R.mipmap.standard_range_phosphate, R.mipmap.low_range_phosphate});
		
		viewPager = (ViewPager) findViewById(R.id.nsl_testKitPager);		        

		toggle = (RadioGroup) findViewById(R.id.nslu_toggle);
		toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				
				switch(id){
	                case R.id.nslu_left_button:
	                	leftButton = (RadioButton)findViewById(id);
	                	if(leftButton.getText().toString().equalsIgnoreCase("phosphate")){
	                		testType = leftButton.getText().toString();
	                		// Switching type swaps the adapter. The save handler then reads the
	                		// position against the new type's kit array.
	                		viewPager.setAdapter(pAdapter);
	                	}
	                	break;
	                	
	                case R.id.nslu_right_button:
	                	rightButton = (RadioButton)findViewById(id);
	                	if(rightButton.getText().toString().equalsIgnoreCase("nitrate")){
	                		testType = rightButton.getText().toString();
	                		viewPager.setAdapter(nAdapter);
	                	}
	                	break;
			}
		}
		});
		// Nitrate is shown first, matching the default branch of the save switch.
		viewPager.setAdapter(nAdapter);
		 
        viewPager.setClipChildren(false);
        viewPager.setClipToPadding(false);
        // A negative margin with clipping off lets neighbouring pages show at the edges.
        viewPager.setPageMargin(-100);
        // Keeps two pages on each side alive, so the three phosphate pages are all retained.
        viewPager.setOffscreenPageLimit(2);
		
		/**Initialize the GPS checkbox**/
		gpsEnabledBox = (CheckBox)findViewById(R.id.gpsCheckBox);
		gpsEnabledBox.setChecked(newSampleList.getGpsEnabled() >= 1);
		gpsEnabledBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				if(cb.isChecked()){
					// Writes straight into newSampleList, so in edit mode this toggle changes the
					// list that save sends back.
					newSampleList.setGpsEnabled(1);
				}
				else{
					newSampleList.setGpsEnabled(0);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_sample_list_ui, menu);
		return true;
	}

}
