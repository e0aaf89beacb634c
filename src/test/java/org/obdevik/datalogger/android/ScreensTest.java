/*
 * Checks the help and settings screens, and that the schedule chosen in settings changes what the
 * main screen shows for a battery reading on USB. openSchedule() opens a new settings activity and
 * returns its schedule_option list. statusAfterBatteryOnUsb() opens a new main activity, sends 80%
 * charging on USB and returns the status and its description joined by one space.
 */
package org.obdevik.datalogger.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  @Test
  public void helpShowsItsText() {
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    ViewGroup content = help.findViewById(android.R.id.content);
    // The help text is found as the first child of the first view in the content frame, so
    // changing that layout breaks this lookup.
    TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    assertTrue(text.getText().toString().contains("Exit stops the logging service"));
  }

  private static ListPreference openSchedule() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    return (ListPreference) settings.findPreference("schedule_option");
  }

  private static String statusAfterBatteryOnUsb() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Device.sendBattery(80, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
    return ((TextView) main.findViewById(R.id.status_value)).getText() + " "
        + ((TextView) main.findViewById(R.id.status_desc_value)).getText();
  }

  @Test
  public void settingsStoreTheScheduleThatTheMainScreenFollows() {
    Device.installService();
    ListPreference schedule = openSchedule();
    assertEquals("Only when explicitly started", schedule.getEntry());

    // Calls the change listener directly, as picking from the list would; value "1" reads back as
    // "Only when on AC" in a reopened screen and pauses the USB reading.
    schedule.getOnPreferenceChangeListener().onPreferenceChange(schedule, "1");
    assertEquals("Paused Device Not on AC", statusAfterBatteryOnUsb());

    schedule = openSchedule();
    assertEquals("Only when on AC", schedule.getEntry());
    // Value "3" is a schedule under which the same USB reading leaves the main screen waiting.
    schedule.getOnPreferenceChangeListener().onPreferenceChange(schedule, "3");
    assertEquals("Waiting Waiting for data from client apps", statusAfterBatteryOnUsb());
  }
}
