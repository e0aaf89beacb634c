/*
 * Starts the datalogger service whenever this receiver gets a broadcast, whatever the intent's
 * action. It passes its own simple class name as the tag for
 * DataloggerServiceImpl.getServiceIntent and, in debug builds, logs which component was started.
 */
package org.obdevik.datalogger.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zaltador.android.logging.Log;

import org.obdevik.datalogger.android.service.DataloggerServiceImpl;

public final class BootReceiver extends BroadcastReceiver {
  private static final boolean DEBUG = BuildConfig.DEBUG;
  public static final String LOGTAG = BootReceiver.class.getSimpleName();


  @Override
  public void onReceive(Context context, Intent intent) {
    if (DEBUG) {
      Log.d(LOGTAG, "onReceive");
    }

    // start the datalogger service.
    ComponentName componentName = 
      context.startService(
          DataloggerServiceImpl.getServiceIntent(context, LOGTAG));

    // startService returns null when no matching service exists, so a null here means nothing was
    // started.
    if (DEBUG) {
      Log.d(LOGTAG, 
          "onReceive.componentName=" + 
          (componentName == null ? "null" : componentName.flattenToShortString()));
    }
  }
}
