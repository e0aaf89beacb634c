/*
 * Holds one sensor reading: station and sensor ids, acquisition time, duration and period, and
 * arrays of byte, int, boolean, long, double and String values, any of which may be null. Java
 * serialization backs every transport: Parcelable writes and reads the whole object as a
 * Serializable, and toBytes and fromBytes turn it into and out of a byte array. The fields are
 * package-private, so DatumAdapter in this package reads and writes them directly.
 */
package org.obdevik.datalogger.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltador.android.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;

public final class Datum implements Serializable, Parcelable {

    /**
     * A fixed ID keeps bytes from toBytes or a parcel readable after recompiling, as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 4244947511241851086L;

    private static final String LOGTAG = "Datum";

    /**
     * SimpleDateFormat is not thread-safe, so each thread that calls toString has its own.
     */
    static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat initialValue() {
            // Formats in the JVM's default time zone, down to milliseconds.
            return new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss:SSS");
        }
    };

    public static final Parcelable.Creator<Datum> CREATOR = new Parcelable.Creator<Datum>() {
        public Datum createFromParcel(Parcel source) {
            // The cast holds because writeToParcel writes this object with writeSerializable, so
            // the two must stay symmetric.
            return (Datum) source.readSerializable();
        }

        public Datum[] newArray(int size) {
            return new Datum[size];
        }
    };

    /**
     * No constructor sets this; it stays null until setStationId, and toString then prints
     * "unknown".
     */
    String stationId;

    String sensorId;

    /**
     * <p>
     * in milliseconds since the epoch.
     * </p>
     */
    long acquisitionTime;

    /**
     * <p>
     * in milliseconds
     * </p>
     */
    long acquisitionDuration;

    /**
     * <p>
     * in milliseconds
     * </p>
     */
    long acquisitionPeriod;

    /**
     * Each value array is stored by reference, both here and in the setters, so later changes a
     * caller makes to its array show up in this Datum.
     */
    byte[] byteValues;

    int[] intValues;

    boolean[] booleanValues;

    long[] longValues;

    double[] doubleValues;

    String[] stringValues;

    public Datum() {
    }

    /**
     * @param sensorId
     * @param acquisitionTime
     * @param acquisitionDuration
     * @param acquisitionPeriod
     * @param value
     */
    public Datum(String sensorId, long acquisitionTime,
            long acquisitionDuration, long acquisitionPeriod, double value) {
        // Wraps the single value in a one-element double array; the other value arrays stay null.
        this(sensorId, acquisitionTime, acquisitionDuration, acquisitionPeriod,
                new double[] { value });
    }

    /**
     * @param sensorId
     * @param acquisitionTime
     * @param acquisitionDuration
     * @param acquisitionPeriod
     * @param value
     */
    public Datum(String sensorId, long acquisitionTime,
            long acquisitionDuration, long acquisitionPeriod, String value) {
        // Same as the double form, but the value goes into a one-element stringValues array.
        this(sensorId, acquisitionTime, acquisitionDuration, acquisitionPeriod,
                new String[] { value });
    }

    /**
     * @param sensorId
     * @param acquisitionTime
     * @param acquisitionDuration
     * @param acquisitionPeriod
     * @param values
     */
    public Datum(String sensorId, long acquisitionTime,
            long acquisitionDuration, long acquisitionPeriod, double[] values) {
        // The shared constructor fills the id and timing fields, then only doubleValues is set.
        this(sensorId, acquisitionTime, acquisitionDuration, acquisitionPeriod);

        this.doubleValues = values;
    }

    /**
     * @param sensorId
     * @param acquisitionTime
     * @param acquisitionDuration
     * @param acquisitionPeriod
     * @param values
     */
    public Datum(String sensorId, long acquisitionTime,
            long acquisitionDuration, long acquisitionPeriod, String[] values) {
        // Only stringValues is set here; the other arrays stay null.
        this(sensorId, acquisitionTime, acquisitionDuration, acquisitionPeriod);

        this.stringValues = values;
    }

    /**
     * @param sensorId
     * @param acquisitionTime
     * @param acquisitionDuration
     * @param acquisitionPeriod
     */
    private Datum(String sensorId, long acquisitionTime,
            long acquisitionDuration, long acquisitionPeriod) {
        // Shared by the public constructors; stationId is left unset.
        this.sensorId = sensorId;
        this.acquisitionTime = acquisitionTime;
        this.acquisitionDuration = acquisitionDuration;
        this.acquisitionPeriod = acquisitionPeriod;
    }

    /**
     * @return the stationId
     */
    public String getStationId() {
        return stationId;
    }

    /**
     * @param stationId
     *            the stationId to set
     */
    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * @return the sensorId
     */
    public String getSensorId() {
        return sensorId;
    }

    /**
     * @param sensorId
     */
    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    /**
     * @return the acquisitionTime
     */
    public long getAcquisitionTime() {
        return acquisitionTime;
    }

    /**
     * @param acquisitionTime
     *            the acquisitionTime to set
     */
    public void setAcquisitionTime(long acquisitionTime) {
        this.acquisitionTime = acquisitionTime;
    }

    /**
     * @return the acquisitionDuration in milliseconds
     */
    public long getAcquisitionDuration() {
        return acquisitionDuration;
    }

    /**
     * @param acquisitionDuration
     *            the acquisitionDuration to set in milliseconds
     */
    public void setAcquisitionDuration(long acquisitionDuration) {
        this.acquisitionDuration = acquisitionDuration;
    }

    /**
     * @return the acquisitionPeriod in milliseconds
     */
    public long getAcquisitionPeriod() {
        return acquisitionPeriod;
    }

    /**
     * @param acquisitionPeriod the acquisitionPeriod to set in milliseconds
     */
    public void setAcquisitionPeriod(long acquisitionPeriod) {
        this.acquisitionPeriod = acquisitionPeriod;
    }

    /**
     * @param values
     *            to set
     */
    public void setValues(byte[] values) {
        this.byteValues = values;
    }

    /**
     * @return the bytes
     */
    public byte[] getByteValues() {
        return byteValues;
    }

    /**
     * @param values to set
     */
    public void setValues(int[] values) {
        this.intValues = values;
    }

    /**
     * @return the ints
     */
    public int[] getIntValues() {
        return intValues;
    }

    /**
     * @param value
     *            to set
     */
    public void setValue(double value) {
        // Always allocates a fresh array, so an array previously passed to setValues is not
        // overwritten.
        this.doubleValues = new double[1];
        this.doubleValues[0] = value;
    }

    /**
     * @param values
     *            to set
     */
    public void setValues(double[] values) {
        this.doubleValues = values;
    }

    /**
     * @return the doubles
     */
    public double[] getDoubleValues() {
        return doubleValues;
    }

    /**
     * @return the strings
     */
    public String[] getStringValues() {
        return stringValues;
    }

    /**
     * @param values
     */
    public void setValues(String[] values) {
        this.stringValues = values;
    }

    /**
     * @return the longs
     */
    public long[] getLongValues() {
        return longValues;
    }

    /**
     * @param values to set
     */
    public void setValues(long[] values) {
        this.longValues = values;
    }

    /**
     * @return the booleans
     */
    public boolean[] getBooleanValues() {
        return booleanValues;
    }

    /**
     * @param values to set
     */
    public void setValues(boolean[] values) {
        this.booleanValues = values;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // For example, stationId null, sensorId "s1", period 1000, duration 50 and doubleValues
        // {1.5, 2.0} give "unknown/s1:[time]:[1000:50]:[1.5,2.0]". Period comes before duration.
        StringBuilder sb = new StringBuilder(stationId == null ? "unknown"
                : stationId);

        sb.append("/");
        sb.append(sensorId);
        sb.append(":");
        sb.append("[");
        sb.append(dateFormat.get().format(acquisitionTime));
        sb.append("]");
        sb.append(":");
        sb.append("[");
        sb.append(String.valueOf(acquisitionPeriod));
        sb.append(":");
        sb.append(String.valueOf(acquisitionDuration));
        sb.append("]");
        sb.append(":");
        sb.append("[");

        // Doubles, then longs, then strings go into the same brackets, with commas only between
        // the items of one array and none between two arrays. Byte, int and boolean values are not
        // printed.
        if (doubleValues != null) {
            for (int i = 0; i < doubleValues.length; ++i) {
                sb.append(String.valueOf(doubleValues[i]));
                if (i < doubleValues.length - 1) {
                    sb.append(",");
                }
            }
        }

        if (longValues != null) {
            for (int i = 0; i < longValues.length; ++i) {
                sb.append(String.valueOf(longValues[i]));
                if (i < longValues.length - 1) {
                    sb.append(",");
                }
            }
        }

        if (stringValues != null) {
            for (int i = 0; i < stringValues.length; ++i) {
                // Each string is quoted; a null element prints as "null" inside the quotes.
                sb.append("\"");
                sb.append(stringValues[i]);
                sb.append("\"");
                if (i < stringValues.length - 1) {
                    sb.append(",");
                }
            }
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * @param ps
     * @see java.lang.System#out
     * @see java.lang.System#err
     */
    public void print(PrintStream ps) {
        // Prints exactly the toString form, followed by a line break.
        ps.println(this.toString());
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Zero, since a Datum holds no file descriptors.
        return 0;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializing the whole object carries every field, including all value arrays, through
        // the parcel.
        dest.writeSerializable(this);
    }
    
    /**
     * Returns the Java-serialized form of this object, or null if serialization throws
     * IOException, which is logged.
     */
    public byte[] toBytes() {
        byte[] result = null;

        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            bos = new ByteArrayOutputStream();
            // Wrapping bos means the serialized bytes end up in memory rather than in a file or
            // socket.
            oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            // ObjectOutputStream buffers data internally, so it must be flushed before
            // toByteArray, or the array may be cut short.
            oos.flush();
            bos.flush();
            result = bos.toByteArray();
        } catch (final IOException ioEx) {
            // Some IOExceptions carry no message, so toString is logged instead.
            String msg = ioEx.getMessage();
            if (msg == null) {
                msg = ioEx.toString();
            }
            Log.e(LOGTAG, msg);
        } finally {
            // Both streams are closed even when writing fails; each close logs and swallows its
            // own error.
            close(bos);
            close(oos);
        }

        return result;
    }

    /**
     * Reverses toBytes; it returns null when the bytes can't be read or the serialized class isn't
     * found, and logs the cause.
     */
    public static Datum fromBytes(byte[] bytes) {
        Datum result = null;

        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            // Reading the stream header here already throws IOException if the bytes do not start
            // as a serialized object.
            ois = new ObjectInputStream(bis);

            // The bytes must hold a serialized Datum for this cast to succeed.
            result = (Datum) ois.readObject();
        } catch (final IOException ioEx) {
            String msg = ioEx.getMessage();
            if (msg == null) {
                msg = ioEx.toString();
            }
            Log.e(LOGTAG, msg);
        } catch (final ClassNotFoundException cnfEx) {
            String msg = cnfEx.getMessage();
            if (msg == null) {
                msg = cnfEx.toString();
            }
            Log.e(LOGTAG, msg);
        } finally {
            close(bis);
            close(ois);
        }

        return result;
    }

    /**
     * @param is input stream
     * @see java.io.InputStream#close()
     */
    private static void close(final InputStream is) {
        // A null stream is skipped, so this is usable in finally blocks before the stream was
        // created.
        if (is != null) {
            try {
                is.close();
            } catch (final IOException e) {
                Log.e(LOGTAG, "IOException: " + e.getMessage());
            }
        }
    }

    /**
     * @param os output stream
     * @see java.io.OutputStream#close()
     */
    private static void close(final OutputStream os) {
        // Same contract as the InputStream version: skip null, log and swallow an IOException from
        // close.
        if (os != null) {
            try {
                os.close();
            } catch (final IOException e) {
                Log.e(LOGTAG, "IOException: " + e.getMessage());
            }
        }
    }

}
