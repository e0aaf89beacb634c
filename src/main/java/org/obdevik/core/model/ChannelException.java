/*
 * Checked exception built from a causing Throwable, with or without its own message.
 */
package org.obdevik.core.model;

public class ChannelException extends Exception {

	private static final long serialVersionUID = 8900559514351143445L;

	public ChannelException( final Throwable e ) {
		super(e);
	}
	
	public ChannelException( final String msg, final Throwable e ) {
		super(msg, e);
	}
}
