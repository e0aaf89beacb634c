/*
 * Records one observation by extending StatusData and storing its values in the inherited typed
 * arrays at fixed indices. The int array holds the sequence id at slot 0 and two filter parameter
 * sets at slots 1 to 7 and 8 to 14. The double array is widened to hold orientation, magnetic and
 * ambient readings after the location slots. The boolean array holds filter pass flags and the
 * byte array holds the raw data. Setters write straight into the arrays, so the arrays the
 * constructor installs must be in place before any setter runs.
 */
package org.obdevik.deco.android.model;

import android.graphics.Bitmap;
import android.location.Location;

import java.io.Serializable;

public class ObservationData extends StatusData implements Serializable
{
	// ===========================================================
	// Constants
	// ===========================================================

	private static final long serialVersionUID = -7411209744285195494L;

	/**
	 * This hides StatusData.Version; the StatusData constructor fills the record's data version
	 * slot from its own field.
	 */
	public static final String Version = "1.0";
	
	/**
	 * The path and bitmap are transient, so Java serialization skips them and they are null in a
	 * deserialized copy.
	 */
	private transient String path;
	
	private transient Bitmap bitmap;
	
	// Integer value indices
	
	public static final int INT_VALUES_SIZE = 15;
	
	public static final int SEQUENCE_ID_INDEX          = 0;	
	/**
	 * Slot 0 is the sequence id in the int array and the first flag in the boolean array; the
	 * filter indices in both arrays count on from it.
	 */
	public static final int MIN_BIAS_DATA_INDEX        = 0;
	
	/**
	 * The chain gives filter 1 slots 1 to 7 and filter 2 slots 8 to 14, which is why
	 * INT_VALUES_SIZE is 15; a new int field must extend the chain and the size together.
	 */
	public static final int FILTER1_SAMPLE_SIZE_INDEX  = 0 + MIN_BIAS_DATA_INDEX + 1;
	public static final int FILTER1_RED_NOISE_INDEX    = 0 + FILTER1_SAMPLE_SIZE_INDEX + 1;
	public static final int FILTER1_GREEN_NOISE_INDEX  = 0 + FILTER1_RED_NOISE_INDEX + 1;
	public static final int FILTER1_BLUE_NOISE_INDEX   = 0 + FILTER1_GREEN_NOISE_INDEX + 1;
	public static final int FILTER1_MIN_PIXELS_INDEX   = 0 + FILTER1_BLUE_NOISE_INDEX + 1;
	public static final int FILTER1_MAX_PIXELS_INDEX   = 0 + FILTER1_MIN_PIXELS_INDEX + 1;
	public static final int FILTER1_THRESHHOLD_INDEX   = 0 + FILTER1_MAX_PIXELS_INDEX + 1;
	
	public static final int FILTER2_SAMPLE_SIZE_INDEX  = 0 + FILTER1_THRESHHOLD_INDEX + 1;
	public static final int FILTER2_RED_NOISE_INDEX    = 0 + FILTER2_SAMPLE_SIZE_INDEX + 1;
	public static final int FILTER2_GREEN_NOISE_INDEX  = 0 + FILTER2_RED_NOISE_INDEX + 1;
	public static final int FILTER2_BLUE_NOISE_INDEX   = 0 + FILTER2_GREEN_NOISE_INDEX + 1;
	public static final int FILTER2_MIN_PIXELS_INDEX   = 0 + FILTER2_BLUE_NOISE_INDEX + 1;
	public static final int FILTER2_MAX_PIXELS_INDEX   = 0 + FILTER2_MIN_PIXELS_INDEX + 1;
	public static final int FILTER2_THRESHHOLD_INDEX   = 0 + FILTER2_MAX_PIXELS_INDEX + 1;
	
	// Boolean value indices
	
	public static final int BOOLEAN_VALUES_SIZE    = 3;
	
