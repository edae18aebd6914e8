/*
 * Declares the project's log4j 1.2 loggers as constants and decides, at startup, where the logging
 * configuration comes from. The start overloads narrow a folder, a file name or a URL down to
 * either configure() or configureDefault(). configure() reads the first bytes of the file to
 * choose between log4j 2 and the two log4j 1.2 formats; configureDefault() is used when nothing is
 * found. Both set the static started flag that isStarted reports, and nothing clears it. The
 * loggers exist from class load on, so events logged before start() follow whatever configuration
 * log4j found on its own.
 */
package com.renretec.aggregate.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * The named loggers of the project (log4j 1.2 API). All of them sit under "ag", so the level of
 * "ag" covers every one that has no level of its own. start() configures logging from a
 * configuration file (log4j 2 or log4j 1.2, XML or properties); without one, everything from INFO
 * up goes to the console.
 */
public class Log
{
  /**
   * Parent of every logger name below. Dotted names form the hierarchy, so ag.context.info
   * inherits first from ag.context and then from ag.
   */
  public static final String ROOT = "ag";
  
  /**
   * The name looked for in the home folder and then on the class path.
   */
  public static final String DEFAULT_CONFIG_FILE = "logging.xml";
  
  /**
   * Line layout for the console when no file is found: date and time with milliseconds, level
   * padded to five characters, thread, logger name, message and a line break.
   */
  private static final String DEFAULT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c - %m%n";
  
  /**
   * Each logger is fetched once, when the class loads. Configuration files refer to the quoted
   * name, not the constant; EVENTLOG, for example, is ag.event_log.
   */
  public static final Logger CORE = Logger.getLogger("ag.core");
  public static final Logger CONFIG = Logger.getLogger("ag.config");
  public static final Logger DEBUG = Logger.getLogger("ag.debug");
  public static final Logger TEST = Logger.getLogger("ag.test");
  public static final Logger STDOUT = Logger.getLogger("ag.stdout");
  public static final Logger STDERR = Logger.getLogger("ag.stderr");
  public static final Logger PERFORMANCE = Logger.getLogger("ag.performance");
  public static final Logger PLUGINS = Logger.getLogger("ag.plugins");
  public static final Logger SECURITY = Logger.getLogger("ag.security");
  public static final Logger RESOURCE = Logger.getLogger("ag.resource");
  public static final Logger CONVERTER = Logger.getLogger("ag.converter");
  public static final Logger EXPRESSIONS = Logger.getLogger("ag.expressions");
  public static final Logger BINDINGS = Logger.getLogger("ag.bindings");
  public static final Logger SCHEDULER = Logger.getLogger("ag.scheduler");
  public static final Logger DATABASE = Logger.getLogger("ag.database");
  public static final Logger CLUSTER = Logger.getLogger("ag.cluster");
  public static final Logger STATISTICS = Logger.getLogger("ag.statistics");
  public static final Logger GRANULATION = Logger.getLogger("ag.granulation");
  
  /**
   * These are children of ag.context, so a level set on ag.context covers all five unless one sets
   * its own.
   */
  public static final Logger CONTEXT = Logger.getLogger("ag.context");
  public static final Logger CONTEXT_INFO = Logger.getLogger("ag.context.info");
  public static final Logger CONTEXT_CHILDREN = Logger.getLogger("ag.context.children");
  public static final Logger CONTEXT_VARIABLES = Logger.getLogger("ag.context.variables");
  public static final Logger CONTEXT_EVENTS = Logger.getLogger("ag.context.events");
  public static final Logger CONTEXT_ACTIONS = Logger.getLogger("ag.context.actions");
  
