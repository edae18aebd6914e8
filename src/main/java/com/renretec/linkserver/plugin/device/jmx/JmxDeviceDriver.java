/*
 * Exposes the MBeans of a remote JMX server as a device: their attributes become variables, their
 * operations become functions and their notifications become events. connect builds a JMX service
 * URL from the connectionProperties variable and opens a JMXConnector. All later MBean access goes
 * through the resulting MBeanServerConnection, so connect must run before the read, write and
 * execute methods. readAssets lists every MBean as an asset, and the read*Definitions methods walk
 * the enabled assets to build definitions. Variable and function names encode an MBean id, which
 * is mapped back to an ObjectName by getMBeanById when values are read, written or invoked.
 * Attribute values read while building definitions are kept in attributeCache between
 * startSynchronization and finishSynchronization, and finishSynchronization subscribes
 * notification listeners once per MBean.
 */
package com.renretec.linkserver.plugin.device.jmx;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CompatibilityConverter;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.Util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public class JmxDeviceDriver extends AbstractDeviceDriver{
  public static final String PLUGIN_ID = "com.renretec.linkserver.plugin.device.jmx";
  
  public static final Logger LOG = Logger.getLogger("ag.device.jmx");
  
  /**
   * Selection values of the mbeanNames field; the chosen value is passed as conversionType to
   * FormatConverter, which derives both the MBean id and the separator used in every variable and
   * function name.
   */
  public static final int ENTITY_NAMES_BY_MBEAN_NAMES = 0;
  public static final int ENTITY_NAMES_BY_HASH_CODES = 1;
  
  /**
   * Name of the first column of every query-variable table; each record puts the matching MBean's
   * ObjectName string there.
   */
  public static final String FIELD_MBEAN = "mbean";
  
  /**
   * Holds user-defined queries, one record per query with a name, a description and an ObjectName
   * pattern; each record becomes one read-only variable in readVariableDefinitions.
   */
  public static final String V_MBEAN_QUERIES = "mbeanQueries";
  
  private static final String VF_CONNECTION_PROPERTIES_HOST = "host";
  private static final String VF_CONNECTION_PROPERTIES_PORT = "port";
  private static final String VF_CONNECTION_PROPERTIES_USERNAME = "username";
  private static final String VF_CONNECTION_PROPERTIES_PASSWORD = "password";
  private static final String VF_CONNECTION_PROPERTIES_URL = "url";
  private static final String VF_CONNECTION_IGNORE_ATTRIBUTES_WITH_READ_ERRORS = "ignoreAttributesWithReadErrors";
  private static final String VF_CONNECTION_ENTITY_NAMES = "mbeanNames";
  
  public static final String VF_MBEAN_QUERIES_NAME = "name";
  public static final String VF_MBEAN_QUERIES_DESCRIPTION = "description";
  public static final String VF_MBEAN_QUERIES_QUERY = "query";
  
  /**
   * Shared format of every event definition created for an MBean notification.
   */
  public static final TableFormat EFT_JMX = new TableFormat(1, 1);
  
  static{
    EFT_JMX.addField("<timestamp><D><D=" + Cres.get().getString("timestamp") + ">");
    EFT_JMX.addField("<type><S><D=" + Cres.get().getString("type") + ">");
    EFT_JMX.addField("<sequenceNumber><L><D=" + Lres.get().getString("sequenceNumber") + ">");
    EFT_JMX.addField("<message><S><F=N><D=" + Cres.get().getString("message") + ">");
    EFT_JMX.addField("<source><S><F=N><D=" + Cres.get().getString("source") + ">");
    EFT_JMX.addField("<userData><T><F=N><D=" + Lres.get().getString("userData") + ">");
  }
  
  private static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);
  
  static{
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<host><S><D=" + Cres.get().getString("ipOrHost") + ">"));
    FieldFormat ff = FieldFormat.create("<port><I><A=" + 9000 + "><D=" + Cres.get().getString("port") + ">");
    ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
    VFT_CONNECTION_PROPERTIES.addField(ff);
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<username><S><D=" + Cres.get().getString("username") + ">"));
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<password><S><D=" + Cres.get().getString("password") + "><E=" + "password" + ">"));
    // When this field is non-empty, connect uses it verbatim as the service URL and ignores host
    // and port.
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<url><S><D=" + Lres.get().getString("customServiceUrl") + ">"));
    // Read by readVariableDefinitions, readQueryVariable and createQueryVariableFormat to decide
    // whether attributes whose value cannot be read are dropped or kept.
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<ignoreAttributesWithReadErrors><B><A=1><D=" + Lres.get().getString("ignoreAttributesWithReadErrors") + ">"));
    
    ff = FieldFormat.create("<mbeanNames><I><F=A><A=" + ENTITY_NAMES_BY_MBEAN_NAMES + "><D=" + Lres.get().getString("entityNames") + ">");
    ff.addSelectionValue(ENTITY_NAMES_BY_MBEAN_NAMES, Lres.get().getString("byMBeanNames"));
    ff.addSelectionValue(ENTITY_NAMES_BY_HASH_CODES, Lres.get().getString("byHashCodes"));
    VFT_CONNECTION_PROPERTIES.addField(ff);
    
    // Host and port are enabled only while url is empty, matching connect, which uses them only in
    // that case.
    String ref = "host#enabled";
    String exp = "length({url}) == 0";
    VFT_CONNECTION_PROPERTIES.addBinding(ref, exp);
    ref = "port#enabled";
    exp = "length({url}) == 0";
    VFT_CONNECTION_PROPERTIES.addBinding(ref, exp);
  }
  
  /**
   * No record limits are given here, unlike the connection table, so the query table can hold any
   * number of rows.
   */
  private static final TableFormat VFT_MBEAN_QUERIES = new TableFormat();
  
  static{
    // The name of a query record becomes a variable name, hence the name length and syntax
    // validators.
    FieldFormat<Object> ff = FieldFormat.create("<name><S><D=" + Cres.get().getString("name") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_MBEAN_QUERIES.addField(ff);
    ff = FieldFormat.create("<description><S><D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(new LimitsValidator(1, 200));
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    VFT_MBEAN_QUERIES.addField(ff);
    VFT_MBEAN_QUERIES.addField(FieldFormat.create("<query><S><D=" + Cres.get().getString("query") + ">"));
  }
  
  public static final String DEVICE_TYPE = "jmx";
  
  /**
   * Exact ObjectName strings that readAssets leaves enabled; every other MBean is listed as an
   * asset but disabled until a user enables it.
   */
  private static final List<String> DEFAULT_MBEANS = new LinkedList<String>();
  
  static{
    DEFAULT_MBEANS.add("java.lang:type=MemoryPool,name=Code Cache");
    DEFAULT_MBEANS.add("java.lang:type=MemoryPool,name=PS Eden Space");
    DEFAULT_MBEANS.add("java.lang:type=MemoryPool,name=PS Old Gen");
    DEFAULT_MBEANS.add("java.lang:type=MemoryPool,name=PS Perm Gen");
    DEFAULT_MBEANS.add("java.lang:type=MemoryPool,name=PS Survivor Space");
    DEFAULT_MBEANS.add("java.lang:type=Memory");
    DEFAULT_MBEANS.add("java.lang:type=ClassLoading");
    DEFAULT_MBEANS.add("java.lang:type=GarbageCollector,name=PS MarkSweep");
    DEFAULT_MBEANS.add("java.lang:type=GarbageCollector,name=PS Scavenge");
    DEFAULT_MBEANS.add("java.lang:type=Threading");
    DEFAULT_MBEANS.add("java.lang:type=OperatingSystem");
    DEFAULT_MBEANS.add("java.lang:type=Compilation");
  }
  
  /**
   * Opened by connect and closed and set to null by disconnect.
   */
  private JMXConnector connector;
  /**
   * Assigned by connect from the connector; every MBean lookup, read, write and invoke in this
   * class goes through it.
   */
  private MBeanServerConnection server;
  
  /**
   * Attribute values keyed by variable name, filled while readVariableDefinitions probes each
   * attribute; readNormalVariable serves hits from here instead of querying the server. Cleared at
   * the start and end of synchronization so values do not outlive one pass.
   */
  private final Map<String, Object> attributeCache = new LinkedHashMap<String, Object>();
  
  /**
   * One entry per MBean that finishSynchronization has processed; its presence alone stops the
   * same MBean from being subscribed again. Emptied on connect because a new connection carries no
   * subscriptions.
   */
  private final Map<ObjectName, JmxNotificationListener> listeners = new HashMap<ObjectName, JmxNotificationListener>();
  
  public JmxDeviceDriver(){
    super(Lres.get().getString("jmx"), Lres.get().getString("jmxFull"), VFT_CONNECTION_PROPERTIES);
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException{
    super.setupDeviceContext(deviceContext);
    
    // 1 * 60 * 60 * 1000 = 3,600,000 ms, a default synchronization period of one hour.
    deviceContext.setDefaultSynchronizationPeriod(1 * 60 * 60 * 1000l);
    
    VariableDefinition vd = new VariableDefinition("connectionProperties", VFT_CONNECTION_PROPERTIES, true, true, Cres.get().getString("connectionProperties"), "access");
    vd.setIconId("var_connection");
    vd.setHelpId("ls_drivers_jmx");
    
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    // Devices whose stored connection properties predate the mbeanNames field get
    // ENTITY_NAMES_BY_HASH_CODES instead of the field's by-name default, so the names of their
    // existing variables and functions keep the form they were created with.
    vd.addCompatibilityConverter(new CompatibilityConverter(){
      @Override
      public DataTable convert(DataTable oldValue, DataTable newValue){
        if(!oldValue.hasField(VF_CONNECTION_ENTITY_NAMES)){
          newValue.rec().setValue(VF_CONNECTION_ENTITY_NAMES, ENTITY_NAMES_BY_HASH_CODES);
        }
        return newValue;
      }
    });
    deviceContext.addVariableDefinition(vd);
    
    // Registers the query table that users edit; its rows are read again on every
    // readVariableDefinitions and readVariableValue call.
    vd = new VariableDefinition(V_MBEAN_QUERIES, VFT_MBEAN_QUERIES, true, true, Lres.get().getString("mbeanQueries"), "access");
    vd.setIconId("st_query");
    vd.setHelpId("ls_drivers_jmx");
    
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    
    deviceContext.setDeviceType(DEVICE_TYPE);
  }
  
  public void configureDeviceAccount(DeviceContext deviceContext, CallerController caller) throws ContextException{
    deviceContext.setVariableField("genericProperties", "metadata", 2, caller);
  }
  
  @Override
  public void startSynchronization() throws DeviceException{
    // The cache is emptied after the base class starts, so this pass refills it from fresh reads
    // in readVariableDefinitions.
    super.startSynchronization();
    attributeCache.clear();
  }
  
  @Override
  public void connect() throws DeviceException{
    try{
      DataRecord connProps = getConnectionProperties();
      String host = connProps.getString("host");
      int port = connProps.getInt("port");
      String username = connProps.getString("username");
      String password = connProps.getString("password");
      String url = connProps.getString("url");
      
      // Passed under the standard "jmx.remote.credentials" environment key that
      // JMXConnectorFactory hands to the server's authenticator.
      String[] credentials = new String[]{username, password};
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("jmx.remote.credentials", credentials);
      
      InetAddress realAddress = null;
      // A failed lookup leaves realAddress null, and the host is then used as typed without
      // brackets.
      try{
        realAddress = InetAddress.getByName(host);
      }catch(UnknownHostException ex){
      }
      
      // IPv6 literals must be bracketed inside the service URL
      String correctHost = realAddress == null || realAddress instanceof Inet4Address ? host : "[" + host + "]";
      
      String serviceUrl = url.length() > 0 ? url : "service:jmx:rmi://" + correctHost + "/jndi/rmi://" + correctHost + ":" + port + "/jmxrmi";
      JMXServiceURL address = new JMXServiceURL(serviceUrl);
      connector = JMXConnectorFactory.connect(address, props);
      
      server = connector.getMBeanServerConnection();
      // Subscriptions made on an earlier connection do not apply to this one, so
      // finishSynchronization must be allowed to subscribe every MBean again.
      listeners.clear();
      
      // Reached only after connector and server are set; any failure above skips the base class
      // connect and surfaces as a DeviceException.
      super.connect();
    }catch(Exception ex){
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public void disconnect() throws DeviceException{
    // If close throws, the exception propagates before connector is cleared and before the base
    // class disconnect runs.
    if(connector != null){
      try{
        connector.close();
      }catch(IOException ex){
        throw new DeviceException(ex.getMessage(), ex);
      }
      connector = null;
    }
    super.disconnect();
  }
  
  public boolean isUsesAssets(){
    return true;
  }
  
  /**
   * Builds one asset per MBean registered on the server, with the ObjectName string as its id,
   * which the other methods parse back with new ObjectName.
   */
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException{
    try{
      List<DeviceAssetDefinition> groups = new LinkedList<DeviceAssetDefinition>();
      
      // queryNames with a null name and a null query returns every registered MBean.
      for(ObjectName name : server.queryNames(null, null)){
        try{
          MBeanInfo info = server.getMBeanInfo(name);
          // The label is the ObjectName plus the MBean description with whitespace runs collapsed,
          // e.g. "Heap\n   usage" becomes "(Heap usage)".
          DeviceAssetDefinition def = new DeviceAssetDefinition(name.toString(), name.toString() + (info.getDescription() != null ? " (" + info.getDescription().replaceAll("\\s+", " ") + ")" : ""));
          if(!DEFAULT_MBEANS.contains(name.toString())){
            def.setEnabled(false);
          }
          groups.add(def);
        }catch(Exception ex){
          LOG.error("Error getting information about MBean: " + name, ex);
        }
      }
      
      // Order comes from DeviceAssetDefinition's natural ordering.
      Collections.sort(groups);
      
      return groups;
    }catch(Exception ex){
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Turns every attribute of each enabled asset into a variable, then adds one variable per query
   * record. Attribute values read here are cached so the first readNormalVariable of this pass
   * needs no server call.
   */
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException{
    try{
      DataRecord connProps = getConnectionProperties();
      boolean ignoreAttributesWithReadErrors = connProps.getBoolean(VF_CONNECTION_IGNORE_ATTRIBUTES_WITH_READ_ERRORS);
      List<VariableDefinition> res = new LinkedList<VariableDefinition>();
      for(DeviceAssetDefinition group : groups){
        if(!group.isEnabled()){
          continue;
        }
        ObjectName name = new ObjectName(group.getId());
        
        // Null when there is no server connection or the MBean is no longer registered; that asset
        // is then skipped.
        MBeanInfo info = getMbeanInfo(group, name);
        if(info == null){
          continue;
        }
        
        MBeanAttributeInfo[] attrs = info.getAttributes();
        for(int i = 0; i < attrs.length; i++){
          MBeanAttributeInfo ai = attrs[i];
          int conversionType = connProps.getInt(VF_CONNECTION_ENTITY_NAMES);
          // Variable name is MBean id, separator, then the attribute name run through
          // Util.descriptionToName; readNormalVariable and writeVariableValue split it at the
          // first separator to get both parts back.
          String varName = FormatConverter.createMbeanId(name, conversionType) + FormatConverter.getEntityPartSeparator(conversionType) + Util.descriptionToName(ai.getName());
          
          try{
            // This read serves both as a probe and as the cache fill; with
            // ignoreAttributesWithReadErrors off a failed read is swallowed and the definition is
            // still built.
            Object value = readAttribute(name, ai.getName());
            attributeCache.put(varName, value);
          }catch(Exception ex){
            if(ignoreAttributesWithReadErrors){
              continue;
            }
          }
          
          try{
            boolean readable = ai.isReadable();
            boolean writable = ai.isWritable();
            
            // Attributes that report no type produce no variable at all.
            if(ai.getType() != null){
              Class attributeClass = FormatConverter.getJmxClass(ai.getType());
              
              // Composite attribute types get a null format, and a null or read-only format forces
              // the variable to be non-writable even if the MBean allows writes.
              TableFormat format = FormatConverter.isComposite(attributeClass) ? null : FormatConverter.createTableFormat(ai.getName(), ai.getType());
              if(format == null || format.isReadonly()){
                writable = false;
              }
              
              // Places the variable in a group under "remote" labelled by the MBean class name and
              // its filtered ObjectName, so attributes of one MBean stay together.
              String groupDescription = info.getClassName() + "|" + FormatConverter.filter(name.toString());
              String groupName = ContextUtils.createGroup(new String[]{"remote", groupDescription});
              
              VariableDefinition def = new VariableDefinition(varName, format, readable, writable, ai.getName(), groupName);
              String varHelp = FormatConverter.filter(ai.getDescription());
              def.setHelp(varHelp);
              res.add(def);
            }
          }catch(Exception ex){
            // A failure while building one definition is logged and only that attribute is left
            // out.
            LOG.warn("Error constructing definition for attribute '" + ai.getName() + "' of MBean '" + name.toString() + "'", ex);
          }
        }
      }
      
      // Process MBean query variables
      for(DataRecord rec : getDeviceContext().getVariable(V_MBEAN_QUERIES, getDeviceContext().getCallerController())){
        String name = rec.getString(VF_MBEAN_QUERIES_NAME);
        String description = rec.getString(VF_MBEAN_QUERIES_DESCRIPTION);
        String query = rec.getString(VF_MBEAN_QUERIES_QUERY);
        
        // The query text is parsed as an ObjectName pattern; a malformed pattern throws and aborts
        // the whole method as a DeviceException.
        Iterator<ObjectName> iterator = (server.queryNames(new ObjectName(query), null)).iterator();
        // The variable's columns come from the first matching MBean only; with no match the format
        // has just the mbean column.
        ObjectName objectName = iterator.hasNext() ? iterator.next() : null;
        
        TableFormat tf = createQueryVariableFormat(objectName, ignoreAttributesWithReadErrors);
        
        // Query variables are readable but never writable.
        VariableDefinition vd = new VariableDefinition(name, tf, true, false, description, "remote");
        res.add(vd);
      }
      return res;
    }catch(Exception ex){
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Fetches the single record of connectionProperties and rethrows ContextException unchecked, so
   * callers need not declare it; inside their try blocks it ends up wrapped in a DeviceException.
   */
  private DataRecord getConnectionProperties(){
    try{
      return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec();
    }catch(ContextException ex){
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Turns every operation of each enabled asset into a function whose input fields mirror the
   * operation signature and whose output is one field for scalar results.
   */
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException{
    try{
      List<FunctionDefinition> res = new LinkedList<FunctionDefinition>();
      for(DeviceAssetDefinition group : groups){
        if(!group.isEnabled()){
          continue;
        }
        ObjectName name = new ObjectName(group.getId());
        
        MBeanInfo info = getMbeanInfo(group, name);
        if(info == null){
          continue;
        }
        
        MBeanOperationInfo[] ops = info.getOperations();
        for(int i = 0; i < ops.length; i++){
          MBeanOperationInfo oi = ops[i];
          
          try{
            int conversionType = getConnectionProperties().getInt(VF_CONNECTION_ENTITY_NAMES);
            String separator = FormatConverter.getEntityPartSeparator(conversionType);
            
            List<FieldFormat> fields = new LinkedList<FieldFormat>();
            // Builds the name and fills fields in one pass; executeFunction calls the same method
            // with fields set to null and compares names to find the operation again.
            String funcName = createFunctionNameAndFieldFormats(name, oi, separator, fields);
            
            TableFormat inf = new TableFormat(1, 1);
            for(FieldFormat ff : fields){
              inf.addField(ff);
            }
            
            Class returnClass = FormatConverter.getJmxClass(oi.getReturnType());
            TableFormat outf;
            // A null class (type not resolved) or a scalar type gets a one-field output named
            // after the operation; arrays and composite types get no output format, and
            // executeFunction builds array results straight from the returned array.
            if(returnClass == null || !returnClass.isArray() && !FormatConverter.isComposite(returnClass)){
              outf = new TableFormat(1, 1, FormatConverter.createFieldFormat(Util.descriptionToName(oi.getName()), oi.getReturnType(), false));
            }else{
              outf = null;
            }
            
            String groupDescription = info.getClassName() + "|" + FormatConverter.filter(name.toString());
            String groupName = ContextUtils.createGroup(new String[]{"remote", groupDescription});
            
            String funcDesc = FormatConverter.filter(oi.getDescription());
            // Operations without a description fall back to their raw name.
            if(funcDesc == null || funcDesc.length() == 0){
              funcDesc = oi.getName();
            }
            FunctionDefinition def = new FunctionDefinition(funcName, inf, outf, funcDesc, groupName);
            res.add(def);
          }catch(Exception ex){
            LOG.warn("Error constructing definition for operation '" + oi.getName() + "' of MBean '" + name.toString() + "'", ex);
          }
        }
      }
      
      return res;
    }catch(Exception ex){
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Example: operation "reset" with parameters "x" (field type 'I') and "y__z" (field type 'S')
   * gives id, separator, "reset__x_I_y_z_S". The double underscore marks the first parameter, runs
   * of underscores in parameter names collapse to one, and the type letters keep overloaded
   * operations apart.
   */
  private String createFunctionNameAndFieldFormats(ObjectName name, MBeanOperationInfo oi, String separator, List<FieldFormat> fields){
    String functionName = FormatConverter.createMbeanId(name, getConnectionProperties().getInt(VF_CONNECTION_ENTITY_NAMES)) + separator + Util.descriptionToName(oi.getName());
    
    for(int j = 0; j < oi.getSignature().length; j++){
      MBeanParameterInfo pi = oi.getSignature()[j];
      Class attributeClass = FormatConverter.getJmxClass(pi.getType());
      FieldFormat ff = FormatConverter.createExtendedFieldFormat(pi.getName(), pi.getType(), pi.getDescription(), attributeClass);
      String prefix = j == 0 ? "__" : "_";
      String parameterName = ff.getName().replaceAll("_+", "_");
      functionName += prefix + parameterName + "_" + ff.getType();
      
      // Null fields means the caller wants only the name.
      if(fields != null){
        fields.add(ff);
      }
    }
    
    return functionName;
  }
  
  /**
   * Creates one event definition, using EFT_JMX and the "default" group, for each notification
   * declared by an enabled MBean; finishSynchronization derives the same event names for its
   * listeners.
   */
  public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException{
    try{
      List<EventDefinition> res = new LinkedList<EventDefinition>();
      for(DeviceAssetDefinition group : groups){
        if(!group.isEnabled()){
          continue;
        }
        ObjectName name = new ObjectName(group.getId());
        
        MBeanInfo info = getMbeanInfo(group, name);
        if(info == null){
          continue;
        }
        
        MBeanNotificationInfo[] nots = info.getNotifications();
        for(int i = 0; i < nots.length; i++){
          MBeanNotificationInfo ni = nots[i];
          
          try{
            int conversionType = getConnectionProperties().getInt(VF_CONNECTION_ENTITY_NAMES);
            String evtName = FormatConverter.createEventName(info, ni, conversionType);
            String evtDesc = FormatConverter.filter(ni.getDescription());
            
            EventDefinition def = new EventDefinition(evtName, EFT_JMX, evtDesc, "default");
            res.add(def);
          }catch(Exception ex){
            // One notification failing is logged and the rest are still defined.
            LOG.warn("Error constructing definition for notification '" + ni.getName() + "' of MBean '" + name.toString() + "'", ex);
          }
        }
      }
      
      return res;
    }catch(Exception ex){
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException{
    try{
      // A name matching a query record is served as a query variable, and this check comes first,
      // so a query wins over an attribute variable of the same name.
      DataRecord query = getDeviceContext().getVariable(V_MBEAN_QUERIES, getDeviceContext().getCallerController()).select(VF_MBEAN_QUERIES_NAME, vd.getName());
      if(query != null){
        return readQueryVariable(query.getString(VF_MBEAN_QUERIES_QUERY), vd);
      }else{
        return readNormalVariable(vd);
      }
    }catch(Exception ex){
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Splits the variable name back into MBean id and normalized attribute name, resolves both to
   * their raw forms, then sets the attribute on the server.
   */
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException{
    try{
      int conversionType = getConnectionProperties().getInt(VF_CONNECTION_ENTITY_NAMES);
      String separator = FormatConverter.getEntityPartSeparator(conversionType);
      
      // Text before the first separator is the MBean id; everything after it is the normalized
      // attribute name.
      String beanNameHash = vd.getName().substring(0, vd.getName().indexOf(separator));
      String attributeName = vd.getName().substring(vd.getName().indexOf(separator) + separator.length(), vd.getName().length());
      ObjectName mbean = getMBeanById(beanNameHash);
      
      // getRawAttributeName maps the normalized name back to the MBean's own attribute name before
      // writing.
      server.setAttribute(mbean, new javax.management.Attribute(getRawAttributeName(mbean, attributeName), value.get()));
    }catch(Exception ex){
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Finds the MBean and operation behind a function name, converts each parameter field to the
   * Java value the operation expects, invokes it and wraps the result in a table.
   */
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException{
    try{
      if(server == null){
        throw new DeviceException(Cres.get().getString("disconnected"));
      }
      
      int conversionType = getConnectionProperties().getInt(VF_CONNECTION_ENTITY_NAMES);
      String separator = FormatConverter.getEntityPartSeparator(conversionType);
      
      // The MBean id is whatever precedes the first "__", the marker
      // createFunctionNameAndFieldFormats puts before the first parameter.
      int firstIndex = fd.getName().indexOf("__");
      String beanNameHash = fd.getName().substring(0, firstIndex);
      ObjectName mbean = getMBeanById(beanNameHash);
      MBeanInfo info =  server.getMBeanInfo(mbean);
      
      MBeanOperationInfo oi = null;
      // Regenerates each operation's name and compares it with the function name; the loop does
      // not stop early, so the last match is used.
      for(MBeanOperationInfo cur : info.getOperations()){
        String currentName = createFunctionNameAndFieldFormats(mbean, cur, separator, null);
        if(Util.equals(fd.getName(), currentName)){
          oi = cur;
        }
      }
      if(oi == null){
        throw new IllegalStateException("Operation not found: " + fd.getName() + " in " + beanNameHash);
      }
      
      // The input table must have exactly one field per declared parameter, since each field is
      // matched to a parameter by position.
      if(oi.getSignature().length != parameters.getFieldCount()){
        throw new IllegalStateException("Invalid parameter count: " + oi.getSignature().length + " declared by MBean operation, " + parameters.getFieldCount() + " found");
      }
      
      Object[] params = new Object[parameters.getFieldCount()];
      // Type names from the MBean's own signature are passed to invoke so the server can tell
      // overloaded operations apart.
      String[] signature = new String[parameters.getFieldCount()];
      for(int i = 0; i < parameters.getFieldCount(); i++){
        signature[i] = oi.getSignature()[i].getType();
        Class clazz = FormatConverter.getJmxClass(signature[i]);
        
        // Array parameters arrive as a nested table in field i; primitive component types go
        // through fillPrimitiveArray, others are collected from the first column of each record
        // into an Object[].
        if(clazz != null && clazz.isArray()){
          DataTable table = parameters.rec().getDataTable(i);
          
          if(clazz.getComponentType().isPrimitive()){
            params[i] = FormatConverter.fillPrimitiveArray(clazz.getComponentType(), table);
          }else{
            List list = new LinkedList();
            for(DataRecord rec : table){
              list.add(rec.getValue(0));
            }
            
            params[i] = list.toArray();
          }
        }else{
          params[i] = parameters.rec().getValue(i);
        }
      }
      
      Object result = server.invoke(mbean, oi.getName(), params, signature);
      // Array results are converted to a table directly, which also covers functions defined with
      // no output format.
      if(result != null && result.getClass().isArray()){
        return FormatConverter.createTableFromArray(result);
      }
      // A scalar or null result goes into the first field of a table built from the function's
      // output format.
      DataTable res = new DataTable(fd.getOutputFormat(), true);
      res.rec().setValueSmart(0, result);
      return res;
    }catch(Exception ex){
      throw new DeviceException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Subscribes a JmxNotificationListener for each notification of every enabled MBean not yet
   * present in listeners, then empties the attribute cache.
   */
  public void finishSynchronization() throws DeviceException, DisconnectionException{
    try{
      List<DeviceAssetDefinition> groups = getDeviceContext().getAssets();
      // With no assets the method returns early and the attribute cache is left as it is.
      if(groups == null){
        LOG.debug("Returned 'null' assets for context:" + getDeviceContext());
        return;
      }
      for(DeviceAssetDefinition group : groups){
        if(!group.isEnabled()){
          continue;
        }
        ObjectName name = new ObjectName(group.getId());
        
        // MBeans already in the map are skipped, so repeated synchronizations do not add duplicate
        // listeners.
        if(listeners.containsKey(name)){
          continue;
        }
        
        MBeanInfo info = getMbeanInfo(group, name);
        
        if(info == null){
          continue;
        }
        
        MBeanNotificationInfo[] nots = info.getNotifications();
        for(int i = 0; i < nots.length; i++){
          int conversionType = getConnectionProperties().getInt(VF_CONNECTION_ENTITY_NAMES);
          MBeanNotificationInfo ni = nots[i];
          
          // Each listener is bound to the device context and to the same event name
          // readEventDefinitions created, so received notifications land on that event.
          JmxNotificationListener listener = new JmxNotificationListener(getDeviceContext(), FormatConverter.createEventName(info, ni, conversionType));
          try{
            server.addNotificationListener(name, listener, null, null);
          }catch(Exception ex){
            LOG.warn("Error subscribing to JMX notifications '" + ni.getName() + "' of MBean '" + name.toString() + "'", ex);
          }
          // The entry is stored whether or not the subscription succeeded, and a later
          // notification of the same MBean replaces the stored listener in the map.
          listeners.put(name, listener);
        }
      }
    }catch(Exception ex){
      throw new DeviceException(ex.getMessage(), ex);
    }
    
    // Skipped when the loop above throws, since the exception leaves the method first.
    attributeCache.clear();
  }
  
  /**
   * Returns null both when there is no server connection and when the MBean is no longer
   * registered; other JMX failures propagate to the caller.
   */
  private MBeanInfo getMbeanInfo(DeviceAssetDefinition group, ObjectName name) throws IntrospectionException, ReflectionException, IOException{
    try{
      return server != null ? server.getMBeanInfo(name) : null;
    }catch(InstanceNotFoundException ex){
      LOG.warn("MBean not available: " + group.getId() + " -- reset driver to re-read assets (MBean definitions) if necessary");
      return null;
    }
  }
  
  private Object readAttribute(ObjectName mbean, String attributeName) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException{
    Object value = server.getAttribute(mbean, attributeName);
    return value;
  }
  
  /**
   * Reverses Util.descriptionToName by scanning the MBean's attributes for the one whose converted
   * name matches; if none matches, the input is returned unchanged and used as is.
   */
  private String getRawAttributeName(ObjectName mbean, String attributeName) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException{
    for(MBeanAttributeInfo ai : server.getMBeanInfo(mbean).getAttributes()){
      if(attributeName.equals(Util.descriptionToName(ai.getName()))){
        return ai.getName();
      }
    }
    return attributeName;
  }
  
  /**
   * Scans every registered MBean, computing its id with the current mbeanNames setting, and
   * returns the first whose id equals the given one; no match throws IllegalArgumentException.
   */
  private ObjectName getMBeanById(String id) throws IOException, InstanceNotFoundException, IntrospectionException, ReflectionException{
    for(ObjectName name : server.queryNames(null, null)){
      if(id.equals(FormatConverter.createMbeanId(name, getConnectionProperties().getInt(VF_CONNECTION_ENTITY_NAMES)))){
        return name;
      }
    }
    throw new IllegalArgumentException("Cannot find MBean with ID: " + id);
  }
  
  /**
   * Uses the value cached during this synchronization if present; otherwise parses the MBean id
   * and attribute name out of the variable name and reads the attribute from the server.
   */
  private DataTable readNormalVariable(VariableDefinition vd) throws IOException, InstanceNotFoundException, IntrospectionException, ReflectionException, MBeanException, AttributeNotFoundException{
    Object value;
    if(attributeCache.containsKey(vd.getName())){
      value = attributeCache.get(vd.getName());
    }else{
      int conversionType = getConnectionProperties().getInt(VF_CONNECTION_ENTITY_NAMES);
      String separator = FormatConverter.getEntityPartSeparator(conversionType);
      
      String beanNameHash = vd.getName().substring(0, vd.getName().indexOf(separator));
      String attributeName = vd.getName().substring(vd.getName().indexOf(separator) + separator.length(), vd.getName().length());
      ObjectName mbean = getMBeanById(beanNameHash);
      
      value = readAttribute(mbean, getRawAttributeName(mbean, attributeName));
    }
    
    // The converted value is cast to DataTable, so the conversion must return a table for the
    // variable's format.
    return (DataTable)FormatConverter.convertMBeanAttributeToTableCellValue(vd.getFormat(), value, true);
  }
  
  /**
   * Returns one record per MBean matching the query, its ObjectName string in the first column,
   * then every attribute that has a field of the same converted name in the variable's format.
   */
  private DataTable readQueryVariable(String query, VariableDefinition vd) throws Exception{
    DataTable res = new DataTable(vd.getFormat());
    
    Boolean ignoreAttributesWithReadErrors = null;
    
    for(ObjectName objectName : server.queryNames(new ObjectName(query), null)){
      try{
        // The record is added before any attribute is read, so when errors are ignored a partly
        // filled record for the failing MBean remains in the result.
        DataRecord rec = res.addRecord();
        
        rec.addValue(objectName.toString());
        
        MBeanInfo info = server.getMBeanInfo(objectName);
        MBeanAttributeInfo[] attrs = info.getAttributes();
        for(int i = 0; i < attrs.length; i++){
          MBeanAttributeInfo ai = attrs[i];
          
          String fieldName = Util.descriptionToName(ai.getName());
          if(fieldName != null && vd.getFormat().hasField(fieldName)){
            Object value = readAttribute(objectName, ai.getName());
            
            FieldFormat fieldFormat = vd.getFormat().getField(fieldName);
            // For table-typed fields the field's default value supplies the nested format used for
            // conversion; other fields convert without one.
            TableFormat format = fieldFormat.getType() == 'T' ? ((DataTable)fieldFormat.getDefaultValue()).getFormat() : null;
            
            rec.setValueSmart(fieldName, FormatConverter.convertMBeanAttributeToTableCellValue(format, value, false));
          }
        }
      }catch(Exception ex){
        // The flag is read lazily, once, on the first failure, so error-free reads never touch the
        // connection properties.
        if(ignoreAttributesWithReadErrors == null){
          DataRecord connProps = getConnectionProperties();
          ignoreAttributesWithReadErrors = connProps.getBoolean(VF_CONNECTION_IGNORE_ATTRIBUTES_WITH_READ_ERRORS);
        }
        
        if(ignoreAttributesWithReadErrors){
          continue;
        }
        
        // With the flag off the first failure aborts the whole read.
        throw ex;
      }
    }
    return res;
  }
  
  /**
   * Builds the query variable's columns: the mbean column always, then one field per readable,
   * typed attribute of the sample MBean. With ignoreAttributesWithReadErrors set, each attribute
   * is read once and dropped if that read fails, so the format excludes attributes that
   * readQueryVariable could not fill.
   */
  private TableFormat createQueryVariableFormat(ObjectName objectName, boolean ignoreAttributesWithReadErrors) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException{
    MBeanInfo info = objectName != null ? server.getMBeanInfo(objectName) : null;
    TableFormat tf = new TableFormat();
    tf.addField(FieldFormat.create(FIELD_MBEAN, 'S', Lres.get().getString("mbean")));
    if(info != null){
      MBeanAttributeInfo[] attrs = info.getAttributes();
      for(int i = 0; i < attrs.length; i++){
        MBeanAttributeInfo ai = attrs[i];
        
        String fieldName = Util.descriptionToName(ai.getName());
        try{
          if(ai.isReadable() && ai.getType() != null){
            if(ignoreAttributesWithReadErrors){
              try{
                readAttribute(objectName, ai.getName());
              }catch(Exception ex){
                continue;
              }
            }
            
            Class attributeClass = FormatConverter.getJmxClass(ai.getType());
            FieldFormat ff = FormatConverter.createExtendedFieldFormat(fieldName, ai.getType(), null, attributeClass);
            // Attributes for which no field format could be created are left out of the table.
            if(ff != null){
              ff.setHelp(FormatConverter.filter(ai.getDescription()));
              
              tf.addField(ff);
            }
          }
        }catch(Exception ex){
          // One attribute failing is logged and the remaining attributes still become fields.
          LOG.warn("Error constructing format for object name: " + objectName, ex);
        }
      }
    }
    return tf;
  }
}
