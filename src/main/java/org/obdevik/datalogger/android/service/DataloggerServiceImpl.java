/*
 * Runs a background Android service that accepts Datum records from clients, batches them to disk
 * and uploads the batches over HTTP. Clients call put or putHasExternalData through the local or
 * remote binder. These offer each datum to StorageWorker's queue. StorageWorker's thread gathers
 * items for about one second, writes each batch as a serialized .ser file and signals
 * UploadWorker. UploadWorker waits until checkNetworkConnectivity enables the network, posts each
 * file gzipped and deletes it after a 200 response. Receivers for battery, connectivity and an
 * hourly alarm update the shared ServiceStatus, and initialize must run before put because it
 * creates both workers.
 */
package org.obdevik.datalogger.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import com.zaltador.android.core.storage.StorageManager;
import com.zaltador.android.logging.Log;
import com.zaltador.core.net.RemoteResourceManager;
import com.zaltador.core.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.obdevik.datalogger.android.ApiConfig;
import org.obdevik.datalogger.android.ConfigManager;
import org.obdevik.datalogger.android.MainActivity;
import org.obdevik.datalogger.android.R;
import org.obdevik.datalogger.android.SettingsManager;
import org.obdevik.datalogger.android.core.model.Datum;
import org.obdevik.datalogger.android.remote.DataloggerService;
import org.obdevik.deco.android.model.ObservationData;

public class DataloggerServiceImpl extends Service
{
	private static final boolean DEBUG = true;
	private static final String LOGTAG = "DataloggerServiceImpl";
	
	public static final String DATALOGGER_SERVICE_INTENT =
		"org.obdevik.DATALOGGER_SERVICE";
	
	private static final String ALARM_ACTION = "HOURLY_ALARM";
	
	private NotificationManager notificationManager;
	/**
	 * Set at the end of initialize. onStart returns early once it is true, so the workers, alarm
	 * and receivers are set up once per service instance, even though onBind also calls onStart.
	 */
	private boolean initialized = false;
	/**
	 * True from onBind until onUnbind. batteryReceiver applies a different set of rules depending
	 * on it.
	 */
	private boolean isClientBound = false;
	/**
	 * Each worker runs on its own thread. The Thread fields are kept because
	 * StorageWorker.terminate interrupts its thread, while UploadWorker is woken through its
	 * mutexes instead.
	 */
	private StorageWorker storageWorker;
	private Thread storageWorkerThread;
	private UploadWorker uploadWorker;
	private Thread uploadWorkerThread;
	
	/**
	 * Set to true by alarmReceiver each time the repeating alarm broadcast arrives.
	 */
	public boolean hourlyAlarm = false;
	
	/**
	 * Snapshot of start time, battery readings and network state. It is written by initialize, the
	 * receivers and checkNetworkConnectivity.
	 */
	private ServiceStatus status = new ServiceStatus();
	
	/**
	 * Static method to return service-specific intent.
	 * 
	 * @param context
	 * @param client
	 * @return
	 */
    public static Intent getServiceIntent(Context context, String client)
    {
        // Explicit intent naming this class. onStart reads the client extra back and passes it to
        // initialize.
        Intent intent = new Intent(context, DataloggerServiceImpl.class);
        
        intent.putExtra("client", client);
        
        return intent;
    }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The service is being created
		if (DEBUG) Log.d(LOGTAG, "*** onCreate(): STARTING");

		if (DEBUG) Log.d(LOGTAG, "*** onCreate(): ENDING");
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		// ---------------------------------------------------------------------
		// Start background thread here.
		if (DEBUG) Log.d(LOGTAG, "*** onStart(): STARTING; " +
				"initialized=" + initialized);
		
		// Display the intent that started this service
		if (DEBUG) Log.d(LOGTAG, "*** onStart(): intent=" + intent);
		
		super.onStart(intent, startId);
		
		// Service is continuing to run in background, do not restart
		if (initialized) {
			return;
		}

		// The intent may be null, in which case client stays null.
		String client = null;
		// Make sure that we have been passed an intent
		if (intent != null) {
			client = intent.getStringExtra("client");
		}
		
		// initialize runs before the notification is posted. It starts both workers, so put calls
		// made after this point have a StorageWorker to enqueue into.
		this.initialize(client);
		
