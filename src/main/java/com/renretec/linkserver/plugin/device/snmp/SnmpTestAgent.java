/*
 * Runs an SNMP4J agent inside the test JVM that answers SNMPv1 and v2c requests over UDP on the
 * loopback address. BaseAgent's init calls back into the overridden hooks for transports, managed
 * objects, communities and views. So run must go through init, addContext and finishInit before
 * super.run starts serving. The custom scalar is the one piece of state shared between threads:
 * the test thread changes it through beBraker, and the agent's request threads read it while
 * answering.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.io.File;
import java.io.IOException;

import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP agent for tests, listening on localhost at the given port for SNMPv1/v2c requests with the
 * community "public". Besides the agent's own MIBs (SNMPv2-MIB, SNMP-FRAMEWORK-MIB, ...) it serves one
 * custom scalar, 1.3.6.555.3.3.3.0 = "result".
 */
public class SnmpTestAgent extends BaseAgent
{
  public static final OID         CUSTOM_OID = new OID("1.3.6.555.3.3.3.0");

  /**
   * Used at once as community, security name and context name, and the community entry and VACM
   * settings below all refer to it.
   */
  private static final OctetString COMMUNITY  = new OctetString("public");
  private static final OctetString GROUP      = new OctetString("v1v2group");
  private static final OctetString VIEW       = new OctetString("fullView");

  private final int               port;
  private final CustomScalar      customScalar = new CustomScalar();

  public SnmpTestAgent(int port)
  {
    // Boot counter and config go to fresh temp files, and the engine ID is created per instance,
    // so agents of different tests share no persisted state.
    super(tempFile("SnmpTestAgentBoots"), tempFile("SnmpTestAgentConfig"), new CommandProcessor(new OctetString(MPv3.createLocalEngineID())));
    this.port = port;
  }

  /**
   * Sets the agent up and starts listening; returns at once.
   */
  @Override
  public void run()
  {
    try
    {
      // init is where BaseAgent calls the hook methods below. Its IOException is rethrown
      // unchecked because run cannot declare it.
      init();
    }
    catch (IOException ex)
    {
      throw new IllegalStateException("Unable to start the test SNMP agent on port " + port, ex);
    }
    // The community entry maps requests to this context name, so the server must know the context
    // before finishInit.
    getServer().addContext(COMMUNITY);
    finishInit();
    super.run();
  }

  /**
   * Makes the agent slow and wrong: from now on it answers requests for the custom scalar only after
   * the delay, and with the given value.
   */
  public void beBraker(long delayMillis, OctetString value)
  {
    customScalar.delay = delayMillis;
    customScalar.setValue(value);
  }

  /**
   * A second stop (a test stops the agent, then its tearDown) finds the session closed already.
   */
  @Override
  public void stop()
  {
    if (session != null)
    {
      super.stop();
    }
  }

  @Override
  protected void initTransportMappings() throws IOException
  {
    transportMappings = new TransportMapping[] { new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)) };
  }

  @Override
  protected void registerManagedObjects()
  {
    try
    {
      // The hook cannot declare DuplicateRegistrationException, so it is rethrown unchecked.
      server.register(customScalar, null);
    }
    catch (DuplicateRegistrationException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  protected void unregisterManagedObjects()
  {
    server.unregister(customScalar, null);
  }

  @Override
  protected void addCommunities(SnmpCommunityMIB communityMIB)
  {
    // Arguments in order: row index, community, security name, context engine ID, context name,
    // transport tag. The empty transport tag puts no limit on the source address.
    communityMIB.addSnmpCommunityEntry(new OctetString("public2public"), COMMUNITY, COMMUNITY, agent.getContextEngineID(), COMMUNITY, new OctetString(), StorageType.nonVolatile);
  }

  @Override
  protected void addViews(VacmMIB vacm)
  {
    vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, COMMUNITY, GROUP, StorageType.nonVolatile);
    vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, COMMUNITY, GROUP, StorageType.nonVolatile);
    // The group gets read, write and notify access to the one view, without authentication, for
    // the context named exactly like the community.
    vacm.addAccess(GROUP, COMMUNITY, SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT, VIEW, VIEW, VIEW, StorageType.nonVolatile);
    // An empty mask makes every OID under 1.3 part of the view, which covers the custom scalar and
    // the agent's own MIBs.
    vacm.addViewTreeFamily(VIEW, new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
  }

  @Override
  protected void addUsmUser(USM usm)
  {
    // SNMPv3 is not served
  }

  @Override
  protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB)
  {
    // the agent sends no notifications
  }

  private static File tempFile(String prefix)
  {
    try
    {
      // A static helper because the constructor's super call needs these files before any
      // statement may run; for the same reason the IOException is rethrown unchecked.
      File file = File.createTempFile(prefix, ".cfg");
      file.deleteOnExit();
      return file;
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  private static class CustomScalar extends MOScalar<OctetString>
  {
    /**
     * Written by beBraker on the test thread and read by request threads, hence volatile; the
     * initial 0 means no pause.
     */
    private volatile long delay;

    CustomScalar()
    {
      super(CUSTOM_OID, MOAccessImpl.ACCESS_READ_ONLY, new OctetString("result"));
    }

    @Override
    public void get(SubRequest request)
    {
      // A GET of the scalar waits out the delay before the value is read, so the answer carries
      // the value last set by beBraker.
      pause();
      super.get(request);
    }

    @Override
    public boolean next(SubRequest request)
    {
      pause();
      return super.next(request);
    }

    private void pause()
    {
      // Zero and negative delays skip the sleep; Thread.sleep would reject a negative value with
      // IllegalArgumentException.
      if (delay <= 0)
      {
        return;
      }
      try
      {
        Thread.sleep(delay);
      }
      catch (InterruptedException ex)
      {
        // An interrupted pause ends early and leaves the interrupt flag set on the request thread.
        Thread.currentThread().interrupt();
      }
    }
  }
}
