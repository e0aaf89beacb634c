package org.obdevik.datalogger.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the datahub stand-in (stubs/DatahubServer.java) as its own process on the port that the
 * app's host setting names, and keeps the lines it prints.
 */
public final class Datahub {

  private final Process process;
  public final List<String> output = new CopyOnWriteArrayList<>();

  public Datahub() throws Exception {
    String port = String.valueOf(URI.create(ApiConfig.API_HOST).getPort());
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    process = new ProcessBuilder(java, "-Duser.timezone=UTC", "-cp", "target/classes", "stubs/DatahubServer.java", port)
        .redirectErrorStream(true).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = in.readLine()) != null; ) {
          output.add(line);
        }
      } catch (Exception ignored) {
      }
    });
    reader.setDaemon(true);
    reader.start();
    if (!await("listening")) {
      throw new IllegalStateException("DatahubServer did not start: " + output);
    }
  }

  /** Waits up to 20 s for a printed line that contains the text. */
  public boolean await(String text) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      if (output.stream().anyMatch(line -> line.contains(text))) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  public void stop() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }
}
