package com.renretec.linkserver.security;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of plugins together with the limits that apply to it. Plugins map a plugin id to a
 * readable description; licensed units map a unit name (such as "context" or "events_per_day") to
 * its limit, kept as a decimal string. One plugin id may belong to more than one set, for example
 * device.graphdb is in set C and in the graph DB set.
 */
public class LicensedContextSet extends BasePluginGroup
{
  // Variable constants

  public static final String ID = "id";
  /**
   * Both key constants spell the same names as the id and licensedUnits fields, so they can stand
   * for those properties by name.
   */
  public static final String LICENSED_UNITS = "licensedUnits";

  protected String id;
  protected Map<String, String> plugins;
  /**
   * Null means this set declares no licensed units at all, which is not the same as an empty map.
   * Many factory sets below pass null on purpose.
   */
  Map<String, String> licensedUnits;

  /**
   * The maps are stored as given, not copied. Later changes the caller makes to them show up in
   * this object, and changes made through this object show up in the caller's maps.
   */
  public LicensedContextSet(String description, String id, Map<String, String> plugins, Map<String, String> licensedUnits)
  {
    super(description);

    this.id = id;
    this.plugins = plugins;
    this.licensedUnits = licensedUnits;
  }

  /**
   * Use this form when no limits are given: every unit in the default table gets the largest int
   * value.
   */
  public LicensedContextSet(String description, String id, Map<String, String> plugins)
  {
    this(description, id, plugins, createDefautLicensedUnits());
  }