  public static final Logger CLIENTS = Logger.getLogger("ag.clients");
  public static final Logger USERS = Logger.getLogger("ag.users");
  public static final Logger GROUPS = Logger.getLogger("ag.groups");
  public static final Logger ALERTS = Logger.getLogger("ag.alerts");
  public static final Logger EVENTLOG = Logger.getLogger("ag.event_log");
  public static final Logger EVENTFILTER = Logger.getLogger("ag.eventfilters");
  public static final Logger QUERIES = Logger.getLogger("ag.queries");
  public static final Logger REPORTS = Logger.getLogger("ag.reports");
  public static final Logger SCRIPTS = Logger.getLogger("ag.scripts");
  public static final Logger TRACKERS = Logger.getLogger("ag.trackers");
  public static final Logger DASHBOARDS = Logger.getLogger("ag.dashboards");
  public static final Logger CDATA = Logger.getLogger("ag.commondata");
  public static final Logger VIEW = Logger.getLogger("ag.view");
  public static final Logger STORE = Logger.getLogger("ag.store");
  public static final Logger BILLING = Logger.getLogger("ag.billing");
  public static final Logger CCM = Logger.getLogger("ag.ccm");
  public static final Logger MOBILE = Logger.getLogger("ag.mobile");
  public static final Logger WEB = Logger.getLogger("ag.web");
  public static final Logger NETADMIN = Logger.getLogger("ag.net_admin");
  public static final Logger DNS = Logger.getLogger("ag.dns");
  public static final Logger PING = Logger.getLogger("ag.ping");
  public static final Logger PING_STATS = Logger.getLogger("ag.ping.stats");
  
  /**
   * ag.device.sync.license sits under ag.device.sync, which sits under ag.device. ag.device_server
   * and the ag.commands loggers do not, because an underscore does not start a new level.
   */
  public static final Logger DEVICE = Logger.getLogger("ag.device");
  public static final Logger DEVICE_AGENT = Logger.getLogger("ag.device.agent");
  public static final Logger DEVICE_LICENSE = Logger.getLogger("ag.device.license");
  public static final Logger DEVICE_SYNCHRONIZATION = Logger.getLogger("ag.device.sync");
  public static final Logger DEVICE_SYNCHRONIZATION_LICENSE = Logger.getLogger("ag.device.sync.license");
  public static final Logger DEVICESERVER = Logger.getLogger("ag.device_server");
  public static final Logger COMMANDS_DS = Logger.getLogger("ag.commands.device_server");
  public static final Logger COMMANDS_AGENT = Logger.getLogger("ag.commands.agent");
  public static final Logger COMMANDS_DISTRIBUTED = Logger.getLogger("ag.commands.distributed");
  public static final Logger PROTOCOL_CACHING = Logger.getLogger("ag.protocol.caching");
  
  /**
   * ag.widgets and the editor loggers are siblings of ag.gui, not its children, so a level set on
   * ag.gui does not reach them.
   */
  public static final Logger GUI = Logger.getLogger("ag.gui");
  public static final Logger WIDGETS = Logger.getLogger("ag.widgets");
  public static final Logger PROPERTIESEDITOR = Logger.getLogger("ag.properties_editor");
  public static final Logger DATATABLEEDITOR = Logger.getLogger("ag.data_table_editor");
  public static final Logger ENTITYSELECTOR = Logger.getLogger("ag.entity_selector");
  
  /**
   * Set to true by every configuration path; nothing clears it.
   */
  private static boolean started;
  
  /**
   * Configures logging from logging.xml in the working folder, if there is one.
   */
  public static void start()
  {
    // A null home means the working folder.
    start(null, DEFAULT_CONFIG_FILE);
  }
  
  /**
   * Takes either a configuration file (a name ending with .xml or .properties, looked up as a file
   * and then on the class path) or a home folder that holds logging.xml.
   */
  public static void start(String homeOrFile)
  {
    // Only the ending of the name decides, and case is ignored, so "conf/my.XML" counts as a file.
    // Anything else is treated as a home folder.
    if (homeOrFile != null && isConfigFileName(homeOrFile))
    {
      File file = new File(homeOrFile);
      // A file on disk wins. Otherwise the same string is looked up on the class path, and
      // start(URL) falls back to the console when it is missing there too.
      if (file.isFile())
      {
        configure(file.toURI());
      }
      else
      {
        start(Log.class.getClassLoader().getResource(homeOrFile));
      }
    }
    else
    {
      start(homeOrFile, DEFAULT_CONFIG_FILE);
    }
  }
  
