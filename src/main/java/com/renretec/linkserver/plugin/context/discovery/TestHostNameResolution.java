/*
 * Times a reverse lookup of a fixed IPv4 literal and asserts that it takes longer than one second.
 * The result therefore depends on the network the test runs on.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.linkserver.tests.ServerTestCase;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestHostNameResolution extends ServerTestCase
{
  public TestHostNameResolution() throws Exception
  {
    super(SetupType.LOGGING);
  }

  @Test
  public void testTooLongResolution() throws UnknownHostException
  {
    long start = System.currentTimeMillis();
    final String address = "74.125.41.99";
    // Parsing a literal needs no lookup; getCanonicalHostName performs the reverse lookup that is
    // being timed.
    InetAddress.getByName(address).getCanonicalHostName();
    
    long end = System.currentTimeMillis();
    long total = end - start;
    MatcherAssert.assertThat(total, Matchers.is(Matchers.greaterThan(Long.valueOf(1000))));
  }
}
