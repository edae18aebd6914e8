/*
 * Connects to a vSphere server using the address, user name and password stored in the
 * connectionProperties variable. It serves six remote variables by querying a VSphereClient and
 * turning the returned object contents into table rows. connect must succeed before
 * readVariableValue, which throws a disconnection error while no client is connected; disconnect
 * drops the client and the cached counter keys. Hosts are read per datacenter and joined to
 * clusters by host ID. Host and VM rows take CPU and memory usage from a single performance query
 * per read, whose counter keys are cached in counterKeys for usage to read back.
 */
package com.renretec.linkserver.plugin.device.vmware;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.plugin.device.vmware.managed.ClusterComputeResource;
import com.renretec.linkserver.plugin.device.vmware.managed.Datacenter;
import com.renretec.linkserver.plugin.device.vmware.managed.Entity;
import com.renretec.linkserver.plugin.device.vmware.managed.HostSystem;
import com.renretec.linkserver.plugin.device.vmware.managed.VirtualMachine;
import com.vmware.connection.BasicConnection;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Device driver of a vSphere server: its datacenters, clusters, hosts and virtual machines, read
 * through VSphereClient, are remote variables; hosts and virtual machines carry the latest CPU and
 * memory usage samples of the performance manager.
 */
public class VMwareDeviceDriver extends AbstractDeviceDriver
{
  public static final String PLUGIN_ID = "com.renretec.linkserver.plugin.device.vmware";
  
  public static final String DEVICE_TYPE = "vmware";
  
  public static final String VF_CONNECTION_PROPERTIES_ADDRESS = "address";
  public static final String VF_CONNECTION_PROPERTIES_USERNAME = "username";
  public static final String VF_CONNECTION_PROPERTIES_PASSWORD = "password";
  
  private static final String V_ABOUT = "about";
  private static final String V_DATACENTERS = "datacenters";
  private static final String V_CLUSTERS = "clusters";
  private static final String V_HOSTS = "hosts";
  private static final String V_VIRTUAL_MACHINES = "virtualMachines";
  private static final String V_PERFORMANCE_COUNTERS = "performanceCounters";
  
  // Counters named group.name.rollup; their samples are hundredths of a percent
  private static final String COUNTER_CPU_USAGE = "cpu.usage.average";
  private static final String COUNTER_MEMORY_USAGE = "mem.usage.average";
  
  // The performance manager's real-time interval, in seconds
  private static final int REAL_TIME_INTERVAL = 20;
  