	/**
	 * FILTER1_PASSED_INDEX is 1 and FILTER2_PASSED_INDEX is 2, matching the three-element array
	 * that setMinBiasData builds. BOOLEAN_VALUES_SIZE here hides the value 1 declared in
	 * StatusData.
	 */
	public static final int FILTER1_PASSED_INDEX   = 0 + MIN_BIAS_DATA_INDEX + 1;
	public static final int FILTER2_PASSED_INDEX   = 0 + FILTER1_PASSED_INDEX + 1;

	// ===========================================================
	// Constructors
	// ===========================================================
	
	public ObservationData ()
	{
		// StatusData's constructor has already run. These calls install the 15-slot int array and
		// replace the 5-slot double array with the 15-slot DOUBLE_VALUES_SIZE one, so orientation
		// and sensor indices up to 14 fit.
		super.setValues (new int [INT_VALUES_SIZE]);
		super.setValues (new double [DOUBLE_VALUES_SIZE]);		
		// The cast selects the boolean [] overload of setValues for null. It drops the one-element
		// online status array that StatusData installed until setMinBiasData supplies a new one.
		super.setValues ((boolean [])null);
	}
	
	public ObservationData (long acquisitionTime, long acquisitionDuration)
	{
		this ();
		
		// Unlike the two-argument StatusData constructor, this sets the acquisition time and
		// duration directly rather than deriving a period.
		super.setAcquisitionTime (acquisitionTime);
		super.setAcquisitionDuration (acquisitionDuration);
	}
	
	// ===========================================================
	// Getters & Setters
	// ===========================================================
	
	@Override
	public void setSensorId (String sensorId)
	{
		// Writes through the inherited modelDatum instead of StatusData.setSensorId, so no
		// Status0. prefix is added.
		modelDatum.setSensorId(sensorId);
	}

	public void setSequenceId (int sequenceId)
	{
		super.getIntValues () [SEQUENCE_ID_INDEX] = sequenceId;
	}
	
	public int getSequenceId ()
	{
		return super.getIntValues () [SEQUENCE_ID_INDEX];
	}	
	
	public void setEventId (String eventId)
	{
		super.getStringValues () [EVENT_ID_INDEX] = eventId;
	}
	
	public String getEventId ()
	{
		return super.getStringValues () [EVENT_ID_INDEX];
	}	
	
	public void setSettings (String settings)
	{
		super.getStringValues () [SETTINGS_INDEX] = settings;
	}
	
	public String getSettings ()
	{
		return super.getStringValues () [SETTINGS_INDEX];
	}
	
	@Override
	public Location getLocation ()
	{
		Location location = new Location (super.getStringValues () [PROVIDER_INDEX]);
		
		final double [] values = super.getDoubleValues ();
		
		location.setLatitude  (values [LATITUDE_INDEX]);
		location.setLongitude (values [LONGITUDE_INDEX]);
		location.setBearing   ((float)values [BEARING_INDEX]);
		location.setAltitude  (values [ALTITUDE_INDEX]);
		location.setAccuracy  ((float)values [ACCURACY_INDEX]);
		
		return location;
	}
	
	@Override
	public void setLocation (Location location)
	{
		// A null location leaves the stored location unchanged, whereas StatusData.setLocation
		// would throw on null.
		if (location != null)
		{			
			super.getStringValues () [PROVIDER_INDEX] = location.getProvider ();
			
			final double [] values = super.getDoubleValues ();
			
			values [LATITUDE_INDEX]  = location.getLatitude  ();
			values [LONGITUDE_INDEX] = location.getLongitude ();
			// Bearing and accuracy arrive as floats, so after widening to double here, the casts
			// back in getLocation return them unchanged.
			values [BEARING_INDEX]   = location.getBearing   ();
			values [ALTITUDE_INDEX]  = location.getAltitude  ();
			values [ACCURACY_INDEX]  = location.getAccuracy  ();
		}
	}
	
	public void setOrientation (float roll, float pitch, float yaw)
	{
		final double [] values = super.getDoubleValues ();
		
		values [ROLL_INDEX]  = roll;
		values [PITCH_INDEX] = pitch;
		values [YAW_INDEX]   = yaw;
	}
	
