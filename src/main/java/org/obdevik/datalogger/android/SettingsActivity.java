package org.obdevik.datalogger.android;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Shows the schedule choice, opens on the stored one and stores a new choice through
 * SettingsManager, where the main screen and the service read it.
 */
public final class SettingsActivity extends PreferenceActivity {

  private static final String SCHEDULE_OPTION_KEY = "schedule_option";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    ListPreference schedule = (ListPreference) findPreference(SCHEDULE_OPTION_KEY);
    schedule.setValue(String.valueOf(SettingsManager.getScheduleOption()));
    schedule.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsManager.setScheduleOption(Integer.parseInt((String) newValue));
        return true;
      }
    });
  }
}
