package com.velvorix.rdf_psf_lite_compiler.traffic_pattern;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * The Speed Dictionary retrieves the speed patterns table, partitions the values 
 * into 24x4 arrays and stores them in a data structure in memory which enables quick 
 * access and is optimized for a large quantity of requests during the compilation phase.<br>
 * This class also contains helper methods for calculating traffic pattern speed attributes.
 * 
 */
public class SpeedDictionary {

	//global variables
	protected Logger  logger;

	/**
	 * <code>TRAFF_PATT_MAX_TIMESTAMP_INDEX=95</code>.<br>
	 * The maximum timestamp (within a day) index in the dictionary sub-array for a 15 minutes
	 * interval.
	 */
	public static final int TRAFF_PATT_MAX_TIMESTAMP_INDEX = 95;
	/**
	 * <code>TRAFF_PATT_MIN_SPEED_INDEX=96</code><br>
	 * The minimal speed value index in the dictionary sub-array.
	 */
	public static final int TRAFF_PATT_MIN_SPEED_INDEX     = 96;
	/**
	 * <code>TRAFF_PATT_MAX_SPEED_INDEX=97</code><br>
	 * The maximal speed value index in the dictionary sub-array.
	 */
	public static final int TRAFF_PATT_MAX_SPEED_INDEX     = 97;
	/**
	 * <code>TRAFF_PATT_MED_SPEED_INDEX=98</code><br>
	 * The speed value median index in the dictionary sub-array.
	 */
	public static final int TRAFF_PATT_MED_SPEED_INDEX     = 98;
	/**
	 * <code>TRAFF_PATT_AVG_SPEED_INDEX=99</code><br>
	 * The average speed value index in the dictionary sub-array.
	 */
	public static final int TRAFF_PATT_AVG_SPEED_INDEX     = 99;
	//private variables
	private HashMap<Integer,int[]> dictionaryTable;
		
	/**
	 * Constructor.<br>
	 * It accesses the traffic pattern table and stores the data in the dictionary 
	 * in memory data structure.<br>
	 * While reading through the table, the various aggregate speed values are stored 
	 * to later be used for speed classification.
	 * 
	 * @param map an instance of Map.
	 * @param checkTableExistence a boolean parameter indicating whether to verify that the table
	 * in the database is populated.
	 * @param logger the logger for this class.
	 * @throws Exception in case table wasn't compiled yet (if checkTableExistence is <code>true</code>)
	 * or there was an issue querying the database.
	 */
	public SpeedDictionary(Map map, boolean checkTableExistence, Logger logger) throws Exception {
		this.logger = logger;
		logger.info("Loading Speed Dictionary...");
		
		//check if NTP_SPD_15MIN_KPH table has been compiled
		if (checkTableExistence && !map.tableExistsAndNotEmpty("NTP_SPD_15MIN_KPH")) {
			throw new Exception("Traffic Pattern layers are not yet compiled");
		}

		//generate all hours and minutes columns 
		dictionaryTable = new HashMap<Integer,int[]>();
		// Builds the 96 zero-padded columns H00_00 through H23_45 in time order. For example, h=7
		// and m=30 give H07_30.
		String sql = "SELECT PATTERN_ID";
		for (int h=0; h<24; h++) {
			for (int m=0; m<60; m+=15) {
				String hrs = Integer.toString(h);
				if (h<10) hrs="0"+hrs;
				String min = Integer.toString(m);
				if (m<10) min="0"+min;
				sql += ", "+"H"+hrs+"_"+min;
			}
		}
		sql += " FROM NTP_SPD_15MIN_KPH";
		//copy table to memory
		try (PreparedStatement stmt = map.prepareForAnyDB(sql); ResultSet resultSet = stmt.executeQuery()) {
			//populate
			int patternID=0;
			int[] dictionaryRecord = null;
			int numRecords = 0;
			while (resultSet.next()) {
				
				patternID = resultSet.getInt("PATTERN_ID");
				// Slots 0-95 hold one speed per 15-minute slot and slots 96-99 hold the
				// aggregates. A repeated PATTERN_ID replaces the earlier record, because put
				// overwrites.
				dictionaryRecord = new int[100];
				dictionaryTable.put(patternID, dictionaryRecord);
				
				// Logs at 0, 100, 200 and so on, because the counter is incremented only at the
				// end of the loop.
				if ((numRecords%100)==0) {
					logger.debug("Loaded "+numRecords+" dictionary records ...");
				}
				
				for (int h=0; h<24; h++) {
					for (int m=0; m<60; m+=15) {
						// These names must match those in the SELECT above. Keeping the last two
						// characters of "00"+n pads 7 to "07".
						String hours = "00"+h;
						hours = hours.substring(hours.length()-2, hours.length());
						String minutes = "00"+m;
						minutes = minutes.substring(minutes.length()-2, minutes.length());
						String column = "H"+hours+"_"+minutes;
						// For an SQL NULL, JDBC getInt returns 0, so that slot counts as speed 0
						// in the aggregates below.
						int speed = resultSet.getInt(column);
						// Maps the time of day to a slot. For example, 07:30 gives 7*4+30/15=30,
						// and 23:45 gives 95.
						int timeStamp = (h*4)+(m/15);
						dictionaryRecord[timeStamp] = speed;
					} //minutes
				} //hours
				
				//calculate min,max,avg,med (over all timestamps of the day)
				int min_speed = Integer.MAX_VALUE;
				int max_speed = Integer.MIN_VALUE;
				int sum_speed = 0;
				// Only the 96 time slots are scanned, so aggregate slots never feed back into
				// themselves.
				for (int ts=0; ts<=TRAFF_PATT_MAX_TIMESTAMP_INDEX; ts++) {
					int cur_speed = dictionaryRecord[ts];
					if (cur_speed<min_speed) min_speed=cur_speed;
					if (cur_speed>max_speed) max_speed=cur_speed;
					sum_speed += cur_speed;
				}
				//avg
				int avg_speed = sum_speed / (TRAFF_PATT_MAX_TIMESTAMP_INDEX + 1);
				//med
				int med_speed = ((max_speed - min_speed) / 2) + min_speed;
			
				//note: these indices must not overlap a real timestamp index (0-95)
				dictionaryRecord[TRAFF_PATT_MIN_SPEED_INDEX] = min_speed;
				dictionaryRecord[TRAFF_PATT_MAX_SPEED_INDEX] = max_speed;				
				// The stored median is the midpoint of the range, not a true median. For example,
				// min 20 and max 90 give 55.
				dictionaryRecord[TRAFF_PATT_MED_SPEED_INDEX] = med_speed;
				// The average uses integer division and truncates. For example, a sum of 4000 over
				// 96 slots gives 41.
				dictionaryRecord[TRAFF_PATT_AVG_SPEED_INDEX] = avg_speed;

				numRecords++;
			} //next record
			
		} //statement
		
	} //constructor

