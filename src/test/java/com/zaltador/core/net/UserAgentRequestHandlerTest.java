/*
 * Tests that the user-agent interceptor leaves a single User-Agent header holding its own value,
 * whatever headers were there before. Also tests that the built agent text uses "unknown-..."
 * placeholders and is cached, so a new device UID shows only after the app name changes.
 */
package com.zaltador.core.net;

import static org.junit.Assert.assertEquals;

import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;

public class UserAgentRequestHandlerTest {

  @Test
  public void leavesExactlyOneUserAgentHeader() throws Exception {
    UserAgentRequestHandler handler = new UserAgentRequestHandler();
    handler.setUserAgent("app/2");
    BasicHttpRequest request = new BasicHttpRequest("POST", "/v1/account.do");
    // Two existing headers check that the handler replaces them all instead of adding one more.
    request.addHeader("User-Agent", "first");
    request.addHeader("User-Agent", "second");

    // A null HttpContext is passed, so the test relies on process not reading it.
    handler.process(request, null);
    assertEquals(1, request.getHeaders("User-Agent").length);
    assertEquals("app/2", request.getFirstHeader("User-Agent").getValue());
  }

  @Test
  public void builtAgentIsCachedUntilTheAppNameChanges() {
    UserAgentRequestHandler handler = new UserAgentRequestHandler();
    handler.setOsVersion("15");
    assertEquals("unknown-app/unknown-version unknown-device/unknown-version; unknown-os/15; UID=unknown-uid",
        handler.getUserAgent());

    // Changing only the UID leaves the cached text unchanged, still showing unknown-uid.
    handler.setDeviceUID("u1");
    assertEquals("unknown-app/unknown-version unknown-device/unknown-version; unknown-os/15; UID=unknown-uid",
        handler.getUserAgent());
    // Setting the app name rebuilds the text, which now shows both logger and u1.
    handler.setAppName("logger");
    assertEquals("logger/unknown-version unknown-device/unknown-version; unknown-os/15; UID=u1", handler.getUserAgent());
  }
}
