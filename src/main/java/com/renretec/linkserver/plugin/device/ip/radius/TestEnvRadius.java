/*
 * Manual tests of the RADIUS client library against a live server, kept out of normal builds by
 * the ignore annotation. Before each test a new client and an empty Access-Request are created.
 * Each test adds a user name and password and sends the request through the shared authenticate
 * helper. The first two expect an Access-Accept for a known user and an Access-Reject for an
 * unknown one. The third expects a TimeoutException, which is what the test name calls
 * disconnection not working.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

import java.io.IOException;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.exception.RadiusException;
import net.jradius.exception.TimeoutException;
import net.jradius.exception.UnknownAttributeException;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.DisconnectRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

// these tests require a RADIUS server environment to test against
@Ignore
public class TestEnvRadius
{

  private RadiusClient radiusClient;
  private AccessRequest request;

  @Before
  public void setUp() throws IOException
  {
    // Authentication port 1920, accounting port 5544 and a timeout of 1 second.
    radiusClient = new RadiusClient(InetAddress.getByName("203.0.113.10"), "<radius-secret>", 1920, 5544, 1);
    request = new AccessRequest(radiusClient);
  }

  @Test
  public void testSucessful() throws UnknownAttributeException, RadiusException, NoSuchAlgorithmException
  {
    request.addAttribute(new Attr_UserName("guest"));
    request.addAttribute(new Attr_UserPassword("any password for guest"));

    RadiusPacket reply = authenticate();

    assertThat(reply, is(notNullValue()));
    assertThat(reply, is(instanceOf(AccessAccept.class)));
  }

  @Test
  public void testFailure() throws UnknownAttributeException, RadiusException, NoSuchAlgorithmException
  {
    request.addAttribute(new Attr_UserName("unknown"));
    request.addAttribute(new Attr_UserPassword("anything"));

    RadiusPacket reply = authenticate();

    assertThat(reply, is(notNullValue()));
    // An unknown user must still get a reply, a reject rather than a timeout.
    assertThat(reply, is(instanceOf(AccessReject.class)));
  }

  @Test(expected = TimeoutException.class)
  public void testDisconnectionDoesNotWork() throws UnknownAttributeException, RadiusException, NoSuchAlgorithmException
  {
    request.addAttribute(new Attr_UserName("guest"));
    request.addAttribute(new Attr_UserPassword("any password for guest"));

    // The reply here is not checked, and a TimeoutException from either this call or the
    // disconnect below satisfies the test.
    authenticate();
    
    DisconnectRequest disconnectRequest = new DisconnectRequest();
    disconnectRequest.addAttribute(new Attr_UserName("guest"));
    disconnectRequest.addAttribute(new Attr_UserPassword("any password for guest"));

    // Passes 1 as the retry count for the disconnect request.
    radiusClient.disconnect(disconnectRequest, 1);
  }

  private RadiusPacket authenticate() throws RadiusException, UnknownAttributeException, NoSuchAlgorithmException
  {
    // Both packets are printed to standard output for inspection during a manual run.
    System.out.println("Sending:\n" + request.toString());
    // Same call and retry count of 5 as the production services, so results match their behavior.
    RadiusResponse reply = radiusClient.authenticate(request, new PAPAuthenticator(), 5);
    System.out.println("Received:\n" + reply.toString());
    return reply;
  }

}
