/*
 * Checks the main screen: the values it shows at start, the license dialog, how battery readings
 * and the schedule setting choose between Waiting and Paused, the options menu, and exit. Before
 * each test, launch() installs the service, builds a fresh MainActivity and runs the service
 * requests that were queued. Each test then reads that activity through the main field and the
 * text() and eula() helpers, with the license dialog as the latest dialog.
 */
package org.obdevik.datalogger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.datalogger.android.account.RegistrationActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity main;

  @Before
  public void launch() {
    Device.installService();
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Device.runServiceRequests();
  }

  private String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  /**
   * Returns whatever dialog was created last, so callers must know the license dialog is the
   * newest one.
   */
  private AlertDialog eula() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void mainScreenShowsItsValuesAndBindsTheService() {
    assertEquals("Waiting", text(R.id.status_value));
    assertEquals("Unknown", text(R.id.network_status_value));
    // assertNotSame only proves the typeface is a different object from Typeface.DEFAULT, not
    // which face it is.
    assertNotSame(Typeface.DEFAULT, ((TextView) main.findViewById(R.id.battery_status_value)).getTypeface());
    assertTrue(((AnimationDrawable) main.findViewById(R.id.logo_view).getBackground()).isRunning());
    // Launching binds the service exactly once.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
  }

  @Test
  public void acceptedEulaIsNotShownAgain() {
    assertEquals("License Agreement", shadowOf(eula()).getTitle().toString());
    eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the work posted by the click before the dismissal is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(eula().isShowing());

    // With the dialog record cleared, a second activity built afterwards must create no dialog at
    // all, so the acceptance was remembered.
    ShadowDialog.reset();
    Robolectric.buildActivity(MainActivity.class).setup();
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void refusingTheEulaClosesTheApp() {
    eula().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(main.isFinishing());
  }

  @Test
  public void batteryValueAndPausesFollowTheSchedule() {
    Device.sendBattery(85, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
    assertEquals("85% (charging/AC)", text(R.id.battery_status_value));
    // At 85% and charging, the schedule keeps waiting; at 20% and discharging, it pauses, because
    // 20 is below the limit of 30 named in the reason.
    assertEquals("Waiting", text(R.id.status_value));

    Device.sendBattery(20, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
    assertEquals("20% (discharging)", text(R.id.battery_status_value));
    assertEquals("Paused", text(R.id.status_value));
    assertEquals("Battery Level < 30", text(R.id.status_desc_value));

    // With only-when-AC, charging over USB at 60% pauses with the not-on-AC reason. With
    // only-when-charging, a full battery on AC reports not charging, so status FULL does not count
    // as CHARGING here.
    SettingsManager.setScheduleOption(SettingsManager.SCHEDULE_ONLY_WHEN_AC);
    Device.sendBattery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
    assertEquals("60% (charging/USB)", text(R.id.battery_status_value));
    assertEquals("Device Not on AC", text(R.id.status_desc_value));

    SettingsManager.setScheduleOption(SettingsManager.SCHEDULE_ONLY_WHEN_CHARGING);
    Device.sendBattery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC);
    assertEquals("Device Not Charging", text(R.id.status_desc_value));
  }

  @Test
  public void menuOpensItsScreens() {
    // screens[i] is the activity expected for items[i]; each selection must start exactly that
    // activity, taken in order from the shadow's started-activity queue.
    Class<?>[] screens = {HelpActivity.class, SettingsActivity.class, RegistrationActivity.class};
    int[] items = {R.id.menu_help, R.id.menu_settings, R.id.menu_registration};
    for (int i = 0; i < items.length; i++) {
      main.onOptionsItemSelected(new RoboMenuItem(items[i]));
      Intent started = shadowOf(main).getNextStartedActivity();
      assertEquals(screens[i].getName(), started.getComponent().getClassName());
    }
  }

  @Test
  public void exitStopsTheServiceAndClosesTheApp() {
    // Exit has to be visible in the options menu, or the click below would test nothing.
    assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_exit).isVisible());
    shadowOf(main).clickMenuItem(R.id.menu_exit);
    assertTrue(main.isFinishing());
    // After exit the queued service requests must run and report true, and no notification may
    // remain, so the service's started notification is gone too.
    assertTrue(Device.runServiceRequests());
    assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(
        android.app.NotificationManager.class)).size());
  }
}
