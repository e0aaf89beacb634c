package org.obdevik.datalogger.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.android.util.DataUtil;
import org.obdevik.datalogger.android.ConfigManager;
import org.obdevik.datalogger.android.Datahub;
import org.obdevik.datalogger.android.Device;
import org.obdevik.datalogger.android.SettingsManager;
import org.obdevik.datalogger.android.core.model.Datum;
import org.obdevik.datalogger.android.remote.DataloggerService;
import org.obdevik.deco.android.model.ObservationData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggingTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final File store = new File(ConfigManager.getAbsoluteDataStorePath());
  private Datahub datahub;

  @After
  public void stop() throws Exception {
    Device.service.destroy();
    if (datahub != null) {
      datahub.stop();
    }
  }

  private void startService() {
    Device.installService();
    app.startService(DataloggerServiceImpl.getServiceIntent(app, "test"));
    Device.runServiceRequests();
  }

  /** Binds the service as another app does and hands back its remote interface. */
  private DataloggerService bindAsClient() {
    final IBinder[] bound = new IBinder[1];
    Intent intent = new Intent(DataloggerServiceImpl.DATALOGGER_SERVICE_INTENT).setPackage(app.getPackageName());
    assertTrue(app.bindService(intent, new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder binder) {
        bound[0] = binder;
      }

      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE));
    shadowOf(Looper.getMainLooper()).idle();
    return DataloggerService.Stub.asInterface(bound[0]);
  }

  private File[] storedFiles() {
    return store.listFiles((dir, name) -> name.endsWith(".ser"));
  }

  private boolean awaitStored(int count) throws InterruptedException {
    for (int i = 0; i < 100 && storedFiles().length != count; i++) {
      Thread.sleep(100);
    }
    return storedFiles().length == count;
  }

  @Test
  public void clientDataIsStoredThenUploadedOnceTheServerAnswers() throws Exception {
    startService();
    DataloggerService logger = bindAsClient();
    byte[] image = {1, 2, 3, 4};
    String tempPath = DataUtil.saveTempData(image);
    logger.put(new Datum("s1", 1000L, 10L, 100L, 1.5));
    ObservationData observation = new ObservationData(2000L, 250L);
    observation.setSensorId("camera");
    observation.setMinBiasData(true, false);
    logger.put(observation.getDatum());
    logger.putHasExternalData(new Datum("s3", 3000L, 10L, 100L, 3.5), tempPath);
    assertFalse(new File(tempPath).exists());

    // No server yet: the data is written and stays for a later try.
    assertTrue(awaitStored(1));
    Thread.sleep(500);
    File[] files = storedFiles();
    assertEquals(1, files.length);
    List<Datum> stored = new ArrayList<>();
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[0]))) {
      stored.addAll((List<Datum>) in.readObject());
    }
    assertEquals(3, stored.size());
    assertEquals("s1", stored.get(0).getSensorId());
    assertArrayEquals(new boolean[] {true, true, false}, stored.get(1).getBooleanValues());
    assertArrayEquals(image, stored.get(2).getByteValues());
    assertEquals(3, SettingsManager.getNumSamples());

    datahub = new Datahub();
    assertTrue(datahub.await("upload 1: 3 datums"));
    assertTrue(datahub.output.contains("datum: unknown/s1:[1970.01.01-00:00:01:000]:[100:10]:[1.5]"));
    assertTrue(datahub.output.stream().anyMatch(line -> line.startsWith("datum: unknown/camera:[1970.01.01-00:00:02:000]")));
    assertTrue(awaitStored(0));
  }

  @Test
  public void storedObservationDataIsUploaded() throws Exception {
    datahub = new Datahub();
    ObservationData observation = new ObservationData(5000L, 20L);
    observation.setSensorId("camera");
    assertTrue(store.mkdirs());
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(store, "deco.ser")))) {
      out.writeObject(observation);
    }
    startService();
    assertTrue(datahub.await("upload 1: 1 datums"));
    assertTrue(datahub.output.stream().anyMatch(line -> line.startsWith("datum: unknown/camera:")));
    assertTrue(awaitStored(0));
  }
}
