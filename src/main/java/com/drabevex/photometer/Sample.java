package com.drabevex.photometer;

import java.io.Serializable;

/**
 * This class represents a Sample entry in the database. It contains all of the
 * nescessary getter and setter methods, as well as helper methods to convert from 
 * object to String, CSV, and to validate required fields.
 *
 */
public class Sample implements Serializable {
	
	/**
	 * Instances travel between activities as Serializable Intent extras.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private int sample_list_id;
	private String sample_name;
	private double reading;
	private double latitude;
	private double longitude;
	private String time_stamp;
	
	/**
	 * Provides an empty constructor
	 */
	public Sample(){	
	}
	
	/**
	 * Creates a Sample with all of its fields set
	 * 
	 * @param id - The id of the row that contains a particular sample_id
	 * @param sampleListId - The id of the parent sample list that the sample belongs to
	 * @param sampleName - The name of the sample
	 * @param reading - The reading from a particular sample
	 * @param latitude - The latitude of the GPS location of a particular sample
	 * @param longitude - The longitude of the GPS location of a particular sample
	 * @param time_stamp - The time that a particular sample was taken or entered into the database
	 */
	public Sample(int id, int sampleListId, String sampleName,
			double reading, double latitude, double longitude, String time_stamp) {
		super();
		this.id = id;
		this.sample_list_id = sampleListId;
		this.sample_name = sampleName;
		this.reading = reading;
		this.latitude = latitude;
		this.longitude = longitude;
		this.time_stamp = time_stamp;
	}
	
	/**
	 * @param sampleListId - The id of the parent sample list that the sample belongs to
	 */
	public Sample(int sampleListId){
		// Other fields keep Java defaults. Reading starts at 0, not the -1 no-reading marker, and
		// location at 0,0.
		this.sample_list_id = sampleListId;
	}

	@Override
	public String toString(){
		return "Sample [id=" + id + ", sample_list_id=" + sample_list_id + ", sample_name=" + sample_name
										+ ", reading=" + reading + ", latitude=" + latitude + ", longitude="
										+ longitude + ", time_stamp=" + time_stamp + "]";
	}

	/**
	 * @return A CSV line representing the Sample object
	 */
	public String toCSV(){
		// Fields are joined without quoting. For example, name S1, reading 0.5, latitude 181.0 and
		// longitude 91.0 give "S1,0.5,181.0,91.0,<time_stamp>\n". A name containing a comma adds a
		// column.
		return sample_name + "," + reading + "," + latitude + "," + longitude + "," + time_stamp + "\n";
	}
	
	/**
	 * @return True if the Sample has valid required fields: a name, a reading and, depending on
	 * the GPS setting, a location.
	 */
	public boolean validate(int gpsEnabled){
		// An empty name or a reading equal to -1, the no-reading marker, makes the sample invalid,
		// and so does the 181/91 no-location marker when the list has GPS on.
		boolean valid = (sample_name != null && !sample_name.equals("")) && (reading != -1) &&
				((gpsEnabled == 0) ||(!((latitude == 181) || (longitude == 91))));
		return valid;
	}
	
	/**
	 * @return The id of the row that contains a particular sample_id
	 */
	
	public int getId(){
		return id;
	}
	
	/**
	 * @return The id of the parent sample list that a Sample belongs to
	 */
	public int getSampleListId(){
		return this.sample_list_id;
	}
	
	/**
	 * @return The sample's name
	 */
	public String getSampleName(){
		return sample_name;
	}
	
	/**
	 * @return The sample's reading
	 */
	public double getReading(){
		return reading;
	}
	
	/**
	 * @return The GPS latitude where the sample was taken
	 */
	public double getLatitude(){
		return latitude;
	}
	
	/**
	 * @return The GPS longitude where the sample was taken
	 */
	public double getLongitude(){
		return longitude;
	}
	
	/**
	 * @return The time that the sample was taken or entered into the database
	 */
	public String getTimeStamp(){
		return time_stamp;
	}
	
	/**
	 * Sets the id of the row that contains a particular sample_id
	 */
	public void setId(int id){
		this.id = id;
	}

	/**
	 * Sets the id of the parent sample list that a Sample belongs to
	 */
	public void setSampleListId(int id){
		this.sample_list_id = id;
	}
	
	/**
	 * Sets the sample's name
	 */
	public void setSampleName(String sampleName){
		this.sample_name = sampleName;
	}
	
	/**
	 * Sets the sample's reading
	 */
	public void setReading(double reading){
		this.reading = reading;
	}
	
	/**
	 * Sets the latitude of the GPS location where a Sample was taken
	 */
	public void setLatitude(double latitude){
		this.latitude = latitude;
	}
	
	/**
	 * Sets the longitude of the GPS location where a Sample was taken
	 */
	public void setLongitude(double longitude){
		this.longitude = longitude;
	}
	
	/**
	 * Sets the time when a Sample was taken
	 */
	public void setTimeStamp(String ts){
		this.time_stamp = ts;
	}
}
