/*
 * Checks how client data travels through the logging service. Records put through the remote
 * interface are written as .ser files in the data store and kept while no server or network is
 * available. Once the server answers they are uploaded and the files removed. The helpers start
 * the service, bind it as another app would, and poll the store every 100 ms for up to ten
 * seconds. After each test, stop() destroys the service and stops any Datahub, so neither carries
 * over into the next test.
 */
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.android.util.DataUtil;
import org.obdevik.datalogger.android.ApiConfig;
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
  /** How another app binds the service. */
  private final Intent remote = new Intent(DataloggerServiceImpl.DATALOGGER_SERVICE_INTENT).setPackage(app.getPackageName());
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
    // The connection only records the binder; idling the main looper delivers onServiceConnected,
    // so bound[0] stays null if the service never connected.
    final IBinder[] bound = new IBinder[1];
    assertTrue(app.bindService(remote, new ServiceConnection() {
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

  /** The records in every stored file; a file still being written counts as none. */
  private List<Datum> storedData() {
    List<Datum> data = new ArrayList<>();
    for (File file : storedFiles()) {
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
        // A file that cannot be read, such as one still being written, makes the whole result
        // empty rather than partial, so awaitStoredData keeps polling.
        data.addAll((List<Datum>) in.readObject());
      } catch (Exception x) {
        return new ArrayList<>();
      }
    }
    return data;
  }

  private boolean awaitStoredData(int count) throws InterruptedException {
    for (int i = 0; i < 100 && storedData().size() != count; i++) {
      Thread.sleep(100);
    }
    return storedData().size() == count;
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
    // The temporary file must be gone once putHasExternalData returns; its four bytes reappear
    // below as the s3 record's byte values.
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
    assertTrue(awaitStoredData(3));
    // The extra wait checks that the count stays at three instead of growing or dropping.
    Thread.sleep(500);
    List<Datum> stored = storedData();
    assertEquals(3, stored.size());
    for (Datum datum : stored) {
      if (datum.getSensorId().equals("camera")) {
        // setMinBiasData(true, false) is stored as {true, true, false}, as DecoRecordsTest also
        // shows for the record itself.
        assertArrayEquals(new boolean[] {true, true, false}, datum.getBooleanValues());
      } else if (datum.getSensorId().equals("s3")) {
        assertArrayEquals(image, datum.getByteValues());
      }
    }
    // Each of the three puts counts as one sample.
    assertEquals(3, SettingsManager.getNumSamples());

    datahub = new Datahub();
    // Once a server runs, the stored data is uploaded. Time 1000 ms prints as
    // 1970.01.01-00:00:01:000, and the two longs 10 and 100 print in the order 100:10.
    assertTrue(datahub.await("datum: unknown/s1:[1970.01.01-00:00:01:000]:[100:10]:[1.5]"));
    assertTrue(datahub.await("datum: unknown/camera:[1970.01.01-00:00:02:000]"));
    assertTrue(datahub.await("datum: unknown/s3:"));
    // After the upload the files leave the store.
    assertTrue(awaitStored(0));
  }

  private void storeObservation() throws Exception {
    ObservationData observation = new ObservationData(5000L, 20L);
    observation.setSensorId("camera");
    // mkdirs returns false if the directory already exists, so this expects a store that has not
    // been created yet.
    assertTrue(store.mkdirs());
    // Writes a bare ObservationData rather than a list of Datum; the service still uploads it as
    // one datum.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(store, "deco.ser")))) {
      out.writeObject(observation);
    }
  }

  @Test
  public void storedObservationDataIsUploadedOnceTheNetworkComesUp() throws Exception {
    datahub = new Datahub();
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkInfo mobile = connectivity.getActiveNetworkInfo();
    // With no active network, the service starts with the file in the store and has not sent it a
    // second later.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    storeObservation();
    startService();
    Thread.sleep(1000);
    assertEquals(1, storedFiles().length);

    shadowOf(connectivity).setActiveNetworkInfo(mobile);
    // Restoring the network and broadcasting the connectivity change must lead to one upload of
    // that single datum and an empty store.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(datahub.await("upload 1: 1 datums"));
    assertTrue(datahub.output.stream().anyMatch(line -> line.startsWith("datum: unknown/camera:")));
    assertTrue(awaitStored(0));
  }

  @Test
  public void aServerThatAnswersWithAnErrorIsNotAskedAgainAtOnce() throws Exception {
    AtomicInteger posts = new AtomicInteger();
    // A server on the API port that counts each request and answers 503 with no body (length -1).
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", URI.create(ApiConfig.API_HOST).getPort()), 0);
    server.createContext("/", exchange -> {
      posts.incrementAndGet();
      exchange.sendResponseHeaders(503, -1);
      exchange.close();
    });
    server.start();
    try {
      storeObservation();
      startService();
      // Three seconds bring only one request and the file stays, so a 503 is neither retried at
      // once nor treated as uploaded.
      Thread.sleep(3000);
      assertEquals(1, posts.get());
      assertEquals(1, storedFiles().length);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void aClientMayBindAndPutBeforeTheServiceIsStarted() throws Exception {
    Device.installService();
    // onBind is called directly on the installed service without startService, and a put must
    // still reach the store.
    DataloggerService logger = DataloggerService.Stub.asInterface(Device.service.get().onBind(remote));
    logger.put(new Datum("s1", 1000L, 10L, 100L, 1.5));
    assertTrue(awaitStoredData(1));
  }
}