		// Display "service started" popup
		notificationManager = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);
		// notificationManager must be assigned first, because showNotification calls notify on it.
		this.showNotification();
		
		if (DEBUG) Log.d(LOGTAG, "*** onStart(): ENDING");
	}
	
	private void initialize(String client)
	{
		// Start registering/initializing stuff here.
		status.startTime = System.currentTimeMillis();
		
		// The directories are created before the workers start. UploadWorker.run returns at once
		// if the data store path is not a directory.
		ConfigManager.createExternalStoragePaths();
		
		// StorageWorker calls uploadWorker.notifyFileAdded after each save, and
		// checkNetworkConnectivity calls uploadWorker.setNetworkEnabled. Both workers must
		// therefore exist before either of those can happen.
		this.startStorageWorker();
		this.startUploadWorker();
		
		// Seeds networkEnabled from the current connection, so uploads need not wait for the first
		// connectivity broadcast.
		this.checkNetworkConnectivity(this);
		
		// Kickoff timer
		Intent intentToFire = new Intent(ALARM_ACTION);
		// Request code 0 and the same action make this PendingIntent match the one onDestroy
		// builds, so its cancel finds this alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);

		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Cancelling first removes any alarm left by an earlier instance before the new one is
		// scheduled.
		am.cancel(pendingIntent);
		// The first trigger is immediate, and later ones come every ConfigManager.ONE_HOUR
		// milliseconds of elapsed realtime, waking the device. Because the repeat is inexact, the
		// system may shift each trigger.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), ConfigManager.ONE_HOUR, pendingIntent); // Once an hour
		
		// Battery-changed is a sticky broadcast, so registering delivers the current battery state
		// to batteryReceiver right away.
		this.registerReceiver(batteryReceiver,
			new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		this.registerReceiver(networkReceiver,
			new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Listens for the same action string that the alarm's PendingIntent broadcasts.
		this.registerReceiver(alarmReceiver, new IntentFilter(intentToFire.getAction()));
		initialized = true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The service is no longer used and is being destroyed
		if (DEBUG) Log.d(LOGTAG, "*** onDestroy()");
		
		// Cancel the service popup
		if (notificationManager != null) {
			// Uses the id that showNotification posted under.
			notificationManager.cancel(R.string.service_started);
		}
		
		// Workers are stopped before the receivers go. UploadWorker.terminate wakes its waits, and
		// StorageWorker.terminate interrupts its blocked take or poll so the buffered items get
		// flushed.
		uploadWorker.terminate();
		
		storageWorker.terminate();
		
		// Stop the hourly alarm that initialize set
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(
				PendingIntent.getBroadcast(this, 0, new Intent(ALARM_ACTION), 0));
		
		this.unregisterReceiver(batteryReceiver);
		this.unregisterReceiver(networkReceiver);
		this.unregisterReceiver(alarmReceiver);
		
		Toast.makeText(this, R.string.service_stopped, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Configuration changes need no action here; the callback only logs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Unspecified configuration;
		// Can happen, for example, when switching between portrait and landscape mode
		if (DEBUG) Log.d(LOGTAG, "*** onConfigurationChanged()");
		
	}
	
	@Override
	public void onLowMemory()
	{
		if (DEBUG) Log.d(LOGTAG, "*** onLowMemory()");
		
		super.onLowMemory();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Intents without an action bind locally; others get the remote binder
		if (DEBUG) Log.d(LOGTAG, "*** onBind()");
		if (DEBUG) Log.d(LOGTAG, "*** onBind(): action=" + intent.getAction());
		if (DEBUG) Log.d(LOGTAG, "*** onBind(): toString=" + intent.toString());
		// While this is true, batteryReceiver uses its client-bound rules.
		isClientBound =  true;
		// A client may bind and put before anything started the service
		this.onStart(intent, 0);
		return (intent.getAction() == null) ? localBinder : remoteBinder;
	}
	
	// Local binder
	private final IBinder localBinder = new LocalBinder();
	/**
	 * Lets an in-process client reach this service instance directly and call put or
	 * putHasExternalData without going through IPC.
	 */
	public class LocalBinder extends Binder
	{
		public DataloggerServiceImpl getService()
		{
			return DataloggerServiceImpl.this;
		}
	}
	
	// Called when ALL clients are disconnected
	@Override
	public boolean onUnbind(Intent intent)
	{
		if (DEBUG) Log.d(LOGTAG, "*** onUnbind(): action=" + intent.getAction());
		if (DEBUG) Log.d(LOGTAG, "*** onUnbind(): toString=" + intent.toString());
		isClientBound =  false;
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again after all have left.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent)
	{
		if (DEBUG) Log.d(LOGTAG, "*** onRebind()");
		super.onRebind(intent);
		if (DEBUG) Log.d(LOGTAG, "*** onUnbind(): action=" + intent.getAction());
		if (DEBUG) Log.d(LOGTAG, "*** onUnbind(): toString=" + intent.toString());
	}
	
	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification()
	{
		// The same string resource gives the ticker and body text, and its id doubles as the
		// notification id.
		CharSequence text = getText(R.string.service_started);
		
		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(
				this,
				0,
				new Intent(this, MainActivity.class), 0);
		
		// Set the icon, scrolling text, timestamp and the info for the views
		// that show in the notification panel.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.app_icon)
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.app_name))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.build();
		
		// Send the notification.
		// We use a string id because it is a unique number.  We use it later
		// to cancel.
		notificationManager.notify(R.string.service_started, notification);
	}
	
	// ==================
	// Methods for DataloggerService.Stub in aidl
	// ==================
	private final DataloggerService.Stub remoteBinder =
		new DataloggerService.Stub()
	{
		// AIDL calls arrive on binder threads and forward to the service's own methods, which
		// enqueue without blocking.
		public void put(Datum datum)
		{
			DataloggerServiceImpl.this.put(datum);
		}
		
		public void putHasExternalData(Datum datum, String dataPath)
		{
			DataloggerServiceImpl.this.putHasExternalData(datum, dataPath);
		}
	};
	// ============
	// End Stub Methods
	// ============
	// BatteryReceiver: Receives broadcast intents of battery status and takes
	//                  appropriate action to stop data acquisition
	// ============
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
	{
		private static final String LOGTAG = "BatteryReceiver";
		public void onReceive(Context context, Intent batteryIntent)
		{
			// A missing extra reads as -1, which matches no BatteryManager constant. It therefore
			// counts as neither on AC power nor charging.
			status.batteryStatus = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_STATUS, -1);
			status.batteryLevel = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_LEVEL, -1);
			status.batteryPlugged = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_PLUGGED, -1);
			int scheduleOption = SettingsManager.getScheduleOption();
			
			if (DEBUG) Log.d(LOGTAG, "batteryStatus=" + status.batteryStatus);
			if (DEBUG) Log.d(LOGTAG, "batteryLevel=" + status.batteryLevel);
			if (DEBUG) Log.d(LOGTAG, "batteryPlugged=" + status.batteryPlugged);
			if (DEBUG) Log.d(LOGTAG, "scheduleOption=" + scheduleOption);
			if (DEBUG) Log.d(LOGTAG, "isClientBound=" + isClientBound);
			
			try {
				// With a client bound, low battery or an unmet schedule condition calls
				// stopDataAcquisition and returns. The finally block still sends the status
				// broadcast on every path.
				if (isClientBound) {

					// For example, level 25 on USB power (plugged is not AC) stops acquisition,
					// while level 25 on AC power falls through to the schedule check.
					if (status.batteryLevel < 30 &&
						status.batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC) {
						if (DEBUG) Log.d(LOGTAG, "batteryLevel < 30");
						stopDataAcquisition();
						return;
					}

					switch (scheduleOption) {
					case SettingsManager.SCHEDULE_ONLY_WHEN_AC:
						if (status.batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC) {
							if (DEBUG) Log.d(LOGTAG, "batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC");
							stopDataAcquisition();
							return;
						}
						break;
					case SettingsManager.SCHEDULE_ONLY_WHEN_CHARGING:
						if (status.batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
							if (DEBUG) Log.d(LOGTAG, "batteryStatus != BATTERY_STATUS_CHARGING");
							stopDataAcquisition();
							return;
						}
						break;
					default:
						break;
					}

				} else {

					// Unbound branch: the checks only log and return. The level test here ignores
					// the power source.
					if (status.batteryLevel < 30) {
						if (DEBUG) Log.d(LOGTAG, "batteryLevel < 30");
						return;
					}

					switch (scheduleOption) {
					case SettingsManager.SCHEDULE_ONLY_WHEN_AC:
						if (status.batteryPlugged == BatteryManager.BATTERY_PLUGGED_AC) {
							if (DEBUG) Log.d(LOGTAG, "batteryPlugged == BatteryManager.BATTERY_PLUGGED_AC");
							return;
						}
						break;
					case SettingsManager.SCHEDULE_ONLY_WHEN_CHARGING:
						if (status.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
							if (DEBUG) Log.d(LOGTAG, "batteryStatus != BATTERY_STATUS_CHARGING");
						}
						break;
					default:
						break;
					}

				}
			} finally {
				// Sent from finally, so listeners refresh after every battery broadcast, including
				// the early returns above.
				context.sendBroadcast(new Intent(NOTIFY_DATALOGGER_SERVICE_STATUS_UPDATE));
			}
			
		}

	};
	
	/**
	 * Action broadcast after each battery or connectivity check so that listeners can read fresh
	 * status.
	 */
	public static final String NOTIFY_DATALOGGER_SERVICE_STATUS_UPDATE =
		"org.obdevik.datalogger.android.NOTIFY_DATALOGGER_SERVICE_STATUS_UPDATE";
	public static final String NOTIFY_DATALOGGER_SERVICE_UNAVAILABLE =
		"org.obdevik.datalogger.android.NOTIFY_DATALOGGER_SERVICE_UNAVAILABLE";
	
	private BroadcastReceiver networkReceiver = new BroadcastReceiver()
	{
	    private static final String LOGTAG = "NetworkReceiver";
	    public void onReceive(Context context, Intent intent)
	    {
			String intentAction = intent.getAction();
			if (DEBUG) Log.d(LOGTAG, "onReceive: intentAction=" + intentAction);
			// Each connectivity broadcast re-evaluates the active network and may re-enable the
			// upload worker.
			checkNetworkConnectivity(context);
	   }
	};
	
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver()
	{
	    private static final String LOGTAG = "AlarmReceiver";
	    public void onReceive(Context context, Intent intent)
	    {
			String intentAction = intent.getAction();
			if (DEBUG) Log.d(LOGTAG, "onReceive: intentAction=" + intentAction);
			
			hourlyAlarm = true;
	   }
	};
	
	private void startStorageWorker()
	{
		// Each call builds a new worker and thread and replaces both fields. StorageWorker.run
		// calls this again from its finally block to replace itself after an unexpected exit while
		// still enabled.
		storageWorker = new StorageWorker(ConfigManager.getAbsoluteDataStorePath());
		storageWorkerThread = new Thread(storageWorker, "StorageWorker");
		// NORM_PRIORITY + 1 is 6, one step above default threads.
		storageWorkerThread.setPriority(Thread.NORM_PRIORITY + 1);
		storageWorkerThread.start();
		if (DEBUG) Log.d(LOGTAG, "*** Started StorageWorker");
	}
	
	private void startUploadWorker()
	{
		// As with the storage worker, a new instance replaces the fields. UploadWorker.run calls
		// this from its finally block when it ends while enabled.
		uploadWorker = new UploadWorker(ConfigManager.getAbsoluteDataStorePath());
		uploadWorkerThread = new Thread(uploadWorker, "UploadWorker");
		uploadWorkerThread.setPriority(Thread.NORM_PRIORITY + 1);
		uploadWorkerThread.start();
		if (DEBUG) Log.d(LOGTAG, "*** Started UploadWorker");
	}
	
	private void checkNetworkConnectivity(Context context)
	{
		// Retrieve the connectivity manager service
		ConnectivityManager connMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns before the try block, so this case sends no status broadcast.
		if (connMgr == null) {
			Log.e(LOGTAG, "connMgr == null");
			return;
		}

		try {
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			// No active network disables uploads, and UploadWorker then blocks in its network
			// wait.
			if (networkInfo == null) {
				Log.e(LOGTAG, "networkInfo == null");
				uploadWorker.setNetworkEnabled(false);
				return;
			}

			// Retrieve the state of the active network connection
			status.networkState = networkInfo.getState();

			// Only CONNECTED changes the flag; the other states leave networkEnabled as it was. A
			// running upload loop instead meets upload failures, and its retry path calls back
			// here.
			if (status.networkState == NetworkInfo.State.CONNECTED) {
				if (DEBUG) Log.d(LOGTAG, "state==CONNECTED");
				uploadWorker.setNetworkEnabled(true);
				return;
			} else if (status.networkState == NetworkInfo.State.CONNECTING) {
				if (DEBUG) Log.d(LOGTAG, "state == CONNECTING");
				return;
			} else if (status.networkState == NetworkInfo.State.DISCONNECTED) {
				if (DEBUG) Log.d(LOGTAG, "state == DISCONNECTED");
				return;
			} else if (status.networkState == NetworkInfo.State.DISCONNECTING) {
				if (DEBUG) Log.d(LOGTAG, "state == DISCONNECTING");
				return;
			} else if (status.networkState == NetworkInfo.State.SUSPENDED) {
				if (DEBUG) Log.d(LOGTAG, "state == SUSPENDED");
				return;
			} else if (status.networkState == NetworkInfo.State.UNKNOWN) {
				if (DEBUG) Log.d(LOGTAG, "state == UNKNOWN");
				return;
			}

		} finally {
			// Runs for every outcome inside the try, including the null networkInfo case.
			context.sendBroadcast(new Intent(NOTIFY_DATALOGGER_SERVICE_STATUS_UPDATE));
		}
	}
	
	// Currently a no-op
	private void stopDataAcquisition()
	{
	}
	
	public void put(Datum datum)
	{
		// offer never blocks. When 1000 items are already queued it returns false and the datum is
		// dropped, with only the logged success value to show it.
		boolean success = storageWorker.add(datum);
		if (DEBUG) Log.d(LOGTAG, "*** Got datum (" + datum.getSensorId() + "); success=" + success);
	}
	
	public void putHasExternalData(Datum datum, String dataPath)
	{
		// The payload comes from the file at dataPath. A null read returns false and queues
		// nothing.
		boolean success = storageWorker.add(datum, dataPath);
		if (DEBUG) Log.d(LOGTAG, "*** Got datum (" + datum.getSensorId() + "); success=" + success);
	}
	
	class StorageWorker implements Runnable
	{
		private static final String LOGTAG = "StorageWorker";
		private String storePath;
		private boolean enabled;
		private boolean isRunning;
		/**
		 * Bounded at 1000 items. Producers use offer and never wait for space.
		 */
		private final ArrayBlockingQueue<Datum> queue =
			new ArrayBlockingQueue<Datum>(1000);
		/**
		 * Formats a batch's start time into the file name pattern yyyy.MM.dd-HHmmss. Only this
		 * worker's thread uses it.
		 */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy.MM.dd-HHmmss");
	
		// Sensor acquisition flags; set once upon "run()" method
		private int sampleCount;
		
	
		StorageWorker(String storePath)
		{
			this.storePath = storePath;
		}
		
		boolean add(Datum sample)
		{
			return this.queue.offer(sample);
		}
	
		boolean add(Datum sample, String dataPath)
		{
			byte[] data = StorageManager.readFromExternalStorage(dataPath);
			if (data == null) {
				return false;
			} else {
				// The datum's values are replaced with the file's bytes. The file is then deleted
				// whether or not the offer below succeeds.
				sample.setValues(data);
				StorageManager.deleteExternalFile(dataPath);
				return this.queue.offer(sample);
			}
		}
		
		boolean isRunning()
		{
			return isRunning;
		}
		
		void terminate()
		{
			// The interrupt wakes take or poll. The InterruptedException handler then clears
			// enabled, so the finally block flushes the buffer and does not restart.
			enabled = false;
			storageWorkerThread.interrupt();
		}
		
		public void run()
		{
			isRunning = true;
			enabled = true;
			if (DEBUG) Log.d(LOGTAG, "*** STARTING; priority=" +
				Thread.currentThread().getPriority());
			
			// Increments and saves upon one second
			sampleCount = SettingsManager.getNumSamples();
			
			// Save the start time
			Calendar cal = Calendar.getInstance();
			// Milliseconds are zeroed so the batch time, and the file name formatted from it, fall
			// on a whole second.
			cal.set(Calendar.MILLISECOND, 0);
			long collectionStartTime = cal.getTimeInMillis();
			
			ArrayList<Datum> storageBuffer = new ArrayList<Datum>();
			long elapsedTime = 0;
			Datum datum;
	
			try {
				while (enabled) {
	
					// With items buffered, the poll waits only for the rest of the one-second
					// window. For example, with ONE_SECOND at 1000 and elapsedTime 300, the
					// timeout is 700 ms. A negative timeout makes poll return at once.
					if (storageBuffer.size() > 0) {
						long timeout = ConfigManager.ONE_SECOND - elapsedTime;
						datum = queue.poll(timeout, TimeUnit.MILLISECONDS);
					} else {
						// If there are no samples, block on the queue
						datum = queue.take();
					}
	
					// A null datum means the poll timed out, which falls through to saving the
					// buffer. A datum that arrives less than a second into the window keeps the
					// collecting going.
					if (datum != null) {
						storageBuffer.add(datum);
						sampleCount++;
						// The window restarts at each save. After an idle gap longer than a
						// second, the first item to arrive is therefore saved alone at once.
						elapsedTime = System.currentTimeMillis() - collectionStartTime;
						if (elapsedTime < ConfigManager.ONE_SECOND) {
							continue;
						}
					}
	
					// Persist the sample count
					SettingsManager.setNumSamples(sampleCount);
					
					// Save Data
					this.saveData(storageBuffer, cal.getTime());
					storageBuffer.clear();
					// Tells UploadWorker one more file exists, waking it if it waits on fileCount.
					uploadWorker.notifyFileAdded();
					
					// Reset timer
					cal.setTimeInMillis(System.currentTimeMillis());
					cal.set(Calendar.MILLISECOND, 0);
					collectionStartTime = cal.getTimeInMillis();
					
				}
			} catch (InterruptedException x) {
				Log.e(LOGTAG, "InterruptedException; enabled=" + enabled);
				// enabled is false here, so the finally block does not start a replacement worker.
				enabled = false;

			} catch (Throwable x) {

				// enabled stays true on this path, so the finally block starts a replacement
				// worker on a new thread.
				Log.e(LOGTAG, "Terminating...", x);
				x.printStackTrace();

			} finally {
				isRunning = false;
				
				// Flush remaining data
				if (storageBuffer.size() > 0) {
					this.saveData(storageBuffer, cal.getTime());
				}
				
				if (enabled) {
					Log.e(LOGTAG, "StorageWorker Ending but enabled=true, initiating restart");
					startStorageWorker();
				}
			}
			
			if (DEBUG) Log.d(LOGTAG, "*** ENDING");
		}
		
		private void saveData(ArrayList<Datum> data, Date timestamp)
		{
			StringBuilder sb = new StringBuilder(storePath);
			sb.append("/").append(dateFormat.format(timestamp)).append(".ser");
			// The path has the form storePath/formatted-time.ser.
			String path = sb.toString();
			// Written under another name, so that the UploadWorker lists only whole files
			File part = new File(path + ".part");
			
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(
						StorageManager.openExternalFileForWriting(part));
				// The whole ArrayList is written as one object, which is the first shape
				// UploadWorker.loadFile tries to read.
				out.writeObject(data);
				out.flush();

			} catch (Throwable x) {
				Log.e(LOGTAG, x.getMessage());

			} finally {
				if (out != null) {
					StreamUtil.close(out);
				}
			}
			// Renaming to .ser is what makes the file pass UploadWorker's filter, so it is listed
			// only after the stream is closed.
			part.renameTo(new File(path));
			
			Log.d(LOGTAG, "Wrote " + data.size() + " items: " + path);
		}

	}
	
	class UploadWorker extends RemoteResourceManager implements Runnable
	{
		private static final int HTTP_RESPONSE_OK = 200;
		
		private static final String LOGTAG = "UploadWorker";
		private static final String RESPONSE_CODE_NOT_OK = "responseCode != HTTP_RESPONSE_OK";
		/**
		 * Pause after a failed upload pass: ten ConfigManager.ONE_SECOND units, in milliseconds.
		 */
		private static final long RETRY_DELAY = 10 * ConfigManager.ONE_SECOND;
		
		private String srcpath;
		private File srcdir;
		private boolean enabled;
		private boolean isRunning;
		/**
		 * Count of .ser files not yet uploaded, guarded by fileCountMutex. StorageWorker
		 * increments it, each upload attempt that does not throw decrements it, and the loop waits
		 * while it is zero.
		 */
		private int fileCount = 0;
		private Object fileCountMutex = new Object();
		/**
		 * Guarded by networkEnabledMutex. It is written by checkNetworkConnectivity through
		 * setNetworkEnabled and read by the upload loop's wait.
		 */
		private boolean networkEnabled = false;
		private Object networkEnabledMutex = new Object();
		private boolean networkError = false;
		private boolean authenticationError = false;
		
		UploadWorker(String srcpath)
		{
			this.srcpath = srcpath;
		}
		
		boolean isRunning()
		{
			return isRunning;
		}
		
		void terminate()
		{
			// Clears enabled and wakes both waits. Each wait loop checks enabled after waking and
			// leaves the upload loop, so no restart follows. A thread in the middle of an upload
			// finishes it first.
			enabled = false;
			synchronized (fileCountMutex) {
				fileCountMutex.notify();
			}
			synchronized (networkEnabledMutex) {
				networkEnabledMutex.notify();
			}
		}
		
		void setNetworkEnabled(boolean value)
		{
			synchronized (networkEnabledMutex) {
				networkEnabled = value;
				// Wakes the upload thread whether it is waiting for the network or sitting in the
				// retry delay.
				networkEnabledMutex.notify();
			}
		}
		
		void notifyFileAdded()
		{
			synchronized (fileCountMutex) {
				fileCount++;
				fileCountMutex.notify();
			}
		}
		
		/**
		 * Statistics touched only by the upload thread. Durations are in milliseconds.
		 */
		private int uploadCounter = 0;
		private long uploadDuration = 0;
		private int filesUploaded = 0;
		private int dataCounter = 0;
		private int fileLoadCounter = 0;
		private long fileLoadDuration = 0;
		private int zippedCounter = 0;
		private long zippedDuration = 0;
		
		public long getAvgUploadTime()
		{
			long result = 0;
			if (uploadCounter > 0) {
				// Integer average. For example, 3 uploads over 1000 ms give 333, and with no
				// uploads the method returns 0 instead of dividing by zero.
				result = uploadDuration / uploadCounter;
			}
			return result;
		}
		
		public void run()
		{
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					// Only finished files pass. In-progress .part files are skipped.
					return name.endsWith(".ser");
				}
			};
			
			// Refreshes networkEnabled before the first wait, which also matters when this worker
			// is a restarted replacement.
			checkNetworkConnectivity(DataloggerServiceImpl.this);	
			
			isRunning = true;
			enabled = true;
			if (DEBUG) Log.d(LOGTAG, "*** STARTING; priority=" +
				Thread.currentThread().getPriority());
			
			srcdir = new File(srcpath);

			if (!srcdir.isDirectory()) {
				Log.e(LOGTAG, "srcdir is NOT directory!");
				return;
			}
			
			String[] files;
			synchronized (fileCountMutex) {
				files = srcdir.list(filter);
				// fileCount starts from the files already on disk, so leftovers from earlier runs
				// get uploaded.
				fileCount = (files == null) ? 0 : files.length;
				if (DEBUG) Log.d(LOGTAG, "files.length=" + files.length +
					"; fileCount=" + fileCount);
			}

			try {
				uploadLoop:
				while (enabled) {
					synchronized (networkEnabledMutex) {
						// Wait for network to be enabled
						while (!networkEnabled) {
							if (DEBUG) Log.d(LOGTAG, "networkEnabledMutex.wait()");
							try {
								networkEnabledMutex.wait();
							} catch (InterruptedException x) {
								enabled = false;
							}
							if (DEBUG) Log.d(LOGTAG, "networkEnabledMutex WAKE");
							if (!enabled) break uploadLoop;
						}
					}
					
					// The directory is listed afresh on each pass, so files added since the count
					// are included. fileCount only decides whether to wait.
					files = srcdir.list(filter);
					if (DEBUG) Log.d(LOGTAG, "files.length=" + files.length +
						"; fileCount=" + fileCount);
					
					// Reset on each pass. The first failure ends the pass and leaves the remaining
					// files for the next try.
					boolean networkError = false;
					for (String filename : files) {
						try {
							// dataCounter sums uploaded items. A file that loadFile could not read
							// adds 0 but still decrements fileCount.
							dataCounter += uploadFile(filename);

							synchronized (fileCountMutex) {
								fileCount--;
							}
						} catch (IOException x) {
							Log.e(LOGTAG, "IOException: " + x.getMessage());
							networkError = true;
							break;
						} catch (IllegalAccessException x) {
							Log.e(LOGTAG, "IllegalAccessException: " + x.getMessage());
							// Authentication failures also count as network errors, so they take
							// the same retry path.
							authenticationError = true;
							networkError = true;
							break;
						}
					}
					
					if (DEBUG) Log.d(LOGTAG, "dataCounter=" + dataCounter);
					if (DEBUG) Log.d(LOGTAG, "fileLoadCounter= " + fileLoadCounter);
					if (DEBUG) Log.d(LOGTAG, "fileLoadDuration=" + fileLoadDuration + "ms");
					if (DEBUG) Log.d(LOGTAG, "Average file load time= " + getAvgFileLoadTime() + "ms");
					if (DEBUG) Log.d(LOGTAG, "zippedCounter= " + zippedCounter);
					if (DEBUG) Log.d(LOGTAG, "zippedDuration=" + zippedDuration + "ms");
					if (DEBUG) Log.d(LOGTAG, "Average file zip time= " + getAvgZipTime() + "ms");
					if (DEBUG) Log.d(LOGTAG, "uploadCounter= " + uploadCounter);
					if (DEBUG) Log.d(LOGTAG, "uploadDuration=" + uploadDuration + "ms");
					if (DEBUG) Log.d(LOGTAG, "Average cummulative upload time= " + getAvgUploadTime() + "ms");
					
					// If no upload failed, wait for the next file.  Otherwise,
					// check the network connectivity state and wait before
					// trying again.
					if (!networkError) {
						synchronized (fileCountMutex) {
							// Wait for a new file to be added
							while (fileCount == 0) {
								if (DEBUG) Log.d(LOGTAG, "fileCountMutex.wait()");
								try {
									fileCountMutex.wait();
								} catch (InterruptedException x) {
									enabled = false;
								}
								if (DEBUG) Log.d(LOGTAG, "fileCountMutex WAKE");
								if (!enabled) break uploadLoop;
							}
						}
					} else {
						// The connectivity recheck can clear networkEnabled when no network is
						// active. The thread then sleeps up to RETRY_DELAY, or until
						// setNetworkEnabled or terminate notifies it.
						checkNetworkConnectivity(DataloggerServiceImpl.this);
						synchronized (networkEnabledMutex) {
							networkEnabledMutex.wait(RETRY_DELAY);
						}
					}
					
				}
			} catch (Exception x) {
				// An interrupt, for example during the retry wait, stops the worker for good.
				// Other exceptions leave enabled true, so the finally block restarts the worker.
				if (x instanceof InterruptedException) {
					Log.e(LOGTAG, "InterruptedException; enabled=" + enabled);
					enabled = false;
				} else {
					Log.e(LOGTAG, "Terminating...", x);
					x.printStackTrace();
				}
			} catch (Throwable x) {
				Log.e(LOGTAG, "Terminating...", x);
				x.printStackTrace();
			} finally {
				isRunning = false;

				if (enabled) {
					Log.e(LOGTAG, "UploadWorker Ending but enabled=true, initiating restart");
					startUploadWorker();
				}
			}

			if (DEBUG) Log.d(LOGTAG, "*** ENDING");
		}
		
		int uploadFile(String filename) throws IllegalAccessException, IOException
		{
			long uploadFileStartTime = System.currentTimeMillis();
			
			// Passes the inherited authToken, when present, through setAuthToken before the
			// request is made.
			if (super.authToken != null) {
				this.setAuthToken(super.authToken);
			}

			StringBuilder sb = new StringBuilder(srcpath);
			sb.append("/").append(filename);
			String srcfile = sb.toString();
			
			long fileLoadStartTime = System.currentTimeMillis();
			ArrayList<Datum> data = this.loadFile(srcfile);
			// A null result means the file was unreadable and loadFile has already deleted it.
			// Nothing is posted, and 0 items are counted.
			if (data == null) return 0;
			fileLoadCounter++;
			fileLoadDuration += System.currentTimeMillis() - fileLoadStartTime;
			
			long zipStartTime = System.currentTimeMillis();
			// Items are copied into the core model Datum type before the list is serialized and
			// gzipped.
			byte[] zipped = this.toZippedBytes(this.convertList(data));
			zippedCounter++;
			zippedDuration += System.currentTimeMillis() - zipStartTime;

			// Afterwards the inherited responseCode is checked, and any code other than 200
			// becomes an IOException that leaves the file for a retry.
			byte[] responseBody = this.getResponseBodyByPost(
				ApiConfig.DATALOGGER_URL, zipped);
			logResponseBody("uploadFile", responseBody);

			// Throw exception if !HTTP_RESPONSE_OK
			if (this.responseCode != HTTP_RESPONSE_OK) {
				throw new IOException(RESPONSE_CODE_NOT_OK);
			}
			
			// Delete file upon success (for local storage)
			boolean deleteResult = StorageManager.deleteExternalFile(srcfile);
			if (deleteResult) {
				if (DEBUG) Log.d(LOGTAG, "File deleted: " + srcfile);
			} else {
				Log.e(LOGTAG, "COULD NOT DELETE FILE: " + srcfile);
			}
			
			// Measures the whole upload, including loading and zipping the data
			long elapsedTime = System.currentTimeMillis() - uploadFileStartTime;
			uploadCounter++;
			uploadDuration += elapsedTime;
			
			// Log upload information
			if (DEBUG) Log.d(LOGTAG, "Uploaded " + data.size() + " items.");
			if (DEBUG) Log.d(LOGTAG, "Elapsed=" + elapsedTime + "ms");
			return data.size();
		}
		
		/**
		 * Tries three shapes in turn: a list of Datum as StorageWorker writes it, a single Datum,
		 * or an ObservationData whose Datum is taken. Each failed cast or read is caught and
		 * logged. If none fits, the file is read once more to log its class, then deleted, and
		 * null is returned.
		 */
		private ArrayList<Datum> loadFile(String srcfile)
		{
			ArrayList<Datum> data = null;
			// TODO: Checkif file is greater than 0 bytes
			
			// Read data "ArrayList<Datum>" 
			try {
				// Each attempt loads the file from storage again.
				data = (ArrayList<Datum>) StorageManager.loadFromExternalFile(srcfile);
			} catch (Throwable x) {
				Log.e(LOGTAG, "Object was not of type: ArrayList<Datum>");
			}
				
			if (data != null) {
				return data;
			}
			
			// Read "Datum" object from uploaded files
			Datum datum = null;
			try {
				datum = (Datum) StorageManager.loadFromExternalFile(srcfile);
			} catch (Throwable x) {
				Log.e(LOGTAG, "Object was not of type: Datum");
			}
			
			if (datum != null) {
				data = new ArrayList<Datum>(1);
				data.add(datum);
				return data;
			}

			// Read "ObservationData" object from uploaded files
			ObservationData observation;
			try {
				observation = (ObservationData) StorageManager.loadFromExternalFile(srcfile);
				// If getDatum returns null, control falls through to the unknown-object path.
				datum = observation.getDatum();
			} catch (Throwable x) {
				Log.e(LOGTAG, "Object was not of type: ObservationData");
			}
			
			if (datum != null) {
				data = new ArrayList<Datum>(1);
				data.add(datum);
				return data;
			}
			
			// After all the possible messages are checked
			// Go ahead and check the file again to print it out
			Object object = null;
			try {
				object = StorageManager.loadFromExternalFile(srcfile);
				Log.e(LOGTAG, "Found unknown object: " + object.getClass());
				
			} catch (Throwable x) {
				Log.e(LOGTAG, x);
				Log.e(LOGTAG, "Object could not be deserialized.");
			}
			
			// The unreadable file is removed so it cannot stall later passes.
			Log.i(LOGTAG, "Could not load data; removing.");
			StorageManager.deleteExternalFile(srcfile);
			
			// NULL ENSURES THAT THIS FILE WILL BE DELETED
			return null;
		}
		
		public long getAvgFileLoadTime()
		{
			long result = 0;
			if (fileLoadCounter > 0) {
				result = fileLoadDuration / fileLoadCounter;
			}
			return result;
		}
		
		public long getAvgZipTime()
		{
			long result = 0;
			if (zippedCounter > 0) {
				result = zippedDuration / zippedCounter;
			}
			return result;
		}
		
		private void logResponseBody(String methodName, byte[] responseBody)
		{
			// Decodes the bytes with the platform default charset.
			String result = new String(responseBody); 
			Log.d(LOGTAG, methodName + ".responseBody=" +	result);
		}
			
		// ********************************************
		// GZIP FOR BYTE OUTPUT
		// ********************************************
		/**
		 * Method to convert a serializable object to a byte array.
		 *
		 * The result holds the serialized object, GZIP-compressed.
		 * 
		 * @param object
		 * @return null if an IOException occurs
		 */
		public byte[] toZippedBytes(Serializable object)
		{
			ByteArrayOutputStream bos = null;
			ObjectOutputStream out = null;
			byte[] result = null;
			try {
				bos = new ByteArrayOutputStream();
				// Objects written here pass through gzip into the in-memory buffer.
				out = new ObjectOutputStream(new GZIPOutputStream(bos));
				out.writeObject(object);
				out.flush();
				bos.flush();
				
				// Close "out" stream so that the bytes are written to the
				// ByteArrayOutputStream 
				StreamUtil.close(out);

				result = bos.toByteArray();
			 
			} catch (IOException x) {
				// Some IOExceptions carry no message, so the exception's toString is logged
				// instead.
				String errmsg = x.getMessage();
				if (errmsg == null) {
					errmsg = x.toString(); 
				}
				Log.d(LOGTAG, errmsg);

			} finally {
				StreamUtil.close(bos);
				StreamUtil.close(out);
			}
			
			return result;
		}
		// ********************************************
		
		Serializable convertList(ArrayList<Datum> srcList)
		{
			// The output keeps the input's order and size, with every element converted.
			ArrayList<org.obdevik.core.model.Datum> destList =
				new ArrayList<org.obdevik.core.model.Datum>(srcList.size());
			for (Datum curr : srcList) {
				destList.add(this.convertDatum(curr));
			}
			return destList;
		}
		
		org.obdevik.core.model.Datum convertDatum(Datum datum)
		{
			// Copies field by field into the separate core model Datum, which is the type
			// serialized for upload.
			org.obdevik.core.model.Datum dest =
				new org.obdevik.core.model.Datum();
			dest.setSensorId(datum.getSensorId());
			dest.setStationId(datum.getStationId());
			dest.setAcquisitionTime(datum.getAcquisitionTime());
			dest.setAcquisitionDuration(datum.getAcquisitionDuration());
			dest.setAcquisitionPeriod(datum.getAcquisitionPeriod());
			// All six value arrays are passed on, one setValues overload per type.
			dest.setValues(datum.getByteValues());
			dest.setValues(datum.getIntValues());
			dest.setValues(datum.getLongValues());
			dest.setValues(datum.getDoubleValues());
			dest.setValues(datum.getBooleanValues());
			dest.setValues(datum.getStringValues());
			return dest;
		}
		
	}

}
