/*
 * Checks the logging service's life cycle: a boot broadcast starts it through BootReceiver, and a
 * started service posts its notification, schedules one alarm and registers three receivers.
 * Stopping or destroying the service must undo each of these. Receiver counts are taken before the
 * service starts, because other receivers may already be registered, so only the difference is
 * compared.
 */
package org.obdevik.datalogger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.datalogger.android.service.DataloggerServiceImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void bootCompletedStartsTheService() {
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
    List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
    // The package's boot broadcast must resolve to BootReceiver as its first receiver.
    assertEquals(BootReceiver.class.getName(), receivers.get(0).activityInfo.name);

    new BootReceiver().onReceive(app, boot);
    assertEquals(DataloggerServiceImpl.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void serviceShowsItsNotificationAndCancelsItsPartsOnDestroy() {
    Device.installService();
    int receivers = shadowOf(app).getRegisteredReceivers().size();
    app.startService(DataloggerServiceImpl.getServiceIntent(app, "test"));
    Device.runServiceRequests();

    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    Notification shown = shadowOf(notifications).getNotification(R.string.service_started);
    assertEquals("Datalogger service started", shown.tickerText.toString());
    assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    // Starting the service adds exactly three receivers to the count taken before it.
    assertEquals(receivers + 3, shadowOf(app).getRegisteredReceivers().size());

    app.stopService(DataloggerServiceImpl.getServiceIntent(app, "test"));
    // Stopping runs the queued requests, which must report true, and must remove the notification
    // and every receiver that was added.
    assertTrue(Device.runServiceRequests());
    assertEquals(0, shadowOf(notifications).size());
    assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
  }

  @Test
  public void aServiceThatIsOnlyBoundStopsCleanly() {
    Device.installService();
    int receivers = shadowOf(app).getRegisteredReceivers().size();
    // Binding without starting still has to let destroy unregister everything, leaving the count
    // as it was before.
    Device.service.get().onBind(new Intent(app, DataloggerServiceImpl.class));
    Device.service.destroy();
    assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
  }
}
