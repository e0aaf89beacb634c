/*
 * Builds a device status record on top of DatumAdapter, keeping its fields in the inherited
 * string, double and boolean arrays at fixed indices. The constructor fills the version and the
 * three device property strings from ConfigManager, allocates five location doubles and sets
 * online status to false. Status time is stored as the acquisition time, and the previous status
 * time as the period between the two. For that reason setStatusTime must come before
 * setLastStatusTime. ObservationData extends this layout with more double slots and its own int
 * and boolean arrays.
 */
package org.obdevik.deco.android.model;

import android.location.Location;

import java.io.Serializable;

import org.obdevik.datalogger.android.core.model.DatumAdapter;

public class StatusData extends DatumAdapter implements Serializable
{
	// ===========================================================
	// Constants
	// ===========================================================

	private static final long serialVersionUID = 7250340195660885665L;

	public static final String Version                   = "1.0";
	
	// String value indices
	
	public static final int DATA_VERSION_INDEX           = 0;
	/**
	 * String slots run 0 to 6: version, location provider, OS, OS architecture, user agent, event
	 * id and settings, which makes STRING_VALUES_SIZE 7.
	 */
	public static final int PROVIDER_INDEX               = 0 + DATA_VERSION_INDEX + 1;
	public static final int DEVICE_OS_INDEX              = 0 + PROVIDER_INDEX +1;
	public static final int DEVICE_OS_ARCH_INDEX         = 0 + DEVICE_OS_INDEX + 1;
	public static final int DEVICE_USER_AGENT_INDEX      = 0 + DEVICE_OS_ARCH_INDEX + 1;
	public static final int EVENT_ID_INDEX               = 0 + DEVICE_USER_AGENT_INDEX + 1;
	public static final int SETTINGS_INDEX               = 0 + EVENT_ID_INDEX + 1;
	
	public static final int STRING_VALUES_SIZE           = SETTINGS_INDEX + 1;	
	
	// Double value indices
	
	public static final int LATITUDE_INDEX               = 0; 
	public static final int LONGITUDE_INDEX              = 0 + LATITUDE_INDEX + 1;
	public static final int BEARING_INDEX                = 0 + LONGITUDE_INDEX + 1;
	public static final int ALTITUDE_INDEX               = 0 + BEARING_INDEX + 1;
	public static final int ACCURACY_INDEX               = 0 + ALTITUDE_INDEX + 1;
	public static final int MAGNETIC_HEADING_INDEX       = 0 + ACCURACY_INDEX + 1;	
	
	/**
	 * The status array holds latitude through accuracy in slots 0 to 4, so its size is 5.
	 * MAGNETIC_HEADING_INDEX is 5 and fits only in the 15-slot array ObservationData allocates.
	 */
	public static final int DOUBLE_VALUES_STATUS_SIZE    = 0 + ACCURACY_INDEX + 1;
	
	/**
	 * Roll starts at 6, after the magnetic heading slot, and the chain ends with relative humidity
	 * at 14, making DOUBLE_VALUES_SIZE 15.
	 */
	public static final int ROLL_INDEX                   = 0 + DOUBLE_VALUES_STATUS_SIZE + 1;
	public static final int PITCH_INDEX                  = 0 + ROLL_INDEX + 1;
	public static final int YAW_INDEX                    = 0 + PITCH_INDEX + 1;
	public static final int MAGNETIC_FIELD_X             = 0 + YAW_INDEX + 1;
	public static final int MAGNETIC_FIELD_Y             = 0 + MAGNETIC_FIELD_X + 1;
	public static final int MAGNETIC_FIELD_Z             = 0 + MAGNETIC_FIELD_Y + 1;
	public static final int AMBIENT_TEMPERATURE          = 0 + MAGNETIC_FIELD_Z + 1;
	public static final int AMBIENT_PRESSURE             = 0 + AMBIENT_TEMPERATURE + 1;
	public static final int RELATIVE_HUMIDITY            = 0 + AMBIENT_PRESSURE + 1;	
	
	public static final int DOUBLE_VALUES_SIZE           = RELATIVE_HUMIDITY + 1;	
	
	// Boolean value indices
	
