package org.obdevik.datalogger.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.IBinder;

import java.lang.reflect.Field;

import org.obdevik.datalogger.android.service.DataloggerServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The device's part under Robolectric: runs the service that startService and bindService ask
 * for, hands its binders over, and broadcasts the battery state.
 */
public final class Device {

  public static ServiceController<DataloggerServiceImpl> service;

  /**
   * Creates the service and hands its binders to local binds and to binds with its action. Robolectric
   * takes the binders before any bind, so they are read from the service here, and onBind, which a
   * device calls after the start requests that came first, is left to the tests that bind first.
   */
  public static DataloggerServiceImpl installService() {
    Application app = RuntimeEnvironment.getApplication();
    service = Robolectric.buildService(DataloggerServiceImpl.class).create();
    ComponentName name = new ComponentName(app, DataloggerServiceImpl.class);
    Intent local = new Intent(app, DataloggerServiceImpl.class);
    Intent remote = new Intent(DataloggerServiceImpl.DATALOGGER_SERVICE_INTENT).setPackage(app.getPackageName());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(local, name, binder("localBinder"));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(remote, name, binder("remoteBinder"));
    return service.get();
  }

  private static IBinder binder(String field) {
    try {
      Field binder = DataloggerServiceImpl.class.getDeclaredField(field);
      binder.setAccessible(true);
      return (IBinder) binder.get(service.get());
    } catch (ReflectiveOperationException x) {
      throw new IllegalStateException(x);
    }
  }

  /** Runs the start and stop requests made so far; true when the service was stopped. */
  public static boolean runServiceRequests() {
    Application app = RuntimeEnvironment.getApplication();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      service.withIntent(i).startCommand(0, 1);
    }
    if (shadowOf(app).getNextStoppedService() == null) {
      return false;
    }
    service.destroy();
    return true;
  }

  public static void sendBattery(int level, int status, int plugged) {
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }
}
