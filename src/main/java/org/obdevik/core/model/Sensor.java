/*
 * Serializable sensor description: an identifier, short and long descriptions, reporting
 * abbreviation, units and an interval defaulting to zero, plus its Channel and native address.
 */
package org.obdevik.core.model;

import java.io.Serializable;

public final class Sensor implements Serializable {

	private static final long serialVersionUID = -6375001554624007351L;
	private String sensorId;
	private String shortDescription;
	private String description;
	private String reportingAbbrev;
	private String reportingUnits;
	private int reportingInterval = 0;
	private Channel channel;
	private String nativeAddress;
}
