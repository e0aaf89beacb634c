package org.obdevik.datalogger.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows what the main screen's values and the menu do.
 */
public final class HelpActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);
  }
}