	public static final int ONLINE_STATUS_INDEX          = 0;
	public static final int BOOLEAN_VALUES_SIZE          = ONLINE_STATUS_INDEX + 1; 	
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public StatusData ()
	{
		super ();
		
		// Provider, event id and settings stay null until their setters run.
		String [] values = new String [STRING_VALUES_SIZE];
		
		values [DATA_VERSION_INDEX]        = Version;
		// These take whatever ConfigManager holds when the record is built: null for an absent
		// property, or an empty string once getModelType has run.
		values [DEVICE_OS_INDEX]           = ConfigManager.DEVICE_OS;
		values [DEVICE_OS_ARCH_INDEX]      = ConfigManager.DEVICE_OS_ARCH;
		values [DEVICE_USER_AGENT_INDEX]   = ConfigManager.DEVICE_USER_AGENT;
		
		super.setValues (values);
		
		super.setValues (new double [DOUBLE_VALUES_STATUS_SIZE]);
		
		// Online status starts as false.
		final boolean [] statusValues = { false };		
		
		super.setValues (statusValues);
	}
	
	public StatusData (long statusTime, long lastStatusTime)
	{
		this ();
		
		// Order matters: setLastStatusTime reads the acquisition time set on the line before and
		// throws if it is still 0.
		setStatusTime         (statusTime);
		setLastStatusTime     (lastStatusTime);
	}
	
	// ===========================================================
	// Getter/Setter
	// ===========================================================
	
	public void setStatusTime (long time)
	{
		super.setAcquisitionTime (time);
	}
	
	public long getStatusTime ()
	{
		return super.getAcquisitionTime ();
	}
	
	public void setLastStatusTime (long time)
	{
		long onlineStatusTime = super.getAcquisitionTime ();
		
		if (onlineStatusTime == 0) throw new IllegalStateException ("onlineStatusTime not set.");
		
		// Only the difference is stored. A status time of 10,000 and a last status time of 4,000
		// give a period of 6,000, from which getLastStatusTime returns 10,000 - 6,000 = 4,000.
		super.setAcquisitionPeriod (onlineStatusTime - time);
	}
	
	public long getLastStatusTime ()
	{
		long statusTime = super.getAcquisitionTime ();
		
		if (statusTime == 0) throw new IllegalStateException ("statusTime not set.");
		
		long lastStatusTime = super.getAcquisitionPeriod ();
		
		// A period of 0 is treated as unset and throws; this happens when the last status time
		// equals the status time.
		if (lastStatusTime == 0) throw new IllegalStateException ("lastStatusTime not set.");
		
		return statusTime - lastStatusTime;
	}
	
	@Override
	public void setSensorId (String sensorId)
	{
		// Prefixes the id, so a sensor id of abc is stored as Status0.abc.
		super.setSensorId ("Status0." + sensorId);
	}
	
	public String getLocationProvider ()
	{
		return super.getStringValues () [PROVIDER_INDEX];
	}
	
	public String getDeviceOS ()
	{
		return super.getStringValues () [DEVICE_OS_INDEX];
	}
	
	public String getDeviceArchitecture ()
	{
		return super.getStringValues () [DEVICE_OS_ARCH_INDEX];
	}
	
	public String getDeviceUserAgent ()
	{
		return super.getStringValues () [DEVICE_USER_AGENT_INDEX];
	}
	
	public Location getLocation ()
	{
		// The provider is null if setLocation never ran, and the coordinates then read back as 0.
		Location location = new Location (super.getStringValues () [PROVIDER_INDEX]);
		
		double [] values = super.getDoubleValues ();
		
		location.setLatitude  (values [LATITUDE_INDEX]);
		location.setLongitude (values [LONGITUDE_INDEX]);
		location.setBearing   ((float)values [BEARING_INDEX]);
		location.setAltitude  (values [ALTITUDE_INDEX]);
		location.setAccuracy  ((float)values [ACCURACY_INDEX]);
		
		return location;
	}
		
	public void setLocation (Location location)
	{
		final double [] values = super.getDoubleValues ();
		
		// There is no null check, so a null location throws NullPointerException here, after the
		// double array has been fetched.
		super.getStringValues () [PROVIDER_INDEX] = location.getProvider ();
		
		values [LATITUDE_INDEX]  = location.getLatitude ();
		values [LONGITUDE_INDEX] = location.getLongitude ();
		values [BEARING_INDEX]   = location.getBearing ();
		values [ALTITUDE_INDEX]  = location.getAltitude ();
		values [ACCURACY_INDEX]  = location.getAccuracy ();
	}
	
	public void setOnlineStatus (boolean status)
	{
		// In an ObservationData this is the same slot 0 that setMinBiasData fills with true.
		super.getBooleanValues () [ONLINE_STATUS_INDEX] = status;
	}
	
	public boolean getOnlineStatus ()
	{
		return super.getBooleanValues () [ONLINE_STATUS_INDEX];
	}
}
