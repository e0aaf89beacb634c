/*
 * Builds the main activity the way the tests do, sends one battery reading, then prints the title,
 * four status fields and whether the logo animation runs. If the latest dialog is still showing,
 * it also prints that dialog's title, message and two button labels. print() is the one helper: it
 * casts the view with the given id to TextView and prints its text after a label.
 */
package org.obdevik.datalogger.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher would, on the Robolectric device, and prints what the main
 * screen shows. Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() {
    Device.installService();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs the service requests queued while the activity was set up, before any battery reading
    // is sent.
    Device.runServiceRequests();
    // 85% and charging on AC; in MainActivityTest the same reading shows as "85% (charging/AC)"
    // and leaves the status at Waiting.
    Device.sendBattery(85, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);

    System.out.println("=== " + main.getTitle() + " ===");
    print(main, "Status", R.id.status_value);
    print(main, "Status description", R.id.status_desc_value);
    print(main, "Battery", R.id.battery_status_value);
    print(main, "Network", R.id.network_status_value);
    System.out.println("Logo animation running: "
        + ((android.graphics.drawable.AnimationDrawable) main.findViewById(R.id.logo_view).getBackground()).isRunning());
    // The latest dialog may be null or already dismissed, for example when the agreement was
    // accepted before, so it is printed only while showing.
    AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
    if (eula != null && eula.isShowing()) {
      System.out.println("--- Dialog: " + shadowOf(eula).getTitle() + " ---");
      System.out.println(shadowOf(eula).getMessage());
      System.out.println("[" + eula.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
          + eula.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }
  }

  private static void print(MainActivity main, String label, int id) {
    System.out.println(label + ": " + ((TextView) main.findViewById(id)).getText());
  }
}
