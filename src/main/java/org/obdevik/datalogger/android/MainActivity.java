/*
 * Runs the main screen. onCreate calls initialize, which starts the datalogger service and binds
 * to it, builds a private receiver and filter, creates the external storage directory and logs
 * every system property; onCreate then applies a digital font to the status fields and shows the
 * EULA. onResume registers both receivers and starts the logo animation, onPause stops the
 * animation, and onStop unregisters the receivers and unbinds. The battery receiver refreshes the
 * battery text and, based on battery level and the schedule setting, clears dataAcquisitionEnabled
 * and shows a paused status. The menu opens the help, settings or registration screens, or stops
 * the service and finishes.
 */
package org.obdevik.datalogger.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.util.Eula;
import com.zaltador.android.logging.Log;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.obdevik.datalogger.android.account.RegistrationActivity;
import org.obdevik.datalogger.android.service.DataloggerServiceImpl;

/**
 * Main UI for the application.
 */
public final class MainActivity extends Activity {

  private static final String LOGTAG = MainActivity.class.getSimpleName();

  /**
   * Set to true to enable debug messages.
   */
  private static final boolean DEBUG = BuildConfig.DEBUG;

  private Context context = this;

  /**
   * Bound to the thread that constructs the activity, which is the main thread, so the runnables
   * it posts may touch views.
   */
  private Handler handler = new Handler();
  private Typeface typeface;
  private Intent dataloggerServiceIntent;
  private DataloggerServiceImpl dataloggerService;
  private PrivateBroadcastReceiver broadcastReceiver;
  private PrivateIntentFilter intentFilter;

  /**
   * The cast to LocalBinder only works when the service runs in this process and returns that
   * binder. On disconnect the reference is cleared so stale calls are not made, and a toast is
   * shown.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      dataloggerService = ((DataloggerServiceImpl.LocalBinder) service).getService();
      notifyServiceReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      dataloggerService = null;
      Toast.makeText(MainActivity.this, R.string.service_disconnected, Toast.LENGTH_SHORT).show();
    }

  };

  /**
   * Stores the result of bindService so onStop only unbinds a connection that was actually bound;
   * Android throws when unbinding one that is not registered.
   */
  private boolean isBound;

  private TextView statusView;

  private TextView statusDescView;

  private TextView batteryStatusView;

  private TextView networkStatusView;

