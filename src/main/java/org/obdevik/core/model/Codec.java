/*
 * Serializable record of a description plus an integer type and position, both defaulting to zero.
 */
package org.obdevik.core.model;

import java.io.Serializable;

public final class Codec implements Serializable {

	private String description;
	private int type = 0;
	private int position = 0;
}