  /**
   * Builds a fresh map on every call, so two sets made with the defaults never share one map.
   * LinkedHashMap keeps the seven keys in the order they are put, which fixes the order shown by
   * toString and seen when iterating. Each value is Integer.MAX_VALUE written as text,
   * "2147483647", the largest limit a reader parsing it as an int can get.
   */
  private static Map<String, String> createDefautLicensedUnits()
  {
    Map<String, String> licensedUnits = new LinkedHashMap<String, String>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("variable", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("function", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("event", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("provider", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("events_per_day", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("function_calls_per_day", String.valueOf(Integer.MAX_VALUE));
    return licensedUnits;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String setId)
  {
    id = setId;
  }

  public Map<String, String> getPlugins()
  {
    return plugins;
  }

  /**
   * Replaces the reference outright; null is allowed and is handled again by addPlugin.
   */
  public void setPlugins(Map<String, String> plugins)
  {
    this.plugins = plugins;
  }

  /**
   * Creates the plugin map on first use if none was set, so a set built with null plugins can
   * still be filled. Adding an id that is already present replaces its description and does not
   * add a second entry.
   */
  public void addPlugin(String pluginId, String pluginDescr)
  {
    if (plugins == null)
    {
      plugins = new HashMap<>();
    }
    plugins.put(pluginId, pluginDescr);
  }

  public Map<String, String> getLicensedUnits()
  {
    return licensedUnits;
  }

  /**
   * Writes into the map this set holds. For a set built with the defaults or by a factory, that
   * map was made only for this set. Setting a unit that already exists overwrites its value, and a
   * new unit goes to the end of the order kept by a LinkedHashMap.
   */
  public void setLicensedUnit(String licensingUnit, String value)
  {
    licensedUnits.put(licensingUnit, value);
  }

  /**
   * The id is left out of this text, so two sets that differ only by id print the same.
   */
  @Override
  public String toString()
  {
    return "LicensedContextSet{" + "description='" + getDescription() + '\'' + ", plugins=" + getPlugins() + ", licensedUnits=" + getLicensedUnits() + '}';
  }

  /**
   * The superclass check runs first and must reject anything that is not comparable before the
   * cast below. After it, id, plugins and licensed units are compared with null on both sides
   * counting as equal. Map equality ignores insertion order, so the same units in a different
   * order still compare equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!super.equals(o))
    {
      return false;
    }

    LicensedContextSet that = (LicensedContextSet) o;

    if (id != null ? !id.equals(that.id) : that.id != null)
    {
      return false;
    }
    if (plugins != null ? !plugins.equals(that.plugins) : that.plugins != null)
    {
      return false;
    }
    return licensedUnits != null ? licensedUnits.equals(that.licensedUnits) : that.licensedUnits == null;
  }

  /**
   * Mixes the same fields that equals compares, using the usual multiply-by-31 chain, so equal
   * sets hash alike. A null field adds 0. For example, with super hash h and only id non-null, the
   * result is 31*(31*(31*h + id.hashCode())).
   */
  @Override
  public int hashCode()
  {
    // Starts from the superclass hash so the fields kept there take part, matching the
    // super.equals call in equals.
    int result = super.hashCode();
    result = 31 * result + (id != null ? id.hashCode() : 0);
    result = 31 * result + (plugins != null ? plugins.hashCode() : 0);
    result = 31 * result + (licensedUnits != null ? licensedUnits.hashCode() : 0);
    return result;
  }

  /**
   * Every factory below builds a new instance with new maps on each call. Callers may change the
   * result without affecting later calls. The plugin maps are HashMaps, so the order of the puts
   * does not set the iteration order.
   */
  public static LicensedContextSet getDeviceSetA()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.application", "Application (device-application)");
    plugins.put("com.renretec.linkserver.plugin.device.coap", "CoAP (device-coap)");
    plugins.put("com.renretec.linkserver.plugin.device.dlms-cosem", "DLMS/COSEM (device-dlms-cosem)");
    plugins.put("com.renretec.linkserver.plugin.device.file", "File (device-file)");
    plugins.put("com.renretec.linkserver.plugin.device.folder", "Folder (device-folder)");
    plugins.put("com.renretec.linkserver.plugin.device.http", "HTTP (device-http)");
    plugins.put("com.renretec.linkserver.plugin.device.message-stream", "Message Stream (device-message-stream)");
    plugins.put("com.renretec.linkserver.plugin.device.modbus", "Modbus (device-modbus)");
    plugins.put("com.renretec.linkserver.plugin.device.modem", "Modem (device-modem)");
    plugins.put("com.renretec.linkserver.plugin.device.mqtt", "MQTT (device-mqtt)");

    // Device sets A to D all carry these same three units, each at the largest int value. Unlike
    // the defaults, they leave out context, function, event and provider.
    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("events_per_day", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("function_calls_per_day", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("variable", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Device set A", "set-a", plugins, licensedUnits);
  }

  public static LicensedContextSet getDeviceSetB()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.agent", "Agent (device-agent)");
    plugins.put("com.renretec.linkserver.plugin.device.database", "Database (device-database)");
    plugins.put("com.renretec.linkserver.plugin.device.ethernet-ip", "Ethernet IP (device-ethernet-ip)");
    plugins.put("com.renretec.linkserver.plugin.device.iec-104", "IEC 60870-5-104 (device-iec-104)");
    plugins.put("com.renretec.linkserver.plugin.device.iec-104-server", "IEC 60870-5-104 Server (device-iec-104-server)");
    plugins.put("com.renretec.linkserver.plugin.device.meterbus", "Meter-Bus (device-meterbus)");
    plugins.put("com.renretec.linkserver.plugin.device.nmea", "NMEA (device-nmea)");
    plugins.put("com.renretec.linkserver.plugin.device.opc", "OPC (device-opc)");
    plugins.put("com.renretec.linkserver.plugin.device.opcua", "OPC UA (device-opcua)");
    plugins.put("com.renretec.linkserver.plugin.device.smpp", "SMPP (device-smpp)");
    plugins.put("com.renretec.linkserver.plugin.device.snmp", "SNMP (device-snmp)");
    plugins.put("com.renretec.linkserver.plugin.device.tracker", "GPS Tracker (device-tracker)");
    plugins.put("com.renretec.linkserver.plugin.device.xmpp", "XMPP (device-xmpp)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("events_per_day", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("function_calls_per_day", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("variable", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Device set B", "set-b", plugins, licensedUnits);
  }

  public static LicensedContextSet getDeviceSetC()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.bacnet", "BACnet (device-bacnet)");
    plugins.put("com.renretec.linkserver.plugin.device.corba", "CORBA (device-corba)");
    plugins.put("com.renretec.linkserver.plugin.device.dnp3", "DNP3 (device-dnp3)");
    plugins.put("com.renretec.linkserver.plugin.device.graphdb", "Graph Database (device-graphdb)");
    plugins.put("com.renretec.linkserver.plugin.device.omron-fins", "Omron FINS (device-omron-fins)");
    plugins.put("com.renretec.linkserver.plugin.device.soap", "SOAP (device-soap)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("events_per_day", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("function_calls_per_day", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("variable", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Device set C", "set-c", plugins, licensedUnits);
  }

  public static LicensedContextSet getDeviceSetD()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.asterisk", "Asterisk (device-asterisk)");
    plugins.put("com.renretec.linkserver.plugin.device.cwmp", "CWMP (device-cwmp)");
    plugins.put("com.renretec.linkserver.plugin.device.ip", "IP Host (device-ip)");
    plugins.put("com.renretec.linkserver.plugin.device.ipmi", "IPMI (device-ipmi)");
    plugins.put("com.renretec.linkserver.plugin.device.jmx", "JMX (device-jmx)");
    plugins.put("com.renretec.linkserver.plugin.device.local-system", "Local System (device-local-system)");
    plugins.put("com.renretec.linkserver.plugin.device.mq", "WebSphere MQ (device-mq)");
    plugins.put("com.renretec.linkserver.plugin.device.samba", "SMB/CIFS (device-samba)");
    plugins.put("com.renretec.linkserver.plugin.device.smi-s", "SMI-S (device-smi-s)");
    plugins.put("com.renretec.linkserver.plugin.device.vmware", "VMware (device-vmware)");
    plugins.put("com.renretec.linkserver.plugin.device.web-transactions", "Web Transacion (device-web-transaction)");
    plugins.put("com.renretec.linkserver.plugin.device.wmi", "WMI (device-wmi)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("events_per_day", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("function_calls_per_day", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("variable", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Device set D", "set-d", plugins, licensedUnits);
  }

  /**
   * The null licensed units here and in other sets mean no unit limits are declared for the set.
   * That is not the default table, which only the three-argument constructor fills in.
   */
  public static LicensedContextSet getLocalAgentSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.agent-connector", "Local Agent (device-agent-connector)");

    return new LicensedContextSet("Local Agent (device-agent-connector)", "set-agent", plugins, null);
  }

  public static LicensedContextSet getVirtualDeviceSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.virtual", "Virtual Device (device-virtual)");

    return new LicensedContextSet("Virtual Device (device-virtual)", "set-virtual", plugins, null);
  }

  public static LicensedContextSet getAlertsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.alerts", "Alerts (context-alerts)");

    // Sets of this kind declare only a "context" unit, at the largest int value.
    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Alerts (context-alerts)", "set-alerts", plugins, licensedUnits);
  }

  public static LicensedContextSet getAutoRunSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.autorun", "Auto-Run (context-autorun)");

    return new LicensedContextSet("Auto-Run (context-autorun)", "set-autorun", plugins, null);
  }

