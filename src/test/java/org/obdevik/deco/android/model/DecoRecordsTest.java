/*
 * Checks the record classes that carry status and camera observations. It covers how StatusData
 * turns its two times into a status time and an acquisition period, and which calls throw
 * IllegalStateException. It also covers how ObservationData lays its fields out in the int,
 * boolean and double arrays, and what survives Java serialization. location() builds the same
 * fixed GPS fix for the tests that need one.
 */
package org.obdevik.deco.android.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecoRecordsTest {

  private static Location location() {
    Location location = new Location("gps");
    location.setLatitude(47.5);
    location.setLongitude(-122.25);
    location.setAltitude(30);
    location.setBearing(90);
    location.setAccuracy(5);
    return location;
  }

  @Test
  public void statusTimesAreKeptAsTimeAndGap() {
    // new StatusData(1000, 400) keeps the period 1000 - 400 = 600, and the last status time is
    // derived back as 1000 - 600 = 400.
    StatusData status = new StatusData(1000L, 400L);
    assertEquals(600L, status.getAcquisitionPeriod());
    assertEquals(400L, status.getLastStatusTime());

    try {
      // Setting the last status time before any status time throws, and so does reading it when
      // only the status time was set.
      new StatusData().setLastStatusTime(400L);
      fail("no status time");
    } catch (IllegalStateException expected) {
    }
    StatusData noGap = new StatusData();
    noGap.setStatusTime(1000L);
    try {
      noGap.getLastStatusTime();
      fail("no last status time");
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void statusKeepsLocationAndMarksItsSensor() {
    StatusData status = new StatusData();
    status.setLocation(location());
    status.setOnlineStatus(true);
    status.setSensorId("phone");

    // The datum's sensor id is the given id with "Status0." in front.
    assertEquals("Status0.phone", status.getDatum().getSensorId());
    assertEquals("gps", status.getLocationProvider());
    assertEquals(-122.25, status.getLocation().getLongitude(), 0);
    assertEquals(5f, status.getLocation().getAccuracy(), 0);
    assertTrue(status.getOnlineStatus());
    // The string values hold the data version at DATA_VERSION_INDEX, "1.0" here.
    assertEquals("1.0", status.getStringValues()[StatusData.DATA_VERSION_INDEX]);
  }

  @Test
  public void observationFillsItsSlots() throws Exception {
    ObservationData observation = new ObservationData(5000L, 20L);
    observation.setSensorId("camera");
    observation.setSequenceId(3);
    observation.setFilter1Params(new FilterParams(1, 2, 3, 4, 5, 6, 7));
    observation.setFilter2Params(new FilterParams(8, 9, 10, 11, 12, 13, 14));
    observation.setMinBiasData(true, false);
    observation.setOrientation(1f, 2f, 3f);
    observation.setMagneticField(new float[] {4f, 5f, 6f});
    observation.setRelativeHumidity(40f);
    observation.setLocation(location());
    // Setting a null location afterwards keeps the earlier fix, as the latitude and provider
    // checks below show.
    observation.setLocation(null);
    observation.setPath("/tmp/frame.bin");

    assertEquals("camera", observation.getDatum().getSensorId());
    // The int values hold the sequence id, then filter 1's seven params, then filter 2's: 3, then
    // 1 to 7, then 8 to 14.
    assertArrayEquals(new int[] {3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}, observation.getIntValues());
    // setMinBiasData(true, false) is stored with a leading true before its two flags.
    assertArrayEquals(new boolean[] {true, true, false}, observation.getBooleanValues());
    double[] values = observation.getDoubleValues();
    // Magnetic field x, y and z sit at double indexes 9 to 11. Orientation (1, 2, 3) gives pitch
    // 2, the second value.
    assertArrayEquals(new double[] {4, 5, 6}, new double[] {values[9], values[10], values[11]}, 0);
    assertEquals(2f, observation.getPitch(), 0);
    // The humidity slot is found through a StatusData constant, which also indexes
    // ObservationData's double values.
    assertEquals(40.0, values[StatusData.RELATIVE_HUMIDITY], 0);
    assertEquals(47.5, observation.getLocation().getLatitude(), 0);
    assertEquals("gps", observation.getLocationProvider());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(observation);
    }
    ObservationData copy = (ObservationData) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // After a serialization round trip the path is null, while the status time and sequence id
    // survive.
    assertNull(copy.getPath());
    assertEquals(5000L, copy.getStatusTime());
    assertEquals(3, copy.getSequenceId());
  }
}
