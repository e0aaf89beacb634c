/*
 * Integer constants for the byte and int codec types, 0x1 and 0x2.
 */
package org.obdevik.core.model;

public final class CodecType {

	public static final int BYTE_TYPE = 0x1;
	public static final int INT_TYPE = 0x2;
	private short foo;
}
