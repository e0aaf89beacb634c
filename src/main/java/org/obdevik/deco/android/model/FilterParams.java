/*
 * Holds seven integer image filter settings as a Serializable bean with public fields plus getters
 * and setters. Because the fields are public, code can read them directly, as ObservationData
 * does, or through the accessors. The min-pixels accessors are named getMinPix and setMinPix,
 * while the field is minPixels.
 */
package org.obdevik.deco.android.model;

import java.io.Serializable;

/**
 * Image filter settings. ObservationData copies the seven fields into the int value slots.
 */
public class FilterParams implements Serializable
{
	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final long serialVersionUID = 1871774854598191084L;
	
	// ===========================================================
	// Members
	// ===========================================================
	
	public int sampleSize;
	public int redNoise;
	public int greenNoise;
	public int blueNoise;
	public int minPixels;
	public int maxPixels;
	public int pixelValueThreshold;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public FilterParams ()
	{
		// The no-argument constructor leaves all seven settings at zero.
		super ();
	}
	
	/**
	 * All seven parameters are ints taken by position, so swapped arguments still compile. For
	 * example, new FilterParams (4, 10, 12, 14, 5, 500, 128) sets sampleSize 4, the three noise
	 * values to 10, 12 and 14, minPixels 5, maxPixels 500 and pixelValueThreshold 128.
	 */
	public FilterParams (int sampleSize, int redNoise, int greenNoise, int blueNoise, int minPix, int maxPix, int pixelValueThreshold)
	{
		super ();
		
		this.sampleSize          = sampleSize;
		this.redNoise            = redNoise;
		this.greenNoise          = greenNoise;
		this.blueNoise           = blueNoise;
		this.minPixels           = minPix;
		this.maxPixels           = maxPix;
		this.pixelValueThreshold = pixelValueThreshold;
	}
	
	// ===========================================================
	// Getters & Setters
	// ===========================================================

	public int getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(int sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public int getRedNoise()
	{
		return redNoise;
	}

	public void setRedNoise(int redNoise)
	{
		this.redNoise = redNoise;
	}

	public int getGreenNoise()
	{
		return greenNoise;
	}

	public void setGreenNoise(int greenNoise)
	{
		this.greenNoise = greenNoise;
	}

	public int getBlueNoise()
	{
		return blueNoise;
	}

	public void setBlueNoise(int blueNoise)
	{
		this.blueNoise = blueNoise;
	}

	/**
	 * Returns minPixels, so the accessor name and the field name differ.
	 */
	public int getMinPix()
	{
		return minPixels;
	}

	public void setMinPix(int minPixels)
	{
		this.minPixels = minPixels;
	}

	public int getMaxPixels()
	{
		return maxPixels;
	}

	public void setMaxPixels(int maxPixels)
	{
		this.maxPixels = maxPixels;
	}

	public int getPixelValueThreshold()
	{
		return pixelValueThreshold;
	}

	public void setPixelValueThreshold(int pixelValueThreshold)
	{
		this.pixelValueThreshold = pixelValueThreshold;
	}
}
