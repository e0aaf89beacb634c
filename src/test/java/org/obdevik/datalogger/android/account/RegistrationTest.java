/*
 * Checks that the account is created once and then kept, and that the registration screen checks
 * its fields, registers with the server and stores the user id and API key that come back.
 * restartApp() clears AccountManager's cached account by reflection, so the next getAccountInfo()
 * reads the account back as a new start of the app would. register() drives a fresh
 * RegistrationActivity and polls every 50 ms, for at most 200 rounds (ten seconds), until a dialog
 * appears, because the answer is not ready when the click returns.
 */
package org.obdevik.datalogger.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.datalogger.android.Datahub;
import org.obdevik.datalogger.android.R;
import org.obdevik.datalogger.android.model.AccountInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

  /** Drops AccountManager's cached account, as a new start of the app does. */
  private static void restartApp() throws Exception {
    // Depends on the private static field being named _AccountInfo; if it is renamed, every test
    // fails here with NoSuchFieldException.
    Field cache = AccountManager.class.getDeclaredField("_AccountInfo");
    cache.setAccessible(true);
    // The null target is allowed because the field is static.
    cache.set(null, null);
  }

  @Before
  public void newInstall() throws Exception {
    restartApp();
    TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.TELEPHONY_SERVICE);
    // This line number becomes the new account's phone number and fills the screen's phone field
    // in advance.
    shadowOf(tm).setLine1Number("+1 555 010 0199");
  }

  /** Fills the screen, presses its button and waits for the dialog that answers. */
  private static AlertDialog register(String email, String phoneNumber) throws InterruptedException {
    RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    ((EditText) screen.findViewById(R.id.email_text)).setText(email);
    ((EditText) screen.findViewById(R.id.phonenumber_text)).setText(phoneNumber);
    // Cleared before the click, so that a dialog from an earlier step or screen is not taken as
    // the answer.
    ShadowDialog.reset();
    ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    // The register button is taken to be the last child of the form layout.
    form.getChildAt(form.getChildCount() - 1).performClick();
    for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String title(AlertDialog dialog) {
    return shadowOf(dialog).getTitle().toString();
  }

  @Test
  public void accountIsKeptAcrossStarts() throws Exception {
    AccountInfo created = AccountManager.getAccountInfo();
    assertNotNull(created.getDeviceId());
    assertEquals("+1 555 010 0199", created.getPhoneNumber());

    // The device id must be the same after a restart, so it is read back from storage rather than
    // made anew.
    restartApp();
    assertEquals(created.getDeviceId(), AccountManager.getAccountInfo().getDeviceId());
  }

  @Test
  public void registeringFromTheScreenKeepsUserIdAndApiKey() throws Exception {
    Datahub datahub = new Datahub();
    try {
      RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
      assertEquals("+1 555 010 0199", ((EditText) screen.findViewById(R.id.phonenumber_text)).getText().toString());

      assertEquals("Device registered", title(register("someone@example.org", "+1 555 010 0199")));
      String deviceId = AccountManager.getAccountInfo().getDeviceId();
      // Waits for the server's output line naming this device id, which ties the screen's request
      // to the server.
      assertTrue(datahub.await("registered device " + deviceId + " as user"));

      restartApp();
      AccountInfo kept = AccountManager.getAccountInfo();
      // With the cache cleared again, the user id, API key and email must all come from storage.
      assertNotEquals(0, kept.getUserId());
      assertNotNull(kept.getApiKey());
      assertEquals("someone@example.org", kept.getEmail());
    } finally {
      datahub.stop();
    }
  }

  @Test
  public void badFieldsAreRefusedOnTheScreen() throws Exception {
    AlertDialog refused = register("", "+1 555 010 0199");
    assertEquals("Invalid email", title(refused));
    assertEquals("A valid email address is required.", shadowOf(refused).getMessage().toString());
    // A later wait and idle must bring no new dialog, and the refused email must not be stored.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(refused, ShadowDialog.getLatestDialog());
    assertEquals(null, AccountManager.getAccountInfo().getEmail());

    assertEquals("Invalid phone number", title(register("someone@example.org", "call me")));
    // "call me" is refused as not a phone number, while "555" is refused for its length.
    assertEquals("The phone number is too short.", shadowOf(register("someone@example.org", "555")).getMessage().toString());
  }

  @Test
  public void registeringWithNoServerShowsTheFailure() throws Exception {
    AlertDialog failed = register("someone@example.org", "+1 555 010 0199");
    assertEquals("Registration failed", title(failed));
    assertEquals("The server could not be reached.", shadowOf(failed).getMessage().toString());
    // No Datahub runs in this test, so the request cannot reach a server and no API key may be
    // stored.
    assertFalse(AccountManager.getAccountInfo().getApiKey() != null);
  }
}
