package org.obdevik.core.model;

import java.io.Serializable;

/**
 * The channel a sensor is read over; serializable, as Sensor holds one.
 */
public class Channel implements Serializable {

	private static final long serialVersionUID = 1L;
}
