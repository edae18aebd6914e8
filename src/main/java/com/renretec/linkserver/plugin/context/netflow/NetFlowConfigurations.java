/*
 * Declares the formats, defaults and validators of the NetFlow plugin's configuration variables
 * and registers them in one global configuration context. Static initializers build each
 * TableFormat once, when the class loads. createConfigContext then creates the context from five
 * variable definitions and reads the NetBIOS and DNS settings into static fields. The matching
 * getters return those cached values, which stay null until createConfigContext runs or when a
 * read fails. The thread-pool readers instead query the context on every call and fall back to
 * fixed numbers.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.linkserver.Server;

public class NetFlowConfigurations {

  public static final String V_MEMORY_CACHE_CONFIG = "memoryCacheConfig";
  public static final String V_DATABASE_STORAGE_CONFIG = "databaseStorageConfig";

  /**
   * These validators bound the discarded-traffic volume (0 to 99.9), the DNS batch size (at least
   * 1), the memory cache size (at least 10) and the buffer size (8 to 65535).
   */
  private static final FieldValidator validator0f_99f = new LimitsValidator(0.0f, 99.9f);
  private static final FieldValidator validator1L_MAX = new LimitsValidator(1l, Long.MAX_VALUE);
  private static final FieldValidator validator10L_MAX = new LimitsValidator(10l, Long.MAX_VALUE);
  private static final LimitsValidator validator8_65535 = new LimitsValidator(8, 65535);
  public static final String VF_CONFIG_ENABLED = "enabled";
  public static final String VF_CONFIG_NETFLOW_PORT = "netFlowPort";
  public static final String VF_CONFIG_SFLOW_PORT = "sFlowPort";
  public static final String VF_CONFIG_BUFFER_SIZE = "bufferSize";
  /**
   * Set by createConfigContext; every read method dereferences it, so none of them may run before
   * that call.
   */
  public static Context configContext = null;
  /**
   * Cached copies filled once at the end of createConfigContext. No method here refreshes them
   * later, so changes to the variables are not reflected until that method runs again.
   */
  private static Boolean netBiosEnabled = null;
  private static Boolean dnsEnabled = null;
  private static Integer dnsResolution = null;
  private static Long dnsBatchSize = null;
  /**
   * (1, 1) limits this table to a single record, unlike the multi-row storage format below.
   */
  private static final TableFormat VFT_CONFIG = new TableFormat(1, 1);

  static {
    VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_ENABLED, 'B', Lres.get().getString("netflowEnabled"), true));
    // The defaults 2055 and 6343 are the ports commonly used by NetFlow and sFlow exporters.
    VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_NETFLOW_PORT, 'I', Lres.get().getString("netflowPort"), 2055));
    VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_SFLOW_PORT, 'I', Lres.get().getString("sflowPort"), 6343));
    // The buffer size defaults to 32767 and is rejected outside 8..65535.
    VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_BUFFER_SIZE, 'I', Lres.get().getString("netflowBufferSize"), 32767).addValidator(validator8_65535));
  }

  public static final String VF_MEMORY_CACHE_CONFIG_MAX_SIZE = "memoryCacheConfigMaxSize";
  public static final String VF_DATABASE_STORAGE_CONFIG_PERIOD = "databaseStorageConfigPeriod";
  public static final String VF_DATABASE_STORAGE_CONFIG_DISCARDED_TRAFFIC_VOLUME = "databaseStorageConfigDiscardedTrafficVolume";
  public static final String VF_MEMORY_CACHE_CONFIG_PERIOD = "memoryCacheConfigPeriod";
  public static final String VF_MEMORY_CACHE_CONFIG_DISCARDED_TRAFFIC_VOLUME = "memoryCacheConfigDiscardedTrafficVolume";
  private static final TableFormat VFT_MEMORY_CACHE_CONFIG;
  private static final TableFormat VFT_DATABASE_STORAGE_CONFIG;

  static {
    VFT_MEMORY_CACHE_CONFIG = new TableFormat(1, 1);
    // Type 'L' fields are longs; the cache size defaults to 1000 and must be at least 10.
    VFT_MEMORY_CACHE_CONFIG.addField(FieldFormat.create(VF_MEMORY_CACHE_CONFIG_MAX_SIZE, 'L', Lres.get().getString("configMemoryCacheMaxSize"), 1000).addValidator(validator10L_MAX));
    // The period is in milliseconds, so 60000 is one minute, and it is edited with the period
    // editor.
    VFT_MEMORY_CACHE_CONFIG.addField(FieldFormat.create(VF_MEMORY_CACHE_CONFIG_PERIOD, 'L', Lres.get().getString("configMemoryCachePeriod"), 60000L).setEditor("period"));
    VFT_MEMORY_CACHE_CONFIG.addField(FieldFormat.create(VF_MEMORY_CACHE_CONFIG_DISCARDED_TRAFFIC_VOLUME, 'F', Lres.get().getString("configDiscardedTrafficVolume"), 1).addValidator(validator0f_99f));
    // Allows up to Integer.MAX_VALUE records. Each row is one storage level with its own period
    // and discarded volume, and the default table fills four of them.
    VFT_DATABASE_STORAGE_CONFIG = new TableFormat(1, Integer.MAX_VALUE);
    VFT_DATABASE_STORAGE_CONFIG.addField(FieldFormat.create(VF_DATABASE_STORAGE_CONFIG_PERIOD, 'L', Lres.get().getString("configDatabaseStoragePeriod"), 3600000L).setEditor("period"));
    VFT_DATABASE_STORAGE_CONFIG.addField(FieldFormat.create(VF_DATABASE_STORAGE_CONFIG_DISCARDED_TRAFFIC_VOLUME, 'F', Lres.get().getString("configDiscardedTrafficVolume"), 1).addValidator(validator0f_99f));
  }

  public static final String V_DNS_CONFIG = "dnsConfig";
  public static final String VF_DNS_ENABLED = "dnsEnabled";
  public static final String VF_DNS_CONFIG_RESOLUTION = "dnsConfigResolution";
  public static final String VF_DNS_CONFIG_BATCH_SIZE = "dnsConfigBatchSize";
  public static final String VF_DNS_CONFIG_DNS_THREADS_CORE_POOL_SIZE = "dnsConfigThreadsCorePoolSize";
  public static final String VF_DNS_CONFIG_DNS_THREADS_MAXIMUM_POOL_SIZE = "dnsConfigThreadsMaximumPoolSize";
  private static final TableFormat VFT_DNS_CONFIG;

  static {
    VFT_DNS_CONFIG = new TableFormat(1, 1);
    VFT_DNS_CONFIG.addField(FieldFormat.create(VF_DNS_ENABLED, 'B', Lres.get().getString("configDnsEnabled"), true));
    // The default resolution type is on-demand; the allowed values come from
    // NetFlowHelper.getDnsResolutionMap.
    VFT_DNS_CONFIG.addField(FieldFormat.create(VF_DNS_CONFIG_RESOLUTION, 'I', Lres.get().getString("configDnsResolution"), NetFlowHelper.DNS_RESOLVING_TYPE_ON_DEMAND).setSelectionValues(NetFlowHelper.getDnsResolutionMap()));
    VFT_DNS_CONFIG.addField(FieldFormat.create(VF_DNS_CONFIG_BATCH_SIZE, 'L', Lres.get().getString("configDnsBatchSize"), 100l).addValidator(validator1L_MAX));
    VFT_DNS_CONFIG.addField(FieldFormat.create(VF_DNS_CONFIG_DNS_THREADS_CORE_POOL_SIZE, 'I', Lres.get().getString("configDnsThreadsCorePoolSize"), 10));
    VFT_DNS_CONFIG.addField(FieldFormat.create(VF_DNS_CONFIG_DNS_THREADS_MAXIMUM_POOL_SIZE, 'I', Lres.get().getString("configDnsThreadsMaximumPoolSize"), 500));
  }

  private static final String V_NETBIOS_CONFIG = "netBiosConfig";
  private static final String VF_NETBIOS_ENABLED = "netBiosEnabled";
  private static final TableFormat VFT_NETBIOS_CONFIG;

  static {
    VFT_NETBIOS_CONFIG = new TableFormat(1, 1);
    VFT_NETBIOS_CONFIG.addField(FieldFormat.create(VF_NETBIOS_ENABLED, 'B', Lres.get().getString("configNetBiosEnabled"), true));
  }

  public static final String V_CONFIG = "config";

  public static void createConfigContext(NetFlowContextPlugin netFlowContextPlugin, Context rootContext) {
    VariableDefinition vdConfig = new VariableDefinition(V_CONFIG, NetFlowConfigurations.VFT_CONFIG, true, true, Lres.get().getString("netflowConfig"), "default");
    VariableDefinition vdMemoryCacheConfig = new VariableDefinition(V_MEMORY_CACHE_CONFIG, NetFlowConfigurations.VFT_MEMORY_CACHE_CONFIG, true, true, Lres.get().getString("configMemoryCache"), "default");
    VariableDefinition vdDatabaseStorageConfig = new VariableDefinition(V_DATABASE_STORAGE_CONFIG, NetFlowConfigurations.VFT_DATABASE_STORAGE_CONFIG, true, true, Lres.get().getString("configDatabaseStorage"), "default");
    // Only the storage variable gets a multi-row default; the others take the single-record
    // defaults from their field formats.
    DataTable dt = getDefaultDatabaseStorageConfig();
    vdDatabaseStorageConfig.setDefaultValue(dt);
    VariableDefinition vdDnsResolutionConfig = new VariableDefinition(V_DNS_CONFIG, NetFlowConfigurations.VFT_DNS_CONFIG, true, true, Lres.get().getString("configDnsResolution"), "default");
    VariableDefinition vdNetBiosConfig = new VariableDefinition(V_NETBIOS_CONFIG, NetFlowConfigurations.VFT_NETBIOS_CONFIG, true, true, Lres.get().getString("configNetBios"), "default");
    configContext = netFlowContextPlugin.createGlobalConfigContext(rootContext, true,
            vdConfig, 
            vdMemoryCacheConfig, 
            vdDatabaseStorageConfig,
            vdDnsResolutionConfig,
            vdNetBiosConfig
    );
    // These reads need configContext, so they must follow its assignment above.
    NetFlowConfigurations.netBiosEnabled = NetFlowConfigurations.readNetBiosEnabled();
    NetFlowConfigurations.dnsEnabled = NetFlowConfigurations.readDnsEnabled();
    NetFlowConfigurations.dnsResolution = NetFlowConfigurations.readDnsResolution();
    NetFlowConfigurations.dnsBatchSize = NetFlowConfigurations.readDnsBatchSize();
  }

  private static DataTable getDefaultDatabaseStorageConfig() {
    DataTable table = new DataTable(VFT_DATABASE_STORAGE_CONFIG);
    // Values are milliseconds held in long. A month is 30 * 86,400,000 = 2,592,000,000 and a year
    // is 31,536,000,000, both past the int range, so day must already be a long before
    // multiplying.
    long sec = (long) 1000;
    long min = 60 * sec;
    long day = 24 * 60 * min;
    long month = 30 * day;
    long year = 365 * day;
    // Each Object[] follows the field order, period then discarded volume, with the volume cast to
    // float for its 'F' type. The default tiers are 5 minutes, 1 day, 30 days and 365 days.
    table.addRecord(new Object[]{5 * min, (float) 1});
    table.addRecord(new Object[]{1 * day, (float) 5});
    table.addRecord(new Object[]{1 * month, (float) 5});
    table.addRecord(new Object[]{1 * year, (float) 5});
    return table;
  }

  public static Context getConfigContext() {
    return configContext;
  }

  public static Boolean getNetBiosEnabled() {
    return netBiosEnabled;
  }

  /**
   * A ContextException yields null, so getNetBiosEnabled can return null; other exceptions,
   * including one from a null configContext, propagate.
   */
  private static Boolean readNetBiosEnabled() {
    try {
      return configContext.getVariable(V_NETBIOS_CONFIG, Server.getCallerController()).rec().getBoolean(VF_NETBIOS_ENABLED);
    } catch (ContextException ex) {
      return null;
    }
  }

  public static Boolean getDnsEnabled() {
    return dnsEnabled;
  }

  /**
   * The DNS readers follow the same contract: a failed read leaves the cached value null.
   */
  private static Boolean readDnsEnabled() {
    try {
      return configContext.getVariable(V_DNS_CONFIG, Server.getCallerController()).rec().getBoolean(VF_DNS_ENABLED);
    } catch (ContextException ex) {
      return null;
    }
  }

  public static Integer getDnsResolution() {
    return dnsResolution;
  }

  private static Integer readDnsResolution() {
    try {
      return configContext.getVariable(V_DNS_CONFIG, Server.getCallerController()).rec().getInt(VF_DNS_CONFIG_RESOLUTION);
    } catch (ContextException ex) {
      return null;
    }
  }

  public static Long getDnsBatchSize() {
    return dnsBatchSize;
  }

  private static Long readDnsBatchSize() {
    try {
      return configContext.getVariable(V_DNS_CONFIG, Server.getCallerController()).rec().getLong(VF_DNS_CONFIG_BATCH_SIZE);
    } catch (ContextException ex) {
      return null;
    }
  }

  /**
   * Read fresh on each call; the fallback 10 equals the field default declared in VFT_DNS_CONFIG.
   */
  public static Integer readDnsThreadsCorePoolSize() {
    try {
      return configContext.getVariable(V_DNS_CONFIG, Server.getCallerController()).rec().getInt(VF_DNS_CONFIG_DNS_THREADS_CORE_POOL_SIZE);
    } catch (ContextException ex) {
      return 10;
    }
  }

  /**
   * Likewise falls back to 500, the declared default maximum pool size.
   */
  public static Integer readDnsThreadsMaximumPoolSize() {
    try {
      return configContext.getVariable(V_DNS_CONFIG, Server.getCallerController()).rec().getInt(VF_DNS_CONFIG_DNS_THREADS_MAXIMUM_POOL_SIZE);
    } catch (ContextException ex) {
      return 500;
    }
  }

  /**
   * The maximum number of overflows on sub widget speed
   */
  public static Integer getSpeedSubWidgetMaxPoint() {
    // A fixed value that does not depend on configContext.
    return 20;
  }

}
