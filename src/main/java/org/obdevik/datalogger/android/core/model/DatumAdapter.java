package org.obdevik.datalogger.android.core.model;

import java.io.Serializable;

/**
 * Wraps a Datum and reads and writes its package-private fields directly. Every setter changes the
 * same object that getDatum returns.
 */
public class DatumAdapter implements Serializable {

    /**
     * <p>
     * explicitly defined
     * </p>
     */
    private static final long serialVersionUID = -2062658233097558667L;
    
    /**
     * Each adapter starts with its own empty Datum, so all fields are null or 0 until set.
     */
    protected Datum modelDatum = new Datum();

    public DatumAdapter() {
    }

    /**
     * @param acquisitionTime
     * @param acquisitionDuration
     */
    public DatumAdapter(long acquisitionTime, long acquisitionDuration) {
        // Only time and duration are set here; the period stays 0.
        this();
        modelDatum.acquisitionTime = acquisitionTime;
        modelDatum.acquisitionDuration = acquisitionDuration;
    }

    /**
     * @return the modelDatum
     */
    public Datum getDatum() {
        // This is the live object, not a copy, so later setter calls show through it.
        return modelDatum;
    }

    /**
     * @param stationId the stationId to set
     */
    public void setStationId(String stationId) {
        modelDatum.stationId = stationId;
    }

    /**
     * @return the stationId
     */
    public String getStationId() {
        return modelDatum.stationId;
    }

    /**
     * @return the sensorId
     */
    public String getSensorId() {
        return modelDatum.sensorId;
    }

    /**
     * @param sensorId
     *            the sensorId to set
     */
    public void setSensorId(String sensorId) {
        modelDatum.sensorId = sensorId;
    }

    /**
     * @return the acquisitionTime
     */
    public long getAcquisitionTime() {
        return modelDatum.acquisitionTime;
    }

    /**
     * @param acquisitionTime
     *            the acquisitionTime to set
     */
    public void setAcquisitionTime(long acquisitionTime) {
        modelDatum.acquisitionTime = acquisitionTime;
    }

    /**
     * @return the acquisitionDuration in milliseconds
     */
    public long getAcquisitionDuration() {
        return modelDatum.acquisitionDuration;
    }

    /**
     * @param acquisitionDuration
     *            the acquisitionDuration to set in milliseconds
     */
    public void setAcquisitionDuration(long acquisitionDuration) {
        modelDatum.acquisitionDuration = acquisitionDuration;
    }

    /**
     * @param acquisitionPeriod<br>acquisitionPeriod the acquisitionPeriod to set in milliseconds
     */
    public void setAcquisitionPeriod(long acquisitionPeriod) {
        modelDatum.acquisitionPeriod = acquisitionPeriod;
    }

    /**
     * @return the acquisitionPeriod in milliseconds
     */
    public long getAcquisitionPeriod() {
        return modelDatum.acquisitionPeriod;
    }

    /**
     * @param values
     */
    public void setValues(String[] values) {
        modelDatum.stringValues = values;
    }

    /**
     * @return the String[] values
     */
    public String[] getStringValues() {
        return modelDatum.stringValues;
    }

    /**
     * @param values to set
     */
    public void setValues(int[] values) {
        modelDatum.intValues = values;
    }

    /**
     * @return the ints
     */
    public int[] getIntValues() {
        return modelDatum.intValues;
    }

    /**
     * @param values<br>values to set
     */
    public void setValues(long[] values) {
        modelDatum.longValues = values;
    }

    /**
     * @return the longs
     */
    public long[] getLongValues() {
        return modelDatum.longValues;
    }

    /**
     * @param value
     *            to set
     */
    public void setValue(double value) {
        // Replaces any existing double array with a new one-element array.
        modelDatum.doubleValues = new double[1];
        modelDatum.doubleValues[0] = value;
    }

    /**
     * @param values
     *            to set
     */
    public void setValues(double[] values) {
        modelDatum.doubleValues = values;
    }

    /**
     * @return the double[] values
     */
    public double[] getDoubleValues() {
        return modelDatum.doubleValues;
    }

    /**
     * @param values<br>values to set
     */
    public void setValues(boolean[] values) {
        modelDatum.booleanValues = values;
    }

    /**
     * @return the booleans
     */
    public boolean[] getBooleanValues() {
        return modelDatum.booleanValues;
    }

    /**
     * @param values<br>to set
     */
    public void setValues(byte[] values) {
        modelDatum.byteValues = values;
    }

    /**
     * @return the byteValues
     */
    public byte[] getByteValues() {
        return modelDatum.byteValues;
    }

}
