/*
 * Timestamped sensor reading with station and sensor identifiers, acquisition time, duration and
 * period, and up to six value arrays of different element types. The public constructors fill the
 * double or String array, and the setters can fill any array without clearing the others. toString
 * renders one readable line. toBytes and fromBytes round-trip an instance through Java
 * serialization, and decoding accepts only Datum classes and the value classes its fields use. On
 * a caught exception, each conversion logs the message and returns null instead of throwing.
 */
package org.obdevik.core.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

//File name: Datum.java 
public class Datum implements Serializable { 
 
	private static final long serialVersionUID = 1678823265320901919L;
	private static final Logger log = Logger.getLogger(Datum.class.getName());
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread that calls toString has its own.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		// Runs once per thread, on that thread's first get(); the pattern puts milliseconds after
		// a colon, not a dot.
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss:SSS");
		}
	};
	
	/**
	 * Class names that fromBytes resolves without the Datum subtype check: String and the array
	 * types behind the value fields.
	 */
	private static final Set<String> VALUE_CLASS_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			String.class.getName(),
			byte[].class.getName(),
			int[].class.getName(),
			double[].class.getName(),
			long[].class.getName(),
			String[].class.getName(),
			boolean[].class.getName())));
    
    private String stationId;
    private String sensorId;
    /**
     * Milliseconds since the epoch; toString hands it to SimpleDateFormat.format, which reads a
     * Number that way.
     */
    private long acquisitionTime;
    private long acquisitionDuration;
    private long acquisitionPeriod;
    
    private byte[] byteValues;
    private int[] intValues;
    private double[] doubleValues;
    private long[] longValues;
    private String[] stringValues;
    private boolean[] booleanValues;
 
    public Datum() {} 
    
    /**
     * Wraps the single value in a one-element array, so 3.5 becomes {3.5}.
     */
    public Datum(String sensorId, long acquisitionTime, long duration, long period, double value) {
    	this(sensorId, acquisitionTime, duration, period, new double[]{value});
    }
    
    public Datum(String sensorId, long acquisitionTime, long duration, long period, String value) {
    	this(sensorId, acquisitionTime, duration, period, new String[]{value});
    }
    
    public Datum(String sensorId, long acquisitionTime, long duration, long period, double[] values) {
    	this(sensorId, acquisitionTime, duration, period);
    	// The caller's array is stored by reference, so later changes to it show in this Datum.
    	this.doubleValues = values;
    }
    
    public Datum(String sensorId, long acquisitionTime, long duration, long period, String[] values) {
    	this(sensorId, acquisitionTime, duration, period);
    	this.stringValues  = values;
    }
    
 
    /**
     * Shared by the public constructors; stationId stays null until setStationId, and toString
     * prints "unknown" for it.
     */
    private Datum(String sensorId, long acquisitionTime, long duration, long period) {
        this.sensorId = sensorId;
        this.acquisitionTime = acquisitionTime;
        this.acquisitionDuration = duration;
        this.acquisitionPeriod = period;
    }
    
    public String getStationId() { return stationId; }
	public void setStationId(String stationId) { this.stationId = stationId; }
   
    public String getSensorId() { return sensorId; }
    public void setSensorId(String value) { sensorId = value; }
    
    public long getAcquisitionTime() { return acquisitionTime; }
    public void setAcquisitionTime( long value ) { acquisitionTime = value; }
    
    public long getAcquisitionDuration() { return acquisitionDuration; }
    public void setAcquisitionDuration( long duration ) { acquisitionDuration = duration; }
    
    public long getAcquisitionPeriod() { return acquisitionPeriod; }
    public void setAcquisitionPeriod( long period ) { acquisitionPeriod = period; }

    public void setValues( byte[] values ) { byteValues = values; }
	public byte[] getByteValues() { return byteValues; }
	
	public void setValues( int[] values ) { intValues = values; }
	public int[] getIntValues() { return intValues; }
    
    /**
     * Replaces any earlier double array with a new one-element array.
     */
    public void setValue( double value ) { doubleValues = new double[]{ value }; }
	public void setValues( double[] values ) { doubleValues = values; }
    public double[] getDoubleValues() { return doubleValues; }
    
    public String[] getStringValues() { return stringValues; }
    public void setValues( String[] values ) { stringValues = values; }
    
    public long[] getLongValues() { return longValues; }
	public void setValues( long[] values ) { longValues = values; }
    
    public boolean[] getBooleanValues() { return booleanValues; }
	public void setValues(boolean[] values) { booleanValues = values; }

	public String toString() {
		// Produces station/sensor:[time]:[period:duration]:[values]; with no station, sensor "t1",
		// period 1000, duration 50 and doubles {1.0,2.5}, the line ends
		// "unknown/t1:[...]:[1000:50]:[1.0,2.5]".
		StringBuilder sb = new StringBuilder((stationId == null) ? "unknown" : stationId);
		sb.append("/").append(sensorId)
			.append(":[").append(dateFormat.get().format(acquisitionTime)).append("]")
    		.append(":[").append(String.valueOf(acquisitionPeriod)).append(":").append(String.valueOf(acquisitionDuration)).append("]")
    		.append(":[");
		
		// Only the double, long and String arrays are printed, in that order, with commas only
		// between elements of the same array; byte, int and boolean values never appear here.
		if (doubleValues != null) {
			for (int i=0; i<doubleValues.length; i++) {
				sb.append(String.valueOf(doubleValues[i]));
				if (i < (doubleValues.length-1)) sb.append(",");
			}
		}
		if (longValues != null) {
			for (int i=0; i<longValues.length; i++) {
				sb.append(String.valueOf(longValues[i]));
				if (i < (longValues.length-1)) sb.append(",");
			}
		}
		if (stringValues != null) {
			for (int i=0; i<stringValues.length; i++) {
				// Each element is wrapped in double quotes, so a null element prints as "null".
				sb.append("\"").append(stringValues[i]).append("\"");
				if (i < (stringValues.length-1)) sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	public void print(PrintStream out) {
		out.println(this.toString());
	}
	
	public byte[] toBytes() {
		
		byte[] ba = null;
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try{
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos); 
			// Writes every non-static field, including all six value arrays, whether or not they
			// are null.
			oos.writeObject(this); 
		    // Pushes the object stream's buffered block data into bos; otherwise toByteArray could
		    // miss the tail of the stream.
		    oos.flush(); 
		    bos.flush(); 
		    ba = bos.toByteArray();
		} catch( final IOException ioe ) {
			log.severe(ioe.getMessage() == null ? ioe.toString() : ioe.getMessage());
		} finally {
			// Each helper skips a null stream and ignores any IOException from close, so cleanup
			// never replaces the result.
			close(bos);
			close(oos);
		}
		return ba;
	}
	
	public static Datum fromBytes( byte[] ba ) {
		Datum datum = null;
		ByteArrayInputStream bis = null;
		ObjectInputStream ois = null;
		try {
			bis = new ByteArrayInputStream(ba);
			// Subclass that checks every class descriptor in the stream before the object graph is
			// built.
			ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
					// Listed value classes go straight to the default lookup.
					if (VALUE_CLASS_NAMES.contains(desc.getName())) {
						return super.resolveClass(desc);
					}
					// Loads the class first, so an unknown name throws ClassNotFoundException,
					// which is logged below; a loaded class passes only if it is Datum or a
					// subclass.
					Class<?> c = super.resolveClass(desc);
					if (Datum.class.isAssignableFrom(c)) {
						return c;
					}
					// Any other class, for example java.util.HashMap, stops the read;
					// InvalidClassException is an IOException, so it is logged and null is
					// returned.
					throw new InvalidClassException(desc.getName(), "not a Datum class");
				}
			};
			// The cast succeeds when the stream's top object is a Datum.
			datum = (Datum)ois.readObject();
		} catch( final IOException ioe ) {
			log.severe(ioe.getMessage() == null ? ioe.toString() : ioe.getMessage());
		} catch( final ClassNotFoundException cnfe ) {
			log.severe(cnfe.getMessage() == null ? cnfe.toString() : cnfe.getMessage());
		} finally {
			close(bis);
			close(ois);
		}
		return datum;
	}
	
	/**
	 * Stops quietly on a close failure; the caller's result is unaffected.
	 */
	private static void close( OutputStream os ) {
		if (os != null) {
			try {
				os.close();
			} catch( IOException ioe ) {
				return;
			}
		}
	}
	
	private static void close( InputStream is ) {
		if (is != null) {
			try {
				is.close();
			} catch( IOException ioe ) {
				return;
			}
		}
	}
}
