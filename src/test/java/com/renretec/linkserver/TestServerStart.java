package com.renretec.linkserver;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Starts the server through its own main class in a fresh home folder, as the README's start
 * command does: with no licence file the start must get past logging and configuration and stop
 * at the licence check with the server's own message.
 */
public class TestServerStart
{
  @Test
  public void testStartStopsAtLicenceCheck() throws Exception
  {
    // A fresh temporary home has no licence file; it is deleted in the finally block whatever
    // happens.
    File home = Files.createTempDirectory("server-home").toFile();
    try
    {
      File out = new File(home, "console.txt");
      // Same Java binary and classpath as the test, headless so no display is needed; stderr is
      // merged into console.txt.
      Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-cp",
          System.getProperty("java.class.path"), Server.class.getName()).directory(home).redirectErrorStream(true).redirectOutput(out).start();
      assertTrue("server did not end", process.waitFor(120, TimeUnit.SECONDS));

      // Messages may reach the console or the server's log file, so both are searched.
      String log = FileUtils.readFileToString(out, StandardCharsets.UTF_8) + FileUtils.readFileToString(new File(home, Server.DEFAULT_LOG_FILENAME), StandardCharsets.UTF_8);
      // Either form of the path is accepted, since the printed home may be the canonical one.
      assertTrue(log, log.contains("Home directory: " + home.getCanonicalPath()) || log.contains("Home directory: " + home.getPath()));
      assertTrue(log, log.contains(Lsres.get().getString("licLicenseMissing")));
    } finally
    {
      FileUtils.deleteQuietly(home);
    }
  }
}
