/*
 * Fills the two fields from the stored AccountInfo. When the button is pressed, it checks the
 * email, then the phone pattern, then the digit count, and the first failing check shows its
 * dialog and stops. It saves the new data through AccountManager, then calls registerDevice on a
 * background thread. The outcome is shown in a dialog on the UI thread, and the data stays saved
 * even when registration fails.
 */
package org.obdevik.datalogger.android.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.zaltador.android.logging.Log;

import java.io.IOException;

import org.obdevik.datalogger.android.R;
import org.obdevik.datalogger.android.model.AccountInfo;
import org.obdevik.datalogger.android.model.dto.RegistrationResponse;

/**
 * Takes the account's email and phone number and registers the device with the datahub server.
 */
public final class RegistrationActivity extends Activity {

  private static final String LOGTAG = RegistrationActivity.class.getSimpleName();

  /**
   * Counted after every non-digit is stripped, so "555-1234" has exactly 7 digits and passes.
   */
  private static final int MIN_PHONENUMBER_DIGITS = 7;

  private EditText emailText;
  private EditText phoneNumberText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.registration);
    emailText = (EditText) findViewById(R.id.email_text);
    phoneNumberText = (EditText) findViewById(R.id.phonenumber_text);
    AccountInfo accountInfo = AccountManager.getAccountInfo();
    emailText.setText(accountInfo.getEmail());
    phoneNumberText.setText(accountInfo.getPhoneNumber());
  }

  /**
   * The button's handler: checks the fields, then registers off the main thread.
   */
  public void register(View view) {
    String email = emailText.getText().toString().trim();
    String phoneNumber = phoneNumberText.getText().toString().trim();
    // matches() requires the whole trimmed string to be an email address, not just a part of it.
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      showMessage(R.string.title_invalid_email, getString(R.string.text_valid_email_required));
      return;
    }
    if (!Patterns.PHONE.matcher(phoneNumber).matches()) {
      showMessage(R.string.title_invalid_phonenumber, getString(R.string.text_valid_phonenumber_required));
      return;
    }
    // Example: "(555) 123-4" becomes "5551234", 7 digits, which passes, while "12-34-56" gives 6
    // and is refused.
    if (phoneNumber.replaceAll("\\D", "").length() < MIN_PHONENUMBER_DIGITS) {
      showMessage(R.string.title_invalid_phonenumber, getString(R.string.text_phonenumber_too_small));
      return;
    }
    AccountInfo newData = new AccountInfo();
    newData.setEmail(email);
    newData.setPhoneNumber(phoneNumber);
    // The data is saved before the network call, so registerDevice works with the new values.
    AccountManager.saveNewData(newData);

    new Thread(new Runnable() {
      public void run() {
        // reason stays null only when a reply arrives with code 0. Every other path sets a text
        // that is shown as the failure.
        String reason = null;
        try {
          RegistrationResponse response = AccountManager.registerDevice();
          if (response == null) {
            reason = getString(R.string.connection_error);
          } else if (response.getCode() != 0) {
            reason = "code " + response.getCode();
          }
        } catch (IOException x) {
          Log.e(LOGTAG, "registerDevice", x);
          reason = getString(R.string.connection_error);
        } catch (IllegalAccessException x) {
          reason = x.getMessage();
        }
        // reason is assigned more than once, so it is copied into a final local for the anonymous
        // Runnable to capture.
        final String failure = reason;
        // Dialogs must be built on the UI thread, not on this background thread.
        runOnUiThread(new Runnable() {
          public void run() {
            if (failure == null) {
              showMessage(R.string.title_device_registered, null);
            } else {
              showMessage(R.string.title_registration_failed, failure);
            }
          }
        });
      }
    }, "Registration").start();
  }

  /**
   * A null message gives a dialog with only a title, and a null listener lets OK simply dismiss
   * it.
   */
  private void showMessage(int titleId, String message) {
    new AlertDialog.Builder(this)
        .setTitle(titleId)
        .setMessage(message)
        .setPositiveButton(R.string.label_ok, null)
        .show();
  }
}
