package com.renretec.linkserver.context;

import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * What a first start does (Server.createResources): every builder registered by a server with all
 * context plugins is built for admin; none fails or logs an error.
 */
public class TestAllResourceBuilders extends ServerTestCase
{
  private static final String[] CONTEXT_PLUGINS = { "accesscontrol", "alerts", "asset", "attendance", "autorun", "cardholders", "cdata", "compliancepolicies",
      "dashboards", "datacenter", "deviceserver", "discovery", "distributed", "favourites", "filters", "ipsla", "jobs", "maintenance", "mobile", "models", "netflow",
      "netmanagement", "queries", "reports", "scada", "scripts", "syslog", "trackers", "voip", "webserver", "widgets" };
  
  /**
   * The appender adds to this list while the test reads it, so a copy-on-write list is used.
   */
  private final List<String> errors = new CopyOnWriteArrayList<String>();
  
  public TestAllResourceBuilders()
  {
    super(SetupType.NORMAL);
    for (String plugin : CONTEXT_PLUGINS)
    {
      fixture.addPluginToLoad("com.renretec.linkserver.plugin.context." + plugin);
    }
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    // Port 0 yields a free port for the device server; the socket is closed before the server
    // binds it.
    try (ServerSocket socket = new ServerSocket(0))
    {
      config.setDeviceServerPort(socket.getLocalPort());
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  public void testEveryBuilderBuilds() throws Exception
  {
    // Collects each ERROR event's message followed by every cause in its chain.
    AbstractAppender appender = new AbstractAppender("builderErrors", null, null, true, Property.EMPTY_ARRAY)
    {
      @Override
      public void append(LogEvent event)
      {
        StringBuilder text = new StringBuilder(event.getMessage().getFormattedMessage());
        for (Throwable t = event.getThrown(); t != null; t = t.getCause())
        {
          text.append(" / ").append(t);
        }
        errors.add(text.toString());
      }
    };
    appender.start();
    LoggerContext logging = (LoggerContext) LogManager.getContext(false);
    logging.getConfiguration().getRootLogger().addAppender(appender, Level.ERROR, null);
    // Without updateLoggers the added appender does not take effect.
    logging.updateLoggers();
    
    RepositoryManager rm = RepositoryManager.get();
    List<String> failed = new ArrayList<String>();
    // Iterates a copy, so the loop does not rely on the live list while builders run.
    for (ResourceBuilder builder : new ArrayList<ResourceBuilder>(rm.getBuilders()))
    {
      // Cleared per builder, so each failure lists only its own errors.
      errors.clear();
      rm.build(builder, DEFAULT_OWNER);
      if (!errors.isEmpty() || !rm.exists(builder, DEFAULT_OWNER))
      {
        failed.add(builder.getPathPattern() + ": " + errors);
      }
    }
    logging.getConfiguration().getRootLogger().removeAppender("builderErrors");
    
    // More than 300 builders shows the plugins loaded, so an empty loop cannot pass.
    assertTrue(rm.getBuilders().size() > 300);
    // Comparing strings prints every failing pattern with its errors.
    assertEquals("[]", failed.toString());
  }
}