  /**
   * Configures logging from fileName in the home folder (the working folder if home is null), else
   * from the file of that name on the class path; the console gets everything from INFO up if
   * neither exists.
   */
  public static void start(String home, String fileName)
  {
    // An empty home counts as absent, so the name resolves against the working folder.
    File file = home != null && home.length() > 0 ? new File(home, fileName) : new File(fileName);
    
    if (file.isFile())
    {
      configure(file.toURI());
      return;
    }
    
    // The class path copy is used only when no file exists on disk, so a local file always
    // overrides it.
    URL shipped = Log.class.getClassLoader().getResource(fileName);
    if (shipped != null)
    {
      start(shipped);
      // Logged after configuring, so the message goes through the configuration just applied.
      CORE.info("Logging configuration file " + file.getAbsolutePath() + " not found, using " + shipped);
    }
    else
    {
      configureDefault();
      CORE.info("Logging configuration file " + file.getAbsolutePath() + " not found, logging to the console");
    }
  }
  
  public static void start(URL config)
  {
    // A null URL, such as a resource that getResource did not find, means console logging.
    if (config == null)
    {
      configureDefault();
      return;
    }
    
    try
    {
      configure(config.toURI());
    }
    catch (URISyntaxException ex)
    {
      // A URL that is no valid URI still leaves logging working on the console, and the problem is
      // logged there.
      configureDefault();
      CORE.warn("Invalid logging configuration location " + config + ", logging to the console", ex);
    }
  }
  
  public static boolean isStarted()
  {
    return started;
  }
  
  private static boolean isConfigFileName(String name)
  {
    // Case is ignored, so "Logging.XML" counts.
    String lower = name.toLowerCase();
    return lower.endsWith(".xml") || lower.endsWith(".properties");
  }
  
  /**
   * A log4j 2 configuration (root element "Configuration", or properties without "log4j." keys)
   * configures log4j 2, which the log4j 1.2 API hands its events to when the bridge is in use; any
   * other file is a log4j 1.2 configuration.
   */
  private static void configure(URI location)
  {
    // Only the first block read is inspected, so the markers must appear near the top of the file.
    // A file that cannot be read gives an empty head.
    String head = readHead(location);
    boolean properties = location.toString().toLowerCase().endsWith(".properties");
    // A properties file counts as log4j 2 unless it holds a "log4j." key prefix. An XML file
    // counts as log4j 2 only with a "<Configuration" element, so a "<log4j:configuration" root
    // goes to DOMConfigurator. An empty head therefore means log4j 2 for properties and log4j 1.2
    // for XML.
    boolean log4j2 = properties ? !head.contains("log4j.") : head.contains("<Configuration");
    
    if (log4j2)
    {
      Configurator.reconfigure(location);
    }
    else if (properties)
    {
      // The old configuration is reset first, so appenders from an earlier start do not stay
      // attached.
      LogManager.resetConfiguration();
      PropertyConfigurator.configure(toUrl(location));
    }
    else
    {
      LogManager.resetConfiguration();
      DOMConfigurator.configure(toUrl(location));
    }
    
    started = true;
  }
  
  private static URL toUrl(URI location)
  {
    try
    {
      return location.toURL();
    }
    catch (IOException ex)
    {
      // Rethrown unchecked so callers need no throws clause.
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }
  
  private static String readHead(URI location)
  {
    try (InputStream is = toUrl(location).openStream())
    {
      byte[] buf = new byte[4096];
      // A single read may return fewer than 4096 bytes even when the file is longer; the head is
      // whatever that one call delivered.
      int n = is.read(buf);
      // Decoded as UTF-8. The markers searched for are ASCII, so a multi-byte character cut off at
      // the end does not affect the test.
      return n > 0 ? new String(buf, 0, n, "UTF-8") : "";
    }
    catch (IOException ex)
    {
      // A location that cannot be opened gives an empty head, and the rules in configure decide
      // from the file extension alone.
      return "";
    }
  }
  
  /**
   * Everything from INFO up to the console, set up in log4j 2 that the log4j 1.2 API hands its
   * events to.
   */
  private static void configureDefault()
  {
    // Built in code, so no file is needed: one console appender using the pattern above, attached
    // to the root logger at INFO.
    ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
    builder.setConfigurationName("default");
    builder.add(builder.newAppender("console", "Console").add(builder.newLayout("PatternLayout").addAttribute("pattern", DEFAULT_PATTERN)));
    builder.add(builder.newRootLogger(org.apache.logging.log4j.Level.INFO).add(builder.newAppenderRef("console")));
    // Replaces whatever configuration log4j 2 held, including one from an earlier start.
    Configurator.reconfigure(builder.build());
    
    started = true;
  }
}
