/*
 * Serializable holder for a start time, battery level, battery status, plugged state and network
 * state, with package-private fields and no methods.
 */
package org.obdevik.datalogger.android.service;

import android.net.NetworkInfo;

import java.io.Serializable;

public final class ServiceStatus implements Serializable
{
   // ===========================================================
   // Constants
   // ===========================================================

	private static final long serialVersionUID = 3946742819397609599L;
	
	// ===========================================================
   // Members
   // ===========================================================

   long  startTime;
   int   batteryLevel;
   int   batteryStatus;
   int   batteryPlugged;
   
   /**
    * Network state starts as UNKNOWN rather than null.
    */
   NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;
}