  public static LicensedContextSet getClassesSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.classes", "Classes (context-classes)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Classes (context-classes)", "set-classes", plugins, licensedUnits);
  }

  public static LicensedContextSet getDashboardsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.dashboards", "Dashboards (context-dashboards)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Dashboards (context-dashboards)", "set-dashboards", plugins, licensedUnits);
  }

  public static LicensedContextSet getLdapSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.auth.ldap", "LDAP Authentication (auth-ldap)");

    return new LicensedContextSet("LDAP Authentication (auth-ldap)", "set-ldap", plugins, null);
  }

  public static LicensedContextSet getDdnsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.ddns", "Dynamic DNS (context-ddns)");

    return new LicensedContextSet("Dynamic DNS (context-ddns)", "set-ddns", plugins, null);
  }

  public static LicensedContextSet getDiscoverySet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.discovery", "Device Discovery (context-discovery)");

    return new LicensedContextSet("Device Discovery (context-discovery)", "set-discovery", plugins, null);
  }

  public static LicensedContextSet getDistributedSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.distributed", "Distributed Architecture (context-distributed)");

    // This set's only unit is "provider".
    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("provider", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Distributed Architecture (context-distributed)", "set-distributed", plugins, licensedUnits);
  }

  public static LicensedContextSet getEMailSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.email", "E-mail Operations (context-email)");

    return new LicensedContextSet("E-mail Operations (context-email)", "set-email", plugins, null);
  }

  public static LicensedContextSet getFiltersSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.event-filters", "Event Filters (context-event-filters)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Event Filters (context-event-filters)", "set-event-filters", plugins, licensedUnits);
  }

  public static LicensedContextSet getFavouritesSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.favourites", "Favourites (context-favourites)");

    return new LicensedContextSet("Favourites (context-favourites)", "set-favourites", plugins, null);
  }

  public static LicensedContextSet getGeoFencesSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.geo", "Geo-fences (context-geo)");

    return new LicensedContextSet("Geo-fences (context-geo)", "set-geo", plugins, null);
  }

  public static LicensedContextSet getJobSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.jobs", "Job Scheduler (context-jobs)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Job Scheduler (context-jobs)", "set-jobs", plugins, licensedUnits);
  }

  public static LicensedContextSet getWebWidgetsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.mobile", "Web-based Widgets (context-mobile)");

    return new LicensedContextSet("Web-based Widgets (context-mobile)", "set-mobile", plugins, null);
  }

  public static LicensedContextSet getModelsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.models", "Models (context-models)");

    // Models carry per-element units (variable, function, event) and the daily call unit, but not
    // "context" or "events_per_day".
    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("variable", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("function", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("event", String.valueOf(Integer.MAX_VALUE));
    licensedUnits.put("function_calls_per_day", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Models (context-models)", "set-models", plugins, licensedUnits);
  }

  public static LicensedContextSet getModelInstancesSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    // The key here is a class name inside the models plugin, not a plugin id, so this set is
    // looked up separately from the models set.
    plugins.put("com.renretec.linkserver.plugin.context.models.InstantiableModelContext", "Model Instances");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Model Instances", "set-model-instances", plugins, licensedUnits);
  }

  public static LicensedContextSet getQueriesSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.queries", "Queries (context-queries)");

    return new LicensedContextSet("Queries (context-queries)", "set-queries", plugins, null);
  }

  public static LicensedContextSet getReportsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.reports", "Reports (context-reports)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Reports (context-reports)", "set-reports", plugins, licensedUnits);
  }

  public static LicensedContextSet getRestSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.rest", "REST API (context-rest)");

    return new LicensedContextSet("REST API (context-rest)", "set-rest", plugins, null);
  }

  public static LicensedContextSet getScriptsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.scripts", "Scripts (context-scripts)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Scripts (context-scripts)", "set-scripts", plugins, licensedUnits);
  }

  public static LicensedContextSet getSearchSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.search", "Unified Search (context-search)");

    return new LicensedContextSet("Unified Search (context-search)", "set-search", plugins, null);
  }

  public static LicensedContextSet getSmsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.sms", "SMS Operations (context-sms)");

    return new LicensedContextSet("SMS Operations (context-sms)", "set-sms", plugins, null);
  }

  public static LicensedContextSet getTrackersSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.trackers", "Trackers (context-trackers)");

    return new LicensedContextSet("Trackers (context-trackers)", "set-trackers", plugins, null);
  }

  public static LicensedContextSet getSqlViewsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.view-sql", "SQL-based Views (context-view-sql)");

    return new LicensedContextSet("SQL-based Views (context-view-sql)", "set-view-sql", plugins, null);
  }

  public static LicensedContextSet getWidgetsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.widgets", "Widgets (context-widgets)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Widgets (context-widgets)", "set-widgets", plugins, licensedUnits);
  }

  public static LicensedContextSet getFileStoreSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.persistence.file", "File Storage (persistence-file)");

    return new LicensedContextSet("File Storage (persistence-file)", "set-file", plugins, null);
  }

  public static LicensedContextSet getNoSqlSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.persistence.nosql", "NoSQL Database Storage (persistence-nosql)");

    return new LicensedContextSet("NoSQL Database Storage (persistence-nosql)", "set-nosql", plugins, null);
  }

  public static LicensedContextSet getSqlSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.persistence.sql", "Relational Database Storage (persistence-sql)");

    return new LicensedContextSet("Relational Database Storage (persistence-sql)", "set-sql", plugins, null);
  }

  /**
   * The plugin id is the same as one in device set C, so this plugin belongs to both sets. Its
   * description differs from the set description.
   */
  public static LicensedContextSet getGraphdbSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.graphdb", "Graph Database (device-graphdb)");

    return new LicensedContextSet("Graph DB (device-graphdb)", "set-graphdb", plugins, null);
  }

  public static LicensedContextSet getMachineLearningSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.machine-learning", "Machine Learning (context-machine-learning)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Machine Learning (context-machine-learning)", "set-machine-learning", plugins, licensedUnits);
  }

  public static LicensedContextSet getApplicationsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.applications", "Applications (context-applications)");

    return new LicensedContextSet("Applications (context-applications)", "set-applications", plugins, null);
  }

  public static LicensedContextSet getWorkflowsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.workflows", "Workflows (context-workflows)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Workflows (context-workflows)", "set-workflows", plugins, licensedUnits);
  }

  public static LicensedContextSet getHttpServerSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.http-server", "HTTP-Server (context-http-server)");

    return new LicensedContextSet("HTTP-Server (context-http-server)", "set-http-server", plugins, null);
  }

  public static LicensedContextSet getAssetManagementSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.asset-management", "Asset Management (context-asset-management)");

    return new LicensedContextSet("Asset Management (context-asset-management)", "set-asset-management", plugins, null);
  }

  public static LicensedContextSet getCmdbSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.cmdb", "IP CMDB (context-cmdb)");

    return new LicensedContextSet("IP CMDB (context-cmdb)", "set-cmdb", plugins, null);
  }

  public static LicensedContextSet getCcmSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.ccm", "Configuration and Compliance Management (context-ccm)");

    return new LicensedContextSet("Configuration and Compliance Management (context-ccm)", "set-ccm", plugins, null);
  }

  public static LicensedContextSet getComplianceSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.compliance-policies", "Compliance Policies (context-compliance-policies)");

    return new LicensedContextSet("Compliance Policies (context-compliance-policies)", "set-compliance-policies", plugins, null);
  }

  public static LicensedContextSet getIpamSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.ipam", "IPAM (context-ipam)");

    return new LicensedContextSet("IPAM (context-ipam)", "set-ipam", plugins, null);
  }

  public static LicensedContextSet getIpslaSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.ipsla", "IP SLA (context-ipsla)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("IP SLA (context-ipsla)", "set-ipsla", plugins, licensedUnits);
  }

  public static LicensedContextSet getNetflowSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.netflow", "NetFlow (context-netflow)");

    return new LicensedContextSet("NetFlow (context-netflow)", "set-netflow", plugins, null);
  }

  public static LicensedContextSet getNetmanagementSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.netmanagement", "Network Management (context-netmanagement)");

    return new LicensedContextSet("Network Management (context-netmanagement)", "set-netmanagement", plugins, null);
  }

  public static LicensedContextSet getSyslogSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.syslog", "Syslog (context-syslog)");

    return new LicensedContextSet("Syslog (context-syslog)", "set-syslog", plugins, null);
  }

  public static LicensedContextSet getVirtualizationSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.virtualization", "Virtualization Monitoring (context-virtualization)");

    return new LicensedContextSet("Virtualization Monitoring (context-virtualization)", "set-virtualization", plugins, null);
  }

  public static LicensedContextSet getVoipSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.voip", "VoIP Monitoring (context-voip)");

    return new LicensedContextSet("VoIP Monitoring (context-voip)", "set-voip", plugins, null);
  }

  public static LicensedContextSet getProcessControlSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.process-control", "Process Control (context-process-control)");

    return new LicensedContextSet("Process Control (context-process-control)", "set-process-control", plugins, null);
  }

  public static LicensedContextSet getScadaDemosSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.scada", "SCADA Demos (context-scada");

    return new LicensedContextSet("SCADA Demos (context-scada)", "set-scada", plugins, null);
  }

  public static LicensedContextSet getCardholdersSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.cardholders", "Cardholders (context-cardholders)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Cardholders (context-cardholders)", "set-cardholders", plugins, licensedUnits);
  }

  public static LicensedContextSet getAttendanceSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.attendance", "Time and Attendance (context-attendance)");

    return new LicensedContextSet("Time and Attendance (context-attendance)", "set-attendance", plugins, null);
  }

  public static LicensedContextSet getAccessControlSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.access-control", "Access Control (context-access-control)");

    return new LicensedContextSet("Access Control (context-access-control)", "set-access-control", plugins, null);
  }

  public static LicensedContextSet getDeviceServersSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.device-servers", "Device Server Management (context-device-servers)");

    return new LicensedContextSet("Device Server Management (context-device-servers)", "set-device-servers", plugins, null);
  }

  /**
   * The plugins here come from the ds package rather than device or context. The set is limited by
   * "context" only.
   */
  public static LicensedContextSet getDeviceSetE()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.ds.httpproxy", "HTTP Proxy (ds-httpproxy)");
    plugins.put("com.renretec.linkserver.plugin.ds.stub", "Device Server Stub (ds-stub)");
    plugins.put("com.renretec.linkserver.plugin.ds.transparentlink", "Link Service (ds-transparentlink)");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Device Set E", "set-e", plugins, licensedUnits);
  }

  public static LicensedContextSet getEkomSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.ekom", "Ekom (device-ekom)");

    return new LicensedContextSet("Ekom (device-ekom)", "set-ekom", plugins, null);
  }

  public static LicensedContextSet getKeytrollerSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.keytroller", "Keytroller (device-keytroller)");

    return new LicensedContextSet("Keytroller (device-keytroller)", "set-keytroller", plugins, null);
  }

  public static LicensedContextSet getTpsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.device.tps", "Renretec Project System (device-tps)");

    return new LicensedContextSet("Renretec Project System (device-tps)", "set-tps", plugins, null);
  }

  public static LicensedContextSet getDatacenterSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.datacenter", "Data Center Management Demos (context-datacenter)");

    return new LicensedContextSet("Data Center Management Demos (context-datacenter)", "set-datacenter", plugins, null);
  }

  public static LicensedContextSet getIoSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.industrial-io-demo", "Industrial I/O Demo (context-industrial-io-demo)");

    return new LicensedContextSet("Industrial I/O Demo (context-industrial-io-demo)", "set-industrial-io-demo", plugins, null);
  }

  public static LicensedContextSet getMaintenanceSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.maintenance", "Maintenance (context-maintenance)");

    return new LicensedContextSet("Maintenance (context-maintenance)", "set-maintenance", plugins, null);
  }

  public static LicensedContextSet getRequestsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.requests", "Requests (context-requests)");

    return new LicensedContextSet("Requests (context-requests)", "set-requests", plugins, null);
  }

  public static LicensedContextSet getUtilsSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.utils", "Utilities (context-utils)");

    return new LicensedContextSet("Utilities (context-utils)", "set-utils", plugins, null);
  }

  public static LicensedContextSet getVendingSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.vending", "Vending (context-vending)");

    return new LicensedContextSet("Vending (context-vending)", "set-vending", plugins, null);
  }

  public static LicensedContextSet getWebserverSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.webserver", "Web Server (context-webserver)");

    return new LicensedContextSet("Web Server (context-webserver)", "set-webserver", plugins, null);
  }

  public static LicensedContextSet getCommonSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.common-data", "Common Data (context-common-data)");

    return new LicensedContextSet("Common Data (context-common-data)", "set-common-data", plugins, null);
  }

  public static LicensedContextSet getUsersSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    // The key is a package outside the plugin tree, used the same way as a plugin id.
    plugins.put("com.renretec.linkserver.user", "Users");

    LinkedHashMap<String, String> licensedUnits = new LinkedHashMap<>();
    licensedUnits.put("context", String.valueOf(Integer.MAX_VALUE));

    return new LicensedContextSet("Users", "set-users", plugins, licensedUnits);
  }

  /**
   * This set groups many plugins under one id with no unit limits. Each description is just the
   * short name of the plugin. One key is under the aggregate.common package rather than
   * linkserver.
   */
  public static LicensedContextSet getGeneralSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.store-server", "store-server");
    plugins.put("com.renretec.linkserver.plugin.device.set", "set");
    plugins.put("com.renretec.linkserver.plugin.device.knx", "knx");
    plugins.put("com.renretec.linkserver.plugin.device.ethernetip", "ethernetip");
    plugins.put("com.renretec.aggregate.common.plugin.extensions", "extensions");
    plugins.put("com.renretec.linkserver.plugin.device.avatar", "avatar");
    plugins.put("com.renretec.linkserver.plugin.context.filters", "filters");
    plugins.put("com.renretec.linkserver.plugin.device.set-4tm", "set-4tm");
    plugins.put("com.renretec.linkserver.plugin.context.billing-server", "billing-server");
    plugins.put("com.renretec.linkserver.plugin.context.store-client", "store-client");
    plugins.put("com.renretec.linkserver.plugin.context.websockets", "websockets");
    plugins.put("com.renretec.linkserver.plugin.device.sip", "sip");
    plugins.put("com.renretec.linkserver.plugin.context.iot-guide", "iot-guide");
    plugins.put("com.renretec.linkserver.plugin.context.diagnostics", "diagnostics");
    plugins.put("com.renretec.linkserver.plugin.device.pyramid", "pyramid");
    plugins.put("com.renretec.linkserver.plugin.context.license-server", "license-server");
    plugins.put("com.renretec.linkserver.plugin.context.correlators", "correlators");

    return new LicensedContextSet("General", "set-general", plugins, null);
  }

  /**
   * The set id carries a "plc" prefix that the description does not show.
   */
  public static LicensedContextSet getPLCSet()
  {
    Map<String, String> plugins = new HashMap<String, String>();
    plugins.put("com.renretec.linkserver.plugin.context.lorawan", "Lorawan (lorawan)");

    return new LicensedContextSet("Lorawan", "set-plc-lorawan", plugins, null);
  }
}
