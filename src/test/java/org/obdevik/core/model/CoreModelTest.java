/*
 * Tests that a Datum survives toBytes and fromBytes with its sensor id and byte values, and prints
 * its values in its text form. fromBytes must return null both for a serialized object of another
 * class and for bytes that are no serialization stream. ChannelType must be found by its exact,
 * case-sensitive name and by its numeric code.
 */
package org.obdevik.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.junit.Test;

public class CoreModelTest {

  @Test
  public void datumSurvivesBytesAndPrintsItsValues() {
    Datum datum = new Datum("s1", 1000L, 20L, 300L, new double[] {1.5, 2.5});
    datum.setValues(new long[] {7L});
    datum.setValues(new String[] {"a", "b"});
    datum.setValues(new byte[] {9});

    // The copy is built only from the bytes, so every assertion below checks what the round trip
    // kept.
    Datum copy = Datum.fromBytes(datum.toBytes());
    assertEquals("s1", copy.getSensorId());
    assertArrayEquals(new byte[] {9}, copy.getByteValues());
    // The time 1000 ms is expected as 1970.01.01-00:00:01:000, which holds only when the default
    // time zone is UTC.
    assertEquals("unknown/s1:[1970.01.01-00:00:01:000]:[300:20]:[1.5,2.57\"a\",\"b\"]", copy.toString());
  }

  @Test
  public void fromBytesRefusesOtherClasses() throws Exception {
    HashMap<String, String> other = new HashMap<>();
    other.put("k", "v");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(other);
    }
    assertNull(Datum.fromBytes(bytes.toByteArray()));
    // These three bytes lack the serialization stream header, so reading them fails and null is
    // expected.
    assertNull(Datum.fromBytes(new byte[] {1, 2, 3}));
  }

  @Test
  public void channelTypesAreFoundByNameAndCode() {
    assertSame(ChannelType.ONEWIRE, ChannelType.getType("1-Wire"));
    // Differs from "1-Wire" only in case, yet must give null.
    assertNull(ChannelType.getType("1-wire"));
    assertSame(ChannelType.BLUETOOTH, ChannelType.UNKNOWN.getType(ChannelType.BLUETOOTH_CODE));
    // No type has code 9, so the lookup returns null.
    assertNull(ChannelType.UNKNOWN.getType(9));
  }
}
