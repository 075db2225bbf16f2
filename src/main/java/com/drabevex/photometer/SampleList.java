package com.drabevex.photometer;

import java.io.Serializable;

/**
 * This class represents a SampleList entry in the database: a named list of samples that are all
 * tested with one test type and kit. It contains the getter and setter methods that the
 * activities and the DatabaseHelper use.
 *
 */
public class SampleList implements Serializable {

	/**
	 * Instances travel between activities as Serializable Intent extras.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String sample_list_name;
	private String test_type;
	private String test_kit;
	private int gps_enabled;
	private String date_created;

	@Override
	public String toString(){
		return "SampleList [id=" + id + ", sample_list_name=" + sample_list_name + ", test_type=" + test_type
										+ ", test_kit=" + test_kit + ", gpsEnabled=" + gps_enabled
										+ ", date_created=" + date_created + "]";
	}

	/**
	 * @return The id of the row that contains the sample list
	 */
	public int getId(){
		return id;
	}

	/**
	 * @return The sample list's name
	 */
	public String getSampleListName(){
		return sample_list_name;
	}

	/**
	 * @return The test type, Nitrate or Phosphate
	 */
	public String getTestType(){
		return test_type;
	}

	/**
	 * @return The name of the test kit, as in the test kit arrays
	 */
	public String getTestKit(){
		return test_kit;
	}

	/**
	 * @return 1 when the samples of this list carry a GPS location, else 0
	 */
	public int getGpsEnabled(){
		return gps_enabled;
	}

	/**
	 * @return The time the sample list was created
	 */
	public String getDateCreated(){
		return date_created;
	}

	/**
	 * Sets the id of the row that contains the sample list
	 */
	public void setId(int id){
		this.id = id;
	}

	/**
	 * Sets the sample list's name
	 */
	public void setSampleListName(String sampleListName){
		this.sample_list_name = sampleListName;
	}

	/**
	 * Sets the test type
	 */
	public void setTestType(String testType){
		this.test_type = testType;
	}

	/**
	 * Sets the test kit
	 */
	public void setTestKit(String testKit){
		this.test_kit = testKit;
	}

	/**
	 * Sets whether the samples of this list carry a GPS location (1) or not (0)
	 */
	public void setGpsEnabled(int gpsEnabled){
		this.gps_enabled = gpsEnabled;
	}

	/**
	 * Sets the time the sample list was created
	 */
	public void setDateCreated(String dateCreated){
		this.date_created = dateCreated;
	}
}