  private static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);
  
  /**
   * Each static block runs right after the initializer of the format above it, so a format must be
   * declared before the block that fills it; Lres.get() loads the plugin bundle the first time it
   * is used here.
   */
  static
  {
    VFT_CONNECTION_PROPERTIES.addField("<" + VF_CONNECTION_PROPERTIES_ADDRESS + "><S><D=" + Lres.get().getString("vSphereAddress") + ">");
    VFT_CONNECTION_PROPERTIES.addField("<" + VF_CONNECTION_PROPERTIES_USERNAME + "><S><D=" + Cres.get().getString("username") + ">");
    VFT_CONNECTION_PROPERTIES.addField("<" + VF_CONNECTION_PROPERTIES_PASSWORD + "><S><D=" + Cres.get().getString("password") + "><E=" + "password" + ">");
  }
  
  private static final TableFormat VFT_ABOUT = new TableFormat(1, 1);
  
  static
  {
    VFT_ABOUT.addField("<name><S><F=N><D=" + Cres.get().getString("name") + ">");
    VFT_ABOUT.addField("<version><S><F=N><D=" + Cres.get().getString("version") + ">");
  }
  
  private static final TableFormat VFT_DATACENTERS = new TableFormat();
  
  static
  {
    VFT_DATACENTERS.addField("<id><S><D=" + Cres.get().getString("id") + ">");
    VFT_DATACENTERS.addField("<name><S><F=N><D=" + Cres.get().getString("name") + ">");
  }
  
  private static final TableFormat VFT_CLUSTERS = new TableFormat();
  
  static
  {
    VFT_CLUSTERS.addField("<id><S><D=" + Cres.get().getString("id") + ">");
    VFT_CLUSTERS.addField("<name><S><F=N><D=" + Cres.get().getString("name") + ">");
    VFT_CLUSTERS.addField("<hosts><I><D=" + Lres.get().getString("hostCount") + ">");
  }
  
  private static final TableFormat VFT_HOSTS = new TableFormat();
  
  static
  {
    VFT_HOSTS.addField("<id><S><D=" + Cres.get().getString("id") + ">");
    VFT_HOSTS.addField("<name><S><F=N><D=" + Cres.get().getString("name") + ">");
    VFT_HOSTS.addField("<datacenter><S><F=N><D=" + Lres.get().getString("datacenter") + ">");
    VFT_HOSTS.addField("<cluster><S><F=N><D=" + Lres.get().getString("cluster") + ">");
    VFT_HOSTS.addField("<powerState><S><F=N><D=" + Lres.get().getString("powerState") + ">");
    VFT_HOSTS.addField("<bootTime><D><F=N><D=" + Lres.get().getString("bootTime") + ">");
    VFT_HOSTS.addField("<biosVersion><S><F=N><D=" + Lres.get().getString("biosVersion") + ">");
    VFT_HOSTS.addField("<biosReleaseDate><D><F=N><D=" + Lres.get().getString("biosReleaseDate") + ">");
    VFT_HOSTS.addField("<ipAddress><S><F=N><D=" + Lres.get().getString("ipAddress") + ">");
    VFT_HOSTS.addField("<productName><S><F=N><D=" + Lres.get().getString("productName") + ">");
    VFT_HOSTS.addField("<productVersion><S><F=N><D=" + Lres.get().getString("productVersion") + ">");
    VFT_HOSTS.addField("<cpuCores><I><F=N><D=" + Lres.get().getString("cpuCores") + ">");
    VFT_HOSTS.addField("<cpuFrequency><L><F=N><D=" + Lres.get().getString("cpuFrequency") + ">");
    VFT_HOSTS.addField("<memorySize><L><F=N><D=" + Lres.get().getString("memorySize") + ">");
    VFT_HOSTS.addField("<cpuUsage><F><F=N><D=" + Lres.get().getString("cpuUsage") + ">");
    VFT_HOSTS.addField("<memoryUsage><F><F=N><D=" + Lres.get().getString("memoryUsage") + ">");
  }
  
  private static final TableFormat VFT_VIRTUAL_MACHINES = new TableFormat();
  
  static
  {
    VFT_VIRTUAL_MACHINES.addField("<id><S><D=" + Cres.get().getString("id") + ">");
    VFT_VIRTUAL_MACHINES.addField("<name><S><F=N><D=" + Cres.get().getString("name") + ">");
    VFT_VIRTUAL_MACHINES.addField("<hypervisor><S><F=N><D=" + Lres.get().getString("hypervisor") + ">");
    VFT_VIRTUAL_MACHINES.addField("<powerState><S><F=N><D=" + Lres.get().getString("powerState") + ">");
    VFT_VIRTUAL_MACHINES.addField("<bootTime><D><F=N><D=" + Lres.get().getString("bootTime") + ">");
    VFT_VIRTUAL_MACHINES.addField("<suspendTime><D><F=N><D=" + Lres.get().getString("suspendTime") + ">");
    VFT_VIRTUAL_MACHINES.addField("<cleanPowerOff><B><F=N><D=" + Lres.get().getString("cleanPowerOff") + ">");
    VFT_VIRTUAL_MACHINES.addField("<guestHeartbeatStatus><S><F=N><D=" + Lres.get().getString("guestHeartbeatStatus") + ">");
    VFT_VIRTUAL_MACHINES.addField("<guestOs><S><F=N><D=" + Lres.get().getString("guestOs") + ">");
    VFT_VIRTUAL_MACHINES.addField("<guestHostName><S><F=N><D=" + Lres.get().getString("guestHostName") + ">");
    VFT_VIRTUAL_MACHINES.addField("<ipAddress><S><F=N><D=" + Lres.get().getString("ipAddress") + ">");
    VFT_VIRTUAL_MACHINES.addField("<toolsVersionStatus><S><F=N><D=" + Lres.get().getString("toolsVersionStatus") + ">");
    VFT_VIRTUAL_MACHINES.addField("<cpuUsage><F><F=N><D=" + Lres.get().getString("cpuUsage") + ">");
    VFT_VIRTUAL_MACHINES.addField("<memoryUsage><F><F=N><D=" + Lres.get().getString("memoryUsage") + ">");
  }
  
  private static final TableFormat VFT_PERFORMANCE_COUNTERS = new TableFormat();
  
  static
  {
    VFT_PERFORMANCE_COUNTERS.addField("<key><I><D=" + Cres.get().getString("key") + ">");
    VFT_PERFORMANCE_COUNTERS.addField("<group><S><F=N><D=" + Lres.get().getString("counterGroup") + ">");
    VFT_PERFORMANCE_COUNTERS.addField("<name><S><F=N><D=" + Lres.get().getString("counterName") + ">");
    VFT_PERFORMANCE_COUNTERS.addField("<rollupType><S><F=N><D=" + Lres.get().getString("rollupType") + ">");
  }
  
  /**
   * Set only after a connect succeeds and cleared by disconnect; null means no usable connection.
   */
  private VSphereClient client;
  
  // Counter keys by group.name.rollup, read once a connection
  private Map<String, Integer> counterKeys;
  
  public VMwareDeviceDriver()
  {
    super(Lres.get().getString("vmware"), VFT_CONNECTION_PROPERTIES);
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    super.setupDeviceContext(deviceContext);
    
    // The default synchronization period is 60000 ms, one minute.
    deviceContext.setDefaultSynchronizationPeriod(60000L);
    
    // The connection settings live in a variable on the device context, and only holders of
    // manager permissions may write them.
    VariableDefinition vd = new VariableDefinition("connectionProperties", VFT_CONNECTION_PROPERTIES, true, true, Cres.get().getString("connectionProperties"), "access");
    vd.setIconId("var_connection");
    vd.setHelpId("ls_drivers_vmware");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    
    deviceContext.addVariableDefinition(vd);
    
    deviceContext.setDeviceType(DEVICE_TYPE);
  }
  
  @Override
  public void connect() throws DeviceException
  {
    try
    {
      DataRecord connProps = getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec();
      
      BasicConnection connection = new BasicConnection();
      connection.setUrl("https://" + connProps.getString(VF_CONNECTION_PROPERTIES_ADDRESS) + "/sdk");
      connection.setUsername(connProps.getString(VF_CONNECTION_PROPERTIES_USERNAME));
      connection.setPassword(connProps.getString(VF_CONNECTION_PROPERTIES_PASSWORD));
      
      // The new client is connected through a local variable and stored only after connect
      // returns, so a failed connect leaves the field as it was.
      VSphereClient newClient = new VSphereClient(connection);
      newClient.connect();
      client = newClient;
      
      super.connect();
    }
    catch (Exception ex)
    {
      // Any failure, including an unreachable server or bad credentials, surfaces as a
      // DeviceException that carries the cause's message.
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public void disconnect() throws DeviceException
  {
    try
    {
      // Only a live client is told to disconnect; otherwise the method just clears state.
      if (client != null && client.isConnected())
      {
        client.disconnect();
      }
    }
    catch (Exception ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
    finally
    {
      // Cleared in finally so that even a failing disconnect forgets the client and the counter
      // keys, which the next connection then reads again from its own server.
      client = null;
      counterKeys = null;
    }
    
    // Reached only when no exception was thrown, so the base disconnect is skipped when
    // client.disconnect fails.
    super.disconnect();
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    List<VariableDefinition> res = new LinkedList<VariableDefinition>();
    res.add(new VariableDefinition(V_ABOUT, VFT_ABOUT, true, false, Lres.get().getString("about"), "remote"));
    res.add(new VariableDefinition(V_DATACENTERS, VFT_DATACENTERS, true, false, Lres.get().getString("datacenters"), "remote"));
    res.add(new VariableDefinition(V_CLUSTERS, VFT_CLUSTERS, true, false, Lres.get().getString("clusters"), "remote"));
    res.add(new VariableDefinition(V_HOSTS, VFT_HOSTS, true, false, Lres.get().getString("hosts"), "remote"));
    res.add(new VariableDefinition(V_VIRTUAL_MACHINES, VFT_VIRTUAL_MACHINES, true, false, Lres.get().getString("virtualMachines"), "remote"));
    res.add(new VariableDefinition(V_PERFORMANCE_COUNTERS, VFT_PERFORMANCE_COUNTERS, true, false, Lres.get().getString("performanceCounters"), "remote"));
    return res;
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException
  {
    // Checked outside the try, so the DisconnectionException reaches the caller as-is instead of
    // being wrapped in a DeviceException.
    if (client == null || !client.isConnected())
    {
      throw new DisconnectionException(Cres.get().getString("disconnected"));
    }
    
    try
    {
      // Empty table in the variable's format; a name matching none of the branches returns it with
      // no records.
      DataTable res = new DataTable(vd.getFormat());
      
      if (V_ABOUT.equals(vd.getName()))
      {
        AboutInfo about = client.getServiceInfo();
        // The about variable returns its single record directly, built from the service name and
        // version.
        return new DataTable(vd.getFormat(), about.getName(), about.getVersion());
      }
      else if (V_DATACENTERS.equals(vd.getName()))
      {
        for (Datacenter datacenter : readDatacenters())
        {
          res.addRecord(datacenter.getId(), datacenter.getName());
        }
      }
      else if (V_CLUSTERS.equals(vd.getName()))
      {
        for (ClusterComputeResource cluster : readClusters())
        {
          // The host count is the number of host references held by the cluster, which is 0 when
          // the server gave none.
          res.addRecord(cluster.getId(), cluster.getName(), cluster.getHosts().size());
        }
      }
      else if (V_HOSTS.equals(vd.getName()))
      {
        for (HostSystem host : readHosts())
        {
          HostSystemPowerState powerState = host.getPowerState();
          // The argument order must match the field order of VFT_HOSTS. The power state goes in as
          // its string value or null, and each usage is null when no sample exists.
          res.addRecord(host.getId(), host.getName(), host.getDataCenterName(), host.getClusterName(), powerState != null ? powerState.value() : null, host.getBootTime(),
              host.getBIOSVersion(), host.getBIOSReleaseDate(), host.getVnicIpAddress(), host.getProductName(), host.getProductVersion(), host.getNumCPUCores(), host.getCPUFreq(),
              host.getMemorySize(), usage(host.getMetrics(), COUNTER_CPU_USAGE), usage(host.getMetrics(), COUNTER_MEMORY_USAGE));
        }
      }
      else if (V_VIRTUAL_MACHINES.equals(vd.getName()))
      {
        for (VirtualMachine vm : readVirtualMachines())
        {
          VirtualMachinePowerState powerState = vm.getPowerState();
          res.addRecord(vm.getId(), vm.getName(), vm.getHypervisorId(), powerState != null ? powerState.value() : null, vm.getBootTime(), vm.getSuspendTime(), vm.getCleanPowerOff(),
              vm.getGuestHeartbeatStatus(), vm.getGuestOSFullName(), vm.getHostName(), vm.getIpAddress(), vm.getToolsVersionStatus(), usage(vm.getMetrics(), COUNTER_CPU_USAGE),
              usage(vm.getMetrics(), COUNTER_MEMORY_USAGE));
        }
      }
      else if (V_PERFORMANCE_COUNTERS.equals(vd.getName()))
      {
        // Queried from the server on every read, not taken from the counterKeys cache.
        for (PerfCounterInfo counter : client.getCountersInfo())
        {
          // Group, name and rollup are the same three parts that getCounterKeys joins into its
          // lookup key.
          res.addRecord(counter.getKey(), counter.getGroupInfo().getKey(), counter.getNameInfo().getKey(), counter.getRollupType().value());
        }
      }
      
      return res;
    }
    catch (Exception ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  private List<Datacenter> readDatacenters() throws Exception
  {
    List<Datacenter> res = new LinkedList<Datacenter>();
    for (ObjectContent oc : client.getAllDatacenterObjects())
    {
      // The row ID is the managed object reference value, and the name comes from the object's
      // name property, null if the server did not return it.
      res.add(new Datacenter(oc.getObj().getValue(), (String) properties(oc).get(VSphereClient.MOR_PROP_NAME), oc.getObj()));
    }
    return res;
  }
  
  private List<ClusterComputeResource> readClusters() throws Exception
  {
    List<ClusterComputeResource> res = new LinkedList<ClusterComputeResource>();
    for (ObjectContent oc : client.getAllClusterComputeResources())
    {
      Map<String, Object> props = properties(oc);
      // A cluster without a host property gets an empty list, so callers can count and loop over
      // its hosts without a null check.
      ArrayOfManagedObjectReference hosts = (ArrayOfManagedObjectReference) props.get(VSphereClient.CLUSTER_PROPERTY_HOST);
      res.add(new ClusterComputeResource(oc.getObj().getValue(), (String) props.get(VSphereClient.MOR_PROP_NAME),
          hosts != null ? hosts.getManagedObjectReference() : Collections.<ManagedObjectReference> emptyList(), oc.getObj()));
    }
    return res;
  }
  
  /**
   * The hosts of each datacenter, with the cluster that holds them and their usage metrics.
   */
  private List<HostSystem> readHosts() throws Exception
  {
    // Maps host ID to cluster name. A host in no cluster gets null for its cluster, and if a host
    // were listed under two clusters the one read last wins.
    Map<String, String> clusterOfHost = new HashMap<String, String>();
    for (ClusterComputeResource cluster : readClusters())
    {
      for (ManagedObjectReference host : cluster.getHosts())
      {
        clusterOfHost.put(host.getValue(), cluster.getName());
      }
    }
    
    List<HostSystem> res = new LinkedList<HostSystem>();
    for (Datacenter datacenter : readDatacenters())
    {
      // Hosts are read per datacenter so each row carries its datacenter's name. One read of the
      // hosts variable therefore costs a cluster query, a datacenter query, one host query per
      // datacenter and one performance query.
      for (ObjectContent oc : client.getAllHostObjects(datacenter.getMORef()))
      {
        Map<String, Object> props = properties(oc);
        String id = oc.getObj().getValue();
        res.add(new HostSystem(id, (String) props.get(VSphereClient.MOR_PROP_NAME), (HostRuntimeInfo) props.get(VSphereClient.HOST_PROP_RUNTIME),
            (HostHardwareInfo) props.get(VSphereClient.HOST_PROP_HARDWARE), (HostConfigInfo) props.get(VSphereClient.HOST_PROP_CONFIG), datacenter.getName(),
            clusterOfHost.get(id), oc.getObj()));
      }
    }
    
    // One performance query covers all hosts; a host missing from the result gets null metrics, so
    // usage later gives null.
    Map<String, PerfEntityMetric> metrics = queryUsage(res);
    for (HostSystem host : res)
    {
      host.setMetrics(metrics.get(host.getId()));
    }
    return res;
  }
  
  private List<VirtualMachine> readVirtualMachines() throws Exception
  {
    List<VirtualMachine> res = new LinkedList<VirtualMachine>();
    for (ObjectContent oc : client.getAllVmObjects())
    {
      Map<String, Object> props = properties(oc);
      res.add(new VirtualMachine(oc.getObj().getValue(), (String) props.get(VSphereClient.MOR_PROP_NAME), (VirtualMachineSummary) props.get(VSphereClient.VM_PROP_SUMMARY),
          (VirtualMachineConfigInfo) props.get(VSphereClient.VM_PROP_CONFIG), (ManagedEntityStatus) props.get(VSphereClient.VM_PROP_GUEST_HEARTBEAT_STATUS), oc.getObj()));
    }
    
    // As for hosts, one query covers all virtual machines, and machines without a result keep null
    // metrics.
    Map<String, PerfEntityMetric> metrics = queryUsage(res);
    for (VirtualMachine vm : res)
    {
      vm.setMetrics(metrics.get(vm.getId()));
    }
    return res;
  }
  
  /**
   * Flattens the returned property set into a name-to-value map; a property the server did not
   * return reads as null.
   */
  private static Map<String, Object> properties(ObjectContent oc)
  {
    Map<String, Object> res = new HashMap<String, Object>();
    for (DynamicProperty property : oc.getPropSet())
    {
      res.put(property.getName(), property.getVal());
    }
    return res;
  }
  
  /**
   * Filled lazily on the first usage query after a connect. Each key joins group, name and rollup
   * with dots, for example "cpu", "usage" and "average" give "cpu.usage.average", matching
   * COUNTER_CPU_USAGE.
   */
  private Map<String, Integer> getCounterKeys() throws Exception
  {
    if (counterKeys == null)
    {
      Map<String, Integer> keys = new HashMap<String, Integer>();
      for (PerfCounterInfo counter : client.getCountersInfo())
      {
        keys.put(counter.getGroupInfo().getKey() + "." + counter.getNameInfo().getKey() + "." + counter.getRollupType().value(), counter.getKey());
      }
      // The field is assigned only once the whole map is built, so a failure part way leaves it
      // null and the next call tries again.
      counterKeys = keys;
    }
    return counterKeys;
  }
  
  /**
   * The latest real-time sample of the usage counters of each entity, by entity ID; none when the
   * server has neither counter.
   */
  private Map<String, PerfEntityMetric> queryUsage(List<? extends Entity> entities) throws Exception
  {
    List<PerfMetricId> metricIds = new LinkedList<PerfMetricId>();
    for (String counter : new String[] { COUNTER_CPU_USAGE, COUNTER_MEMORY_USAGE })
    {
      // Counters the server does not report are left out of the query rather than failing it.
      Integer key = getCounterKeys().get(counter);
      if (key != null)
      {
        PerfMetricId metricId = new PerfMetricId();
        metricId.setCounterId(key);
        // In the vSphere performance API an empty instance string asks for the value aggregated
        // over all instances, not for each CPU or device.
        metricId.setInstance("");
        metricIds.add(metricId);
      }
    }
    
    Map<String, PerfEntityMetric> res = new HashMap<String, PerfEntityMetric>();
    // Returns before contacting the server when there is nothing to ask for. getCounterKeys has
    // already run at this point, so usage can still read the cache.
    if (metricIds.isEmpty() || entities.isEmpty())
    {
      return res;
    }
    
    List<PerfQuerySpec> specs = new LinkedList<PerfQuerySpec>();
    for (Entity entity : entities)
    {
      PerfQuerySpec spec = new PerfQuerySpec();
      spec.setEntity(entity.getMORef());
      // One sample from the real-time interval means only the latest value, at most 20 seconds
      // old, comes back per counter.
      spec.setMaxSample(1);
      spec.setIntervalId(REAL_TIME_INTERVAL);
      spec.getMetricId().addAll(metricIds);
      specs.add(spec);
    }
    
    for (PerfEntityMetric metric : client.queryPerformanceMetric(specs))
    {
      // Keyed by the entity's reference value, which is the same value the entities use as their
      // ID, so callers can look results up with getId.
      res.put(metric.getEntity().getValue(), metric);
    }
    return res;
  }
  
  /**
   * The last sample of the counter in percent, or null when the metrics hold none.
   */
  private Float usage(PerfEntityMetric metrics, String counter)
  {
    // Reads the cache without filling it; queryUsage has already filled it during the same read of
    // hosts or virtual machines.
    Integer key = counterKeys != null ? counterKeys.get(counter) : null;
    if (metrics == null || key == null)
    {
      return null;
    }
    
    for (PerfMetricSeries series : metrics.getValue())
    {
      if (series.getId().getCounterId() == key && series instanceof PerfMetricIntSeries)
      {
        List<Long> values = ((PerfMetricIntSeries) series).getValue();
        // Only the first series for the counter is used, and its last value is divided by 100; for
        // example 2534 gives 25.34 percent. An empty series gives null.
        return values.isEmpty() ? null : values.get(values.size() - 1) / 100f;
      }
    }
    return null;
  }
}