	/**
	 * Returns the normal speed for a given pattern and time stamp.
	 * 
	 * @param speedPatternID an integer representing an instance in the database NTP_SPD_PAT_15MIN table
	 * @param timeStamp an integer representing an instance in NTP_SPD_15MIN_KPH dictionary table.
	 * @return an integer representing the speed in KPH.
	 */
	public int getSpeed (int speedPatternID, int timeStamp) {
		// An unknown pattern id makes get return null and throws NullPointerException. Indices
		// 96-99 return the aggregates, and anything above 99 throws
		// ArrayIndexOutOfBoundsException.
		return dictionaryTable.get(speedPatternID)[timeStamp];
	}

	/**
	 * Returns <code>true</code> if the retrieved pattern has several different speeds, <code>false</code> otherwise.
	 * 
	 * @param speedPatternID an integer representing an instance in the database NTP_SPD_PAT_15MIN table
	 * @return <code>true</code> if the retrieved pattern has several different speeds, <code>false</code> otherwise.
	 */
	public boolean isSpeedVarying(int speedPatternID) {
		int[] dictionaryRecord = dictionaryTable.get(speedPatternID);
		// True when the pattern's speed is not the same in every slot.
		return (dictionaryRecord[TRAFF_PATT_MIN_SPEED_INDEX]!=dictionaryRecord[TRAFF_PATT_MAX_SPEED_INDEX]);
	}
	
	/**
	 * Create traffic speed class value.<br>
	 * Calculates and return the speed class for the given pattern and time stamp , if <code>showRelativeSpeedsOnly</code>
	 * parameter is true then the classification is done based on the pattern min and max values, otherwise, the link 
	 * average speed value is used as parameter.
	 * @param speedPatternID  an integer representing an instance in the database NTP_SPD_PAT_15MIN table
	 * @param timeOfDay the timestamp index in database NTP_SPD_15MIN_KPH dictionary table.
	 * @param showRelativeSpeedsOnly a boolean parameter, when set to <code>true</code> all speeds will be converted
	 * to relative speeds otherwise the classification is relative to the link average speed.
	 * @param linkAvgSpeed an integer representing the average speed value for the link.
	 * @return the traffic speed class value.
	 */
	public long getSpeedClassification(int speedPatternID, int timeOfDay, boolean showRelativeSpeedsOnly, int linkAvgSpeed) {
		// The result is the classification times 10, rounded. That gives 0..10 in relative mode
		// and -10..10 otherwise.
		double classification = 0;
		if (showRelativeSpeedsOnly) {
			// Example: min 20, max 100 and speed 60 give 0.5, reversed to 0.5, giving class 5. A
			// constant pattern gives 0/0.0 = NaN, which Math.round turns into 0.
			classification = (getSpeed(speedPatternID, timeOfDay) - getSpeed(speedPatternID, TRAFF_PATT_MIN_SPEED_INDEX)) / (double) (getSpeed(speedPatternID, TRAFF_PATT_MAX_SPEED_INDEX) - getSpeed(speedPatternID, TRAFF_PATT_MIN_SPEED_INDEX));
			//the re-classification is reversed (red=1, green=0)
			classification = 1 - classification;
		}
		else {
			// Example: linkAvgSpeed 50 and speed 30 give 0.4, so class 4. Speed 120 gives -1.4,
			// which is clamped to -1, so class -10.
			classification = ((double) linkAvgSpeed - getSpeed(speedPatternID, timeOfDay)) / linkAvgSpeed; //if result is larger then 1 then it is within the first class 
			if (classification > 1)	classification = 1;					  					//if result is smaller then -1 then it is within the last class
			if (classification < -1) classification = -1;
		}
        //scale to a class value in steps of 0.1
        return Math.round(classification * 100.0/10.0);
	}
	
} //SpeedDictionary