	public float getRoll ()
	{
		return (float)getDoubleValues () [ROLL_INDEX];
	}
	
	public float getPitch ()
	{
		return (float)getDoubleValues () [PITCH_INDEX];
	}
	
	public float getYaw ()
	{
		return (float)getDoubleValues () [YAW_INDEX];
	}
	
	public void setMagneticHeading (float heading)
	{
		super.getDoubleValues () [MAGNETIC_HEADING_INDEX] = heading;
	}
	
	public float getMagneticHeading ()
	{
		return (float)getDoubleValues () [MAGNETIC_HEADING_INDEX];
	}
	
	public void setMagneticField (float [] magField)
	{
		final double []  values = super.getDoubleValues ();
		
		// Subtracting MAGNETIC_FIELD_X maps slots 9, 10 and 11 to array indices 0, 1 and 2, so
		// magField needs at least three elements.
		values [MAGNETIC_FIELD_X] = magField [MAGNETIC_FIELD_X - MAGNETIC_FIELD_X];
		values [MAGNETIC_FIELD_Y] = magField [MAGNETIC_FIELD_Y - MAGNETIC_FIELD_X];
		values [MAGNETIC_FIELD_Z] = magField [MAGNETIC_FIELD_Z - MAGNETIC_FIELD_X];		
	}	
	
	public void setAmbientTemperature (float temperature)
	{
		super.getDoubleValues () [AMBIENT_TEMPERATURE] = temperature;
	}

	public void setRelativeHumidity (float humidity)
	{
		super.getDoubleValues () [RELATIVE_HUMIDITY] = humidity;
	}

	public void setAmbientPressure (float pressure)
	{
		super.getDoubleValues () [AMBIENT_PRESSURE] = pressure;
	}
	
	public void setMinBiasData (boolean filter1Passed, boolean filter2Passed)
	{		
		// The whole boolean array is replaced and slot 0 is always true. Since ONLINE_STATUS_INDEX
		// is also 0, getOnlineStatus then returns true.
		final boolean [] data = { true, filter1Passed, filter2Passed };
		
		super.setValues (data);
	}
	
	public byte [] getData ()
	{
		return super.getByteValues ();
	}
	
	public void setData (byte [] data)
	{
		super.setValues (data);
	}
	
	public void setFilter1Params (FilterParams params)
	{
		// Reads the public FilterParams fields directly, so a null params throws
		// NullPointerException. The int array must be the 15-slot one the constructor installs.
		final int []  values = super.getIntValues ();
		
		values [FILTER1_SAMPLE_SIZE_INDEX] = params.sampleSize;
		values [FILTER1_RED_NOISE_INDEX]   = params.redNoise;
		values [FILTER1_GREEN_NOISE_INDEX] = params.greenNoise;
		values [FILTER1_BLUE_NOISE_INDEX]  = params.blueNoise;
		values [FILTER1_MIN_PIXELS_INDEX]  = params.minPixels;
		values [FILTER1_MAX_PIXELS_INDEX]  = params.maxPixels;
		values [FILTER1_THRESHHOLD_INDEX]  = params.pixelValueThreshold;
	}
	
	public void setFilter2Params (FilterParams params)
	{
		final int [] values = super.getIntValues ();
		
		values [FILTER2_SAMPLE_SIZE_INDEX] = params.sampleSize;
		values [FILTER2_RED_NOISE_INDEX]   = params.redNoise;
		values [FILTER2_GREEN_NOISE_INDEX] = params.greenNoise;
		values [FILTER2_BLUE_NOISE_INDEX]  = params.blueNoise;
		values [FILTER2_MIN_PIXELS_INDEX]  = params.minPixels;
		values [FILTER2_MAX_PIXELS_INDEX]  = params.maxPixels;
		values [FILTER2_THRESHHOLD_INDEX]  = params.pixelValueThreshold;
	}
	
	public void setPath (String path)
	{
		this.path = path;
	}
	
	public String getPath ()
	{
		return this.path;
	}
	
	public void setBitmap (Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap ()
	{
		return this.bitmap;
	}	
}