  /**
   * Runs right after dataloggerService is set, so at that point the service reference is non-null.
   */
  protected void notifyServiceReady() {
    if (DEBUG) {
      Log.d(LOGTAG, "serviceReady()");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initialize();
    setContentView(R.layout.main);

    //
    // Set the status elements to a digital font.
    //
    typeface = Typeface.createFromAsset(getAssets(), "fonts/Clockopia.ttf");
    // These lookups must follow setContentView, because before it findViewById returns null.
    statusView = (TextView) findViewById(R.id.status_value);
    statusView.setTypeface(typeface);
    statusDescView = (TextView) findViewById(R.id.status_desc_value);
    statusDescView.setTypeface(typeface);
    batteryStatusView = (TextView) findViewById(R.id.battery_status_value);
    batteryStatusView.setTypeface(typeface);
    networkStatusView = (TextView) findViewById(R.id.network_status_value);
    networkStatusView.setTypeface(typeface);

    //
    // Display the EULA to the user.
    //
    Eula.showEula(this, R.string.eula_title
                      , R.string.eula_text
                      , R.string.eula_accept
                      , R.string.eula_refuse);
  }

  private void initialize() {
    Log.d(LOGTAG, "initialize(): *** STARTING");
    dataloggerServiceIntent = DataloggerServiceImpl.getServiceIntent(this, "DataloggerMainActivity");
    // The service is started as well as bound, so it keeps running after onStop unbinds. Only the
    // exit menu item stops it.
    startService(dataloggerServiceIntent);
    isBound = bindService(dataloggerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    intentFilter = new PrivateIntentFilter();
    broadcastReceiver = new PrivateBroadcastReceiver();

    // The boolean result is ignored here; a failure is only logged inside ConfigManager.
    ConfigManager.createExternalStoragePaths();

    // Dump system properties for diagnostic.
    Properties props = System.getProperties();
    // Each property is logged at debug level on every creation, whatever the DEBUG flag says.
    Set<Object> keySet = props.keySet();
    Iterator<Object> itr = keySet.iterator();
    while (itr.hasNext()) {
      String name = (String) itr.next();
      Log.d(LOGTAG, name + ": " + props.getProperty(name));
    }

    Log.d(LOGTAG, "initialize(): *** COMPLETED");
  }

  /**
   * Only logs the action it was given and the action of each intent it receives. Its DEBUG field
   * belongs to each instance and starts true, apart from the activity's flag.
   */
  class PrivateBroadcastReceiver extends BroadcastReceiver {
    private final String LOGTAG = "MainActivity.PrivateBroadcastReceiver";
    private boolean DEBUG = true;
    private String action;

    public PrivateBroadcastReceiver() {
    }

    public PrivateBroadcastReceiver(String action) {
      this.action = action;
    }

    public void setAction(String action) {
      this.action = action;
    }

    public void setDEBUG(boolean DEBUG) {
      this.DEBUG = DEBUG;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if (DEBUG) {
        Log.d(LOGTAG, "onReceive: action=" + action);
        Log.d(LOGTAG, "onReceive: intentAction=" + intentAction);
      }
    }
  }

  /**
   * No actions are added, so the filter matches only what a caller adds later.
   */
  class PrivateIntentFilter extends IntentFilter {
    public PrivateIntentFilter() {
    }

  }

  /**
   * A null desc clears and hides the description line; any other value is shown beneath the
   * status.
   */
  private void updateStatusView(int resid, String desc) {
    statusView.setText(resid);
    if (desc == null) {
      statusDescView.setText("");
      statusDescView.setVisibility(View.GONE);
    } else {
      statusDescView.setText(desc);
      statusDescView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds text such as "85% (charging/USB)" for level 85, charging, USB. An unlisted status gives
   * "unknown", and a plugged value other than AC or USB, such as -1, adds no suffix: "-1%
   * (unknown)".
   */
  private void updateBatteryStatusView(int status, int level, int plugged) {
    StringBuilder sb = new StringBuilder(String.valueOf(level));
    sb.append("% (");
    String statusString = "unknown";
    switch (status) {
      case BatteryManager.BATTERY_STATUS_CHARGING:
        statusString = "charging";
        break;
      case BatteryManager.BATTERY_STATUS_DISCHARGING:
        statusString = "discharging";
        break;
      case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        statusString ="not charging";
        break;
      case BatteryManager.BATTERY_STATUS_FULL:
        statusString ="full";
        break;
    }
    sb.append(statusString);
    String plugString = null;
    switch (plugged) {
      case BatteryManager.BATTERY_PLUGGED_AC:
        plugString = "AC";
        break;
      case BatteryManager.BATTERY_PLUGGED_USB:
        plugString = "USB";
        break;
    }
    if (plugString != null) {
      sb.append("/");
      sb.append(plugString);
    }
    sb.append(")");
    batteryStatusView.setText(sb.toString());
  }

  @Override
  public void onRestart() {
    if (DEBUG) {
      Log.d(LOGTAG, "onRestart");
    }
    super.onRestart();
  }

  @Override
  protected void onResume() {
    if (DEBUG) {
      Log.d(LOGTAG, "onResume");
    }
    super.onResume();
    isVisible = true;
    // These registrations are paired with the unregistrations in onStop. ACTION_BATTERY_CHANGED is
    // sticky, so the battery receiver gets the current state as soon as it is registered.
    registerReceiver(broadcastReceiver, intentFilter);
    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    ImageView img = (ImageView) findViewById(R.id.logo_view);
    img.setBackgroundResource(R.drawable.logo_anim);
    // This cast requires logo_anim to be an animation-list drawable.
    logoAnimation = (AnimationDrawable) img.getBackground();
    // The start is posted so it runs after the view has been laid out and attached, rather than
    // inside onResume.
    img.post(new Runnable() {
      public void run() {
        logoAnimation.start();
      }
    });
  }

  @Override
  public void onPause() {
    if (DEBUG) {
      Log.d(LOGTAG, "onPause");
    }
    super.onPause();
    isVisible = false;
    // logoAnimation is assigned in onResume, which always runs before onPause.
    logoAnimation.stop();
  }

  @Override
  protected void onStop() {
    if (DEBUG) {
      Log.d(LOGTAG, "onStop");
    }
    super.onStop();
    unregisterReceiver(broadcastReceiver);
    unregisterReceiver(batteryReceiver);

    if (isBound) {
      unbindService(serviceConnection);
      isBound = false;
    }
  }

  @Override
  public void onDestroy() {
    if (DEBUG) {
      Log.d(LOGTAG, "onDestroy");
    }
    super.onDestroy();
  }

  @Override
  public void onRestoreInstanceState(Bundle outState) {
    if (DEBUG) {
      Log.d(LOGTAG, "onRestoreInstanceState()");
    }
    super.onRestoreInstanceState(outState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (DEBUG) {
      Log.d(LOGTAG, "onSaveInstanceState()");
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning true makes the inflated menu appear.
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.menu_help:
        startActivity(new Intent(MainActivity.this, HelpActivity.class));
        break;
      case R.id.menu_settings:
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        break;
      case R.id.menu_registration:
        startActivity(new Intent(MainActivity.this, RegistrationActivity.class));
        break;
      case R.id.menu_exit: {
        // The started service is stopped here; the binding itself is released later, in onStop.
        stopService(dataloggerServiceIntent);
        finish();
        break;
      }
    }
    return result;
  }

  private boolean isVisible;

  private boolean dataAcquisitionEnabled = false;

  private boolean dataAcquisitionRunning = false;

  private AnimationDrawable logoAnimation;

  /**
   * Runs on the main thread for each battery broadcast, including the sticky one delivered when it
   * is registered.
   */
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

    private static final String LOGTAG = "BatteryReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
      // When an extra is missing the value is -1, which updateBatteryStatusView shows as "unknown"
      // with no plug suffix.
      int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

      updateBatteryStatusView(batteryStatus, batteryLevel, batteryPlugged);

      int scheduleOption = SettingsManager.getScheduleOption();
      if (DEBUG) {
        Log.d(LOGTAG, "batteryStatus=" + batteryStatus);
        Log.d(LOGTAG, "batteryLevel=" + batteryLevel);
        Log.d(LOGTAG, "batteryPlugged=" + batteryPlugged);
        Log.d(LOGTAG, "scheduleOption=" + scheduleOption);
      }
      // Level 25 on USB goes to the else branch with "Battery Level < 30". Level 25 on AC passes
      // and goes on to the schedule check. Level 80 with SCHEDULE_ONLY_WHEN_AC on USB gives
      // "Device Not on AC". Other schedule options cancel nothing, and nothing here sets
      // acquisition back to enabled.
      if (batteryLevel >= 30 || batteryPlugged == BatteryManager.BATTERY_PLUGGED_AC) {
        switch (scheduleOption) {
          case SettingsManager.SCHEDULE_ONLY_WHEN_CHARGING: {
            // The status is tested, not the plug, so a plugged-in battery that reports full also
            // counts as not charging and is paused.
            if (batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
              if (DEBUG) {
                Log.d(LOGTAG, "batteryPlugged != BATTERY_STATUS_CHARGING");
              }
              notifyDataAcquisitionCanceled("Device Not Charging");
            }
            break;
          }
          case SettingsManager.SCHEDULE_ONLY_WHEN_AC: {
            if (batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC) {
              if (DEBUG) {
                Log.d(LOGTAG, "batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC");
              }
              notifyDataAcquisitionCanceled("Device Not on AC");
            }
            break;
          }
        }
      } else {
        if (DEBUG) {
          Log.d(LOGTAG, "batteryLevel < 30");
        }
        notifyDataAcquisitionCanceled("Battery Level < 30");
      }
    }
  };

  /**
   * Marks data acquisition as disabled and shows the paused status.
   * @param desc Message indicating reason why data acquisition cannot continue. 
   */
  private void notifyDataAcquisitionCanceled(String desc) {
    // The flag is set at once, while the view update is queued on the handler's thread instead of
    // running inline.
    dataAcquisitionEnabled = false;
    handler.post(new Runnable() {
      public void run() {
        updateStatusView(R.string.paused, desc);
      }
    });
  }


}
