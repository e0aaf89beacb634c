/*
 * Tests reflection-based XML reading. ShallowReflectionSAX is expected to fill one bean per record
 * element. SAXReflectionParser.setValue is expected to convert text to each setter's parameter
 * type, including dates given as millis or in either of two formats, and to give correct dates on
 * several threads at once. RegistrationXmlUtil is checked for the exact request XML and for
 * reading the reply, with null for broken input.
 */
package com.zaltador.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.obdevik.datalogger.android.model.dto.RegistrationRequest;
import org.obdevik.datalogger.android.model.dto.RegistrationResponse;
import org.obdevik.datalogger.android.model.dto.RegistrationXmlUtil;

public class ReflectionParserTest {

  /**
   * A public bean with one setter per supported value type, so each field checks one conversion by
   * reflection.
   */
  public static class Station {
    public String name;
    public int count;
    public boolean online;
    public double level;
    public Integer boxed;
    public BigDecimal price;
    public Date since;

    public void setName(String name) { this.name = name; }
    public void setCount(int count) { this.count = count; }
    public void setOnline(boolean online) { this.online = online; }
    public void setLevel(double level) { this.level = level; }
    public void setBoxed(Integer boxed) { this.boxed = boxed; }
    public void setPrice(BigDecimal price) { this.price = price; }
    public void setSince(Date since) { this.since = since; }
  }

  @Test
  public void listParserFillsOneBeanPerRecord() throws Exception {
    Station first = new Station();
    // The test expects this bean to be filled for the first record and a separate bean for each
    // later record, as the assertSame and differing names below show.
    ShallowReflectionSAX<Station> parser = new ShallowReflectionSAX<>(first, "station");
    String xml = "<stations><station><name>A &amp; B</name><count>1</count></station>"
        + "<station><name>C</name><count>2</count><online>true</online></station></stations>";
    // The entity &amp; must be decoded, so the first name reads "A & B".
    List<Station> stations = parser.parseList(xml.getBytes(StandardCharsets.UTF_8));

    assertEquals(2, stations.size());
    assertSame(first, stations.get(0));
    assertEquals("A & B", stations.get(0).name);
    assertEquals(1, stations.get(0).count);
    assertEquals("C", stations.get(1).name);
    assertEquals(2, stations.get(1).count);
    assertTrue(stations.get(1).online);

    // Indented records, and a property element outside any record, which fills nothing
    xml = "<stations>\n  <station>\n    <name>D</name>\n    <count>4</count>\n  </station>\n  <count>5</count>\n</stations>";
    // Whitespace between elements must not become values. The stray count of 5 after the record
    // must neither add a record nor overwrite the 4.
    stations = new ShallowReflectionSAX<>(new Station(), "station").parseList(xml.getBytes(StandardCharsets.UTF_8));
    assertEquals(1, stations.size());
    assertEquals("D", stations.get(0).name);
    assertEquals(4, stations.get(0).count);
  }

  @Test
  public void valuesAreConvertedToTheSettersTypes() {
    Station s = new Station();
    SAXReflectionParser parser = new SAXReflectionParser(s);
    // Each call returns true after converting the text and calling the setter. 2.5 becomes a
    // double, 42 an Integer, and 19.99 a BigDecimal that equals new BigDecimal("19.99").
    assertTrue(parser.setValue(s, "level", "2.5"));
    assertTrue(parser.setValue(s, "boxed", "42"));
    assertTrue(parser.setValue(s, "price", "19.99"));
    assertEquals(2.5, s.level, 0);
    assertEquals(Integer.valueOf(42), s.boxed);
    assertEquals(new BigDecimal("19.99"), s.price);

    assertTrue(parser.setValue(s, "count", "7"));
    // "seven" and "" are not ints, and "unknown" has no setter. Each returns false and leaves
    // count at 7.
    assertFalse(parser.setValue(s, "count", "seven"));
    assertFalse(parser.setValue(s, "count", ""));
    assertFalse(parser.setValue(s, "unknown", "1"));
    assertEquals(7, s.count);
  }

  @Test
  public void datesAreReadAsMillisOrEitherFormat() throws Exception {
    Station s = new Station();
    SAXReflectionParser parser = new SAXReflectionParser(s);
    // A plain number is read as millis since the epoch; 86400000 is one day.
    assertTrue(parser.setValue(s, "since", "86400000"));
    assertEquals(86400000L, s.since.getTime());
    assertTrue(parser.setValue(s, "since", "2011-03-04 05:06:07"));
    // The expected Date comes from the same pattern in the default time zone, so the check holds
    // in any zone.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2011-03-04 05:06:07"), s.since);
    // The form with T and milliseconds keeps the fraction, so getTime() % 1000 is 890.
    assertTrue(parser.setValue(s, "since", "2011-03-04T05:06:07.890"));
    assertEquals(890, s.since.getTime() % 1000);

    Date kept = s.since;
    // Text in neither format returns false and leaves the previous Date object in place.
    assertFalse(parser.setValue(s, "since", "March 4th"));
    assertSame(kept, s.since);
  }

  @Test
  public void parsersOnSeveralThreadsReadTheirOwnDates() throws Exception {
    // SimpleDateFormat is not thread-safe. If the parsers shared formatter state, four parsers on
    // four threads would show it as wrong dates here.
    ExecutorService threads = Executors.newFixedThreadPool(4);
    List<Future<Boolean>> results = new ArrayList<>();
    for (int day = 1; day <= 4; day++) {
      // Days 1 to 4 give the dates 2011-03-01 through 2011-03-04, one per thread.
      String value = "2011-03-0" + day + " 05:06:07";
      Date expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
      // value and expected are fresh for each loop pass, so each task captures its own pair.
      results.add(threads.submit(() -> {
        Station s = new Station();
        SAXReflectionParser parser = new SAXReflectionParser(s);
        for (int i = 0; i < 2000; i++) {
          if (!parser.setValue(s, "since", value) || !expected.equals(s.since)) {
            return false;
          }
        }
        return true;
      }));
    }
    for (Future<Boolean> result : results) {
      // get() rethrows a failure inside a task as an ExecutionException, which also fails the
      // test.
      assertTrue(result.get());
    }
    threads.shutdown();
  }

  @Test
  public void registrationXmlIsWrittenAndTheReplyRead() {
    RegistrationRequest request = new RegistrationRequest();
    request.setEmail("a@example.org");
    request.setDeviceId("d-1");
    request.setUserAgent("agent/1");
    // The elements must come in the order email, deviceId, userAgent, with no whitespace or XML
    // declaration.
    assertEquals("<RegistrationRequest><email>a@example.org</email><deviceId>d-1</deviceId>"
        + "<userAgent>agent/1</userAgent></RegistrationRequest>", RegistrationXmlUtil.formatRegistrationRequest(request));

    // Each child of Response goes to the setter of the same name: code, userId and apiKey.
    RegistrationResponse response = RegistrationXmlUtil.parseRegistrationResponse(
        "<Response><code>0</code><userId>12</userId><apiKey>k-9</apiKey></Response>".getBytes());
    assertEquals(0, response.getCode());
    assertEquals(12, response.getUserId());
    assertEquals("k-9", response.getApiKey());

    // XML cut off inside an element must yield null, not an exception.
    assertNull(RegistrationXmlUtil.parseRegistrationResponse("<Response><code>".getBytes()));
  }
}
