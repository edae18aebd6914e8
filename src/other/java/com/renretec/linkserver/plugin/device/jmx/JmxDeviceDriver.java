/*
 * Exposes a remote JMX MBean server as a device: connect opens an RMI connector from the
 * connectionProperties variable, readAssets lists every MBean as an asset, and the
 * read*Definitions methods turn the attributes, operations and notifications of enabled MBeans
 * into variables, functions and events. Variable and function names join a numeric ID derived from
 * the ObjectName string, an underscore and a converted member name, and reads, writes and calls
 * split that name back to find the MBean and member. Attribute values read while variable
 * definitions are built are cached for the current synchronization pass and served to
 * readVariableValue. Notification listeners are registered when events are defined and are all
 * replaced on the next event definition read. Every remote call relies on the server connection
 * set by connect.
 */
package com.renretec.linkserver.plugin.device.jmx;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.Util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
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
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public class JmxDeviceDriver extends AbstractDeviceDriver
{
    public static final String LOG = "ag.device.jmx";

    // Variables
    private static final String VF_CONNECTION_PROPERTIES_HOST = "host";
    /**
     * Field names of the connection-properties record; connect and readVariableDefinitions read
     * values by these keys, so they must match the format built below.
     */
    private static final String VF_CONNECTION_PROPERTIES_PORT = "port";
    private static final String VF_CONNECTION_PROPERTIES_USERNAME = "username";
    private static final String VF_CONNECTION_PROPERTIES_PASSWORD = "password";
    private static final String VF_CONNECTION_IGNORE_ATTRIBUTES_WITH_READ_ERRORS = "ignoreAttributesWithReadErrors";
    
    // Events
    public static final TableFormat EFT_JMX = new TableFormat(1, 1);
    
    /**
     * Fields are added in the exact order in which JmxNotificationListener appends values
     * (timestamp, type, sequence number, message, source, user data), so reordering them here
     * misaligns every fired event record.
     */
    static
    {
        EFT_JMX.addField("<timestamp><D><D=" + Cres.get().getString("timestamp") + ">");
        EFT_JMX.addField("<type><S><D=" + Cres.get().getString("type") + ">");
        EFT_JMX.addField("<sequenceNumber><L><D=" + Lres.get().getString("sequenceNumber") + ">");
        EFT_JMX.addField("<message><S><F=N><D=" + Cres.get().getString("message") + ">");
        EFT_JMX.addField("<source><S><F=N><D=" + Cres.get().getString("source") + ">");
        EFT_JMX.addField("<userData><S><F=N><D=" + Lres.get().getString("userData") + ">");
    }

    private static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);
    
    /**
     * The port field gets the port validator; ignoreAttributesWithReadErrors is a boolean
     * consulted each time variable definitions are built.
     */
    static
    {
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_HOST + "><S><D=" + Cres.get().getString("ipOrHost") + ">"));
        final FieldFormat ff = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_PORT + "><I><A=9000><D=" + Cres.get().getString("port") + ">");
        ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
        VFT_CONNECTION_PROPERTIES.addField(ff);
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_USERNAME + "><S><D=" + Cres.get().getString("username") + ">"));
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_PASSWORD + "><S><D=" + Cres.get().getString("password") + ">"));

        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_IGNORE_ATTRIBUTES_WITH_READ_ERRORS + "><B><A=1><D=" + Lres.get().getString(VF_CONNECTION_IGNORE_ATTRIBUTES_WITH_READ_ERRORS) + ">"));
    }

    public static final String DEVICE_TYPE = "jmx";
    
    /**
     * Joins the MBean ID and the member name in variable and function names; parsers split at its
     * first occurrence, which works because IDs are decimal digits.
     */
    private static final String ENTITY_PART_SEPARATOR = "_";

    /**
     * Set by connect from the connector; null until the first successful connect, and
     * executeFunction reports the device disconnected while it is null.
     */
    private MBeanServerConnection server;

    /**
     * Connector that provides the current server connection.
     */
    private JMXConnector connector;

    /**
     * Notification listeners registered on the server, with the MBean each is registered on.
     */
    private final Map<JmxNotificationListener, ObjectName> listeners = new IdentityHashMap<>();
    
    /**
     * Attribute values read while building variable definitions, keyed by variable name and kept
     * from startSynchronization until finishSynchronization, so readVariableValue in the same pass
     * needs no second remote read.
     */
    private final Map<String, Object> attributeCache = new LinkedHashMap<>();

    public JmxDeviceDriver()
    {
        super(Lres.get().getString("jmx"), Lres.get().getString("jmxFull"), VFT_CONNECTION_PROPERTIES);
    }

    @Override
    public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
    {
        super.setupDeviceContext(deviceContext);

        // 3600000 ms is one hour between synchronizations by default.
        deviceContext.setDefaultSynchronizationPeriod(3600000l);

        VariableDefinition vd = new VariableDefinition("connectionProperties", VFT_CONNECTION_PROPERTIES, true, true, Cres.get().getString("connectionProperties"), "access");
        vd.setIconId("var_connection");
        vd.setHelpId("ls_drivers_jmx");
        // Only holders of manager permissions may change the connection settings, which include
        // the password.
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        deviceContext.addVariableDefinition(vd);

        deviceContext.setDeviceType(DEVICE_TYPE);
    }

    @Override
    public void startSynchronization() throws DeviceException
    {
        super.startSynchronization();

        // Emptied at the start of every pass so values from an earlier pass are never served.
        attributeCache.clear();
    }

    @Override
    public void connect() throws DeviceException
    {

        try
        {
            final DataRecord connProps = getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec();
            String host = connProps.getString(VF_CONNECTION_PROPERTIES_HOST);
            int port = connProps.getInt(VF_CONNECTION_PROPERTIES_PORT);
            String username = connProps.getString(VF_CONNECTION_PROPERTIES_USERNAME);
            String password = connProps.getString(VF_CONNECTION_PROPERTIES_PASSWORD);
            // Credentials go under the standard jmx.remote.credentials environment key as a
            // two-element array, username first.
            String[] credentials = new String[] { username, password };
            Map<String, String[]> props = new HashMap<String, String[]>();
            props.put("jmx.remote.credentials", credentials);
            // Host and port fill the RMI registry form of a JMX service URL ending in /jmxrmi; the
            // registry is looked up on the configured port of the given host.
            JMXServiceURL address = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + String.valueOf(port) + "/jmxrmi");
            // A previous connector is closed before it is replaced; a failure to close is only
            // logged, so reconnecting still proceeds.
            if (connector != null)
            {
                try
                {
                    connector.close();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(LOG).warn("Error closing previous JMX connection", ex);
                }
            }
            connector = JMXConnectorFactory.connect(address, props);
            this.server = connector.getMBeanServerConnection();

            // super.connect is reached only after the connector and server are set; any failure
            // before it skips it.
            super.connect();
        }
        catch (Exception ex)
        {
            // Every failure, including a bad address or refused credentials, surfaces as a
            // DeviceException carrying the cause's message.
            throw new DeviceException(ex.getMessage(), ex);
        }

    }

    @Override
    public boolean isUsesAssets()
    {
        return true;
    }

    @Override
    public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException
    {
        try
        {
            List<DeviceAssetDefinition> groups = new LinkedList<DeviceAssetDefinition>();
            // Querying with two nulls lists every registered MBean.
            for (ObjectName name : server.queryNames(null, null))
            {
                MBeanInfo info = server.getMBeanInfo(name);
                // The asset ID is the full ObjectName string, later parsed back with new
                // ObjectName; the label appends the MBean description with whitespace runs
                // collapsed, so "Heap\n   usage" becomes "Heap usage".
                DeviceAssetDefinition def = new DeviceAssetDefinition(name.toString(), name.toString() + (info.getDescription() != null ? (" (" + info.getDescription().replaceAll("\\s+", " ") + ")") : ""));
                groups.add(def);
            }

            // Sorted by the natural ordering of DeviceAssetDefinition.
            Collections.sort(groups);
            return groups;
        }
        catch (Exception ex)
        {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException
    {
        try
        {
            final DataRecord connProps = getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec();
            boolean ignoreAttributesWithReadErrors = connProps.getBoolean(VF_CONNECTION_IGNORE_ATTRIBUTES_WITH_READ_ERRORS);

            List<VariableDefinition> res = new LinkedList<VariableDefinition>();
            for (DeviceAssetDefinition group : groups)
            {
                if (!group.isEnabled()) continue;
                // Group IDs are ObjectName strings from readAssets; a malformed one throws and
                // aborts the whole call through the outer catch.
                ObjectName name = new ObjectName(group.getId());
                MBeanInfo info = getMbeanInfo(group, name);
                // Null means the MBean was unregistered after assets were read; it is skipped
                // instead of failing the whole read.
                if (info == null) continue;
                MBeanAttributeInfo[] attrs = info.getAttributes();
                for (int i = 0; i < attrs.length; i++)
                {
                    MBeanAttributeInfo ai = attrs[i];
                    // With an MBean ID of 12345, the name becomes 12345, an underscore, then the
                    // attribute name as converted by Util.descriptionToName.
                    String varName = createMbeanId(name) + ENTITY_PART_SEPARATOR + Util.descriptionToName(ai.getName());

                    try {
                        // The value is read now, so building definitions doubles as the first read
                        // of the pass; if the read fails and the flag is set the attribute gets no
                        // definition, otherwise the definition is still built and a later read
                        // goes to the server.
                        Object value = readAttribute(name, ai.getName());

                        attributeCache.put(varName, value);
                    } catch (Exception ex) {
                        if(ignoreAttributesWithReadErrors) {
                            continue;
                        }
                    }

                    try {
                        boolean readable = ai.isReadable();
                        boolean writable = ai.isWritable();
                        Class attributeClass = getJmxClass(ai.getType());
                        // Composite attributes get a null format because their values are turned
                        // into nested tables at read time; arrays and scalars get a format from
                        // createTableFormat.
                        TableFormat format = isComposite(attributeClass) ? null : createTableFormat(ai.getName(), ai.getType());
                        // A null or read-only format forces the variable read-only, whatever the
                        // MBean declares.
                        if (format == null || format.isReadonly()) writable = false;
                        // Grouped by MBean class name and ObjectName, with newlines and tabs
                        // removed from the latter.
                        String groupDescription = info.getClassName() + "|" + filter(name.toString());
                        String groupName = ContextUtils.createGroup("remote", groupDescription);
                        VariableDefinition def = new VariableDefinition(varName, format, readable, writable, ai.getName(), groupName);

                        String varHelp = filter(ai.getDescription());
                        def.setHelp(varHelp);
                        res.add(def);
                    } catch (Exception ex) {
                        // A failure on one attribute is logged and drops only that attribute.
                        Logger.getLogger(LOG).warn("Error constructing definition for attribute '" + ai.getName() + "' of MBean '" + name.toString() + "'", ex);
                    }
                }
            }

            return res;
        }
        catch (Exception ex)
        {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException
    {
        try
        {
            List<FunctionDefinition> res = new LinkedList<FunctionDefinition>();
            for (DeviceAssetDefinition group : groups)
            {
                if (!group.isEnabled()) continue;
                ObjectName name = new ObjectName(group.getId());
                MBeanInfo info = getMbeanInfo(group, name);
                if (info == null) continue;
                MBeanOperationInfo[] ops = info.getOperations();
                for (int i = 0; i < ops.length; i++)
                {
                    MBeanOperationInfo oi = ops[i];

                    try {
                        // One input field per declared parameter, in signature order, which
                        // executeFunction relies on when it maps fields to arguments by index.
                        TableFormat inf = new TableFormat(1, 1);

                        for (int j = 0; j < oi.getSignature().length; j++)
                        {
                            MBeanParameterInfo pi = oi.getSignature()[j];
                            FieldFormat ff = createFieldFormat(pi.getName(), pi.getType(), false);
                            ff.setDescription(pi.getDescription());

                            inf.addField(ff);
                        }

                        // Output is a single record with one field named after the operation and
                        // typed by its return type.
                        TableFormat outf = new TableFormat(1, 1, createFieldFormat(Util.descriptionToName(oi.getName()), oi.getReturnType(), false));
                        String funcName = createMbeanId(name) + ENTITY_PART_SEPARATOR + Util.descriptionToName(oi.getName());
                        String groupDescription = info.getClassName() + "|" + filter(name.toString());
                        String groupName = ContextUtils.createGroup("remote", groupDescription);
                        String funcDesc = filter(oi.getDescription());
                        // An operation without a usable description is labelled with its own name.
                        if (funcDesc == null || funcDesc.length() == 0) funcDesc = oi.getName();
                        FunctionDefinition def = new FunctionDefinition(funcName, inf, outf, funcDesc, groupName);
                        res.add(def);
                    } catch (Exception ex) {
                        // A failure on one operation is logged and drops only that operation.
                        Logger.getLogger(LOG).warn("Error constructing definition for operation '" + oi.getName() + "' of MBean '" + name.toString() + "'", ex);
                    }
                }
            }

            return res;
        }
        catch (Exception ex)
        {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException
    {
        try
        {
            // Listeners from a previous definition read are removed first so repeated reads do not
            // leave duplicates registered; removal errors, such as a vanished MBean, are logged at
            // debug level only, and the map is cleared either way.
            for (Map.Entry<JmxNotificationListener, ObjectName> entry : listeners.entrySet())
            {
                try
                {
                    server.removeNotificationListener(entry.getValue(), entry.getKey());
                }
                catch (Exception ex)
                {
                    Logger.getLogger(LOG).debug("Error removing notification listener from MBean '" + entry.getValue() + "'", ex);
                }
            }
            listeners.clear();

            List<EventDefinition> res = new LinkedList<EventDefinition>();
            for (DeviceAssetDefinition group : groups)
            {
                if (!group.isEnabled()) continue;
                ObjectName name = new ObjectName(group.getId());
                MBeanInfo info = getMbeanInfo(group, name);
                if (info == null) continue;
                MBeanNotificationInfo[] nots = info.getNotifications();
                for (int i = 0; i < nots.length; i++)
                {
                    MBeanNotificationInfo ni = nots[i];

                    try {
                        // Event names come from the MBean class name and the notification name,
                        // not from the MBean ID used for variables and functions.
                        String evtName = Util.descriptionToName(info.getClassName()) + "_" + Util.descriptionToName(ni.getName());
                        String evtDesc = ni.getDescription();
                        evtDesc = filter(evtDesc);
                        EventDefinition def = new EventDefinition(evtName, EFT_JMX, evtDesc, "default");
                        JmxNotificationListener listener = new JmxNotificationListener(getDeviceContext(), def.getName());
                        // Registered with no filter and no handback, so the listener receives
                        // every notification the MBean emits; it is remembered only after
                        // registration succeeds.
                        server.addNotificationListener(name, listener, null, null);
                        listeners.put(listener, name);
                        res.add(def);
                    } catch (Exception ex) {
                        // A failure on one notification is logged and drops only that event.
                        Logger.getLogger(LOG).warn("Error constructing definition for notification '" + ni.getName() + "' of MBean '" + name.toString() + "'", ex);
                    }
                }
            }

            return res;
        }
        catch (Exception ex)
        {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException
    {
        try
        {
            Object value;
            // A hit means the value was read while definitions were built in this pass;
            // containsKey rather than a null check lets a cached null be served too.
            if (attributeCache.containsKey(vd.getName())) {
                value = attributeCache.get(vd.getName());
            } else {
                // For a name such as 12345_HeapUsage, indexOf finds the separator at 5, giving ID
                // 12345 and attribute part HeapUsage; any later underscores stay in the attribute
                // part.
                final String beanNameHash = vd.getName().substring(0, vd.getName().indexOf(ENTITY_PART_SEPARATOR));
                final String attributeName = vd.getName().substring(vd.getName().indexOf(ENTITY_PART_SEPARATOR) + ENTITY_PART_SEPARATOR.length(), vd.getName().length());
                final ObjectName mbean = getMBeanById(beanNameHash);
                // The converted name is mapped back to the MBean's own attribute name before the
                // remote read.
                value = readAttribute(mbean, getRawAttributeName(mbean, attributeName));
            }
            // Composite values become a nested table built from their own keys and return before
            // vd.getFormat() is used, which matters because composite attributes were defined with
            // a null format.
            if (value != null && (value instanceof CompositeData)) return compositeValueToTable(value);
            DataTable res = new DataTable(vd.getFormat());
            // Arrays fill one record per element only when the format allows more than one record:
            // three elements give three records, each with its value in field 0.
            if (value != null && value.getClass().isArray() && !vd.getFormat().isSingleRecord())
            {
                for (int i = 0; i < Array.getLength(value); i++)
                {
                    DataRecord rec = res.addRecord();
                    Object elementValue = Array.get(value, i);
                    if (elementValue != null && (elementValue instanceof CompositeData)) elementValue = compositeValueToTable(elementValue);
                    rec.setValueSmart(0, elementValue);
                }

                return res;
            }

            DataRecord rec = res.addRecord();
            // A format with no fields yields one empty record.
            if (rec.getFormat().getFieldCount() > 0) rec.setValueSmart(0, value);
            return res;
        }
        catch (Exception ex)
        {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException
    {
        try
        {
            // Splits the name the same way readVariableValue does.
            final String beanNameHash = vd.getName().substring(0, vd.getName().indexOf(ENTITY_PART_SEPARATOR));
            final String attributeName = vd.getName().substring(vd.getName().indexOf(ENTITY_PART_SEPARATOR) + ENTITY_PART_SEPARATOR.length(), vd.getName().length());
            final ObjectName mbean = getMBeanById(beanNameHash);
            // value.get() supplies the new value, sent under the MBean's own attribute name.
            server.setAttribute(mbean, new Attribute(getRawAttributeName(mbean, attributeName), value.get()));
        }
        catch (Exception ex)
        {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
    {
        try
        {
            // server is null before the first connect.
            if (server == null) throw new DeviceException(Cres.get().getString("disconnected"));

            final String beanNameHash = fd.getName().substring(0, fd.getName().indexOf(ENTITY_PART_SEPARATOR));
            final String operationName = fd.getName().substring(fd.getName().indexOf(ENTITY_PART_SEPARATOR) + ENTITY_PART_SEPARATOR.length(), fd.getName().length());
            final ObjectName mbean = getMBeanById(beanNameHash);

            MBeanInfo info = server.getMBeanInfo(mbean);
            MBeanOperationInfo oi = null;
            // Operations are matched by converted name; the loop does not stop early, so if
            // several converted names match, the last one is used.
            for (MBeanOperationInfo cur : info.getOperations())
            {
                if (Util.descriptionToName(cur.getName()).equals(operationName)) oi = cur;
            }

            if (oi == null) throw new IllegalStateException("Operation not found: " + operationName + " in " + beanNameHash);

            // The parameter table needs exactly one field per declared parameter: a two-parameter
            // operation with a three-field table is rejected.
            if (oi.getSignature().length != parameters.getFieldCount())
            {
                throw new IllegalStateException("Invalid parameter count: " + oi.getSignature().length + " declared by MBean operation, " + parameters.getFieldCount() + " found");
            }

            Object[] params = new Object[parameters.getFieldCount()];
            String[] signature = new String[parameters.getFieldCount()];
            // Arguments come from the first record by field index, and the signature strings are
            // the declared parameter types, so the server can select the matching overload.
            for (int i = 0; i < parameters.getFieldCount(); i++)
            {
                params[i] = parameters.rec().getValue(i);
                signature[i] = oi.getSignature()[i].getType();
            }

            Object result = server.invoke(mbean, oi.getName(), params, signature);
            DataTable res = new DataTable(fd.getOutputFormat(), true);
            // The result goes into field 0 of a fresh output table.
            res.rec().setValueSmart(0, result);
            return res;
        }
        catch (Exception ex)
        {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public void finishSynchronization() throws DeviceException
    {
        // Empties the cache so no value outlives the pass.
        attributeCache.clear();
    }

    private MBeanInfo getMbeanInfo(DeviceAssetDefinition group, ObjectName name) throws IntrospectionException, ReflectionException, IOException
    {
        try
        {
            // Only InstanceNotFoundException is turned into a warning and null; other errors reach
            // the caller's outer catch.
            return server.getMBeanInfo(name);
        }
        catch (InstanceNotFoundException ex)
        {
            Logger.getLogger(JmxDeviceDriver.LOG).warn("MBean not available: " + group.getId() + " -- reset driver to re-read assets (MBean definitions) if necessary");
            return null;
        }
    }

    private boolean isComposite(Class attributeClass)
    {
        if (attributeClass != null && CompositeData.class.isAssignableFrom(attributeClass)) return true;

        return false;
    }

    private TableFormat createTableFormat(String name, String type)
    {
        FieldFormat ff = createFieldFormat(name, type, true);
        Class attributeClass = getJmxClass(type);
        int minRecords = 1;
        int maxRecords = 1;
        // Array types allow zero to Integer.MAX_VALUE records, one per element; every other type,
        // including unresolved ones, gets exactly one record.
        if (attributeClass != null && attributeClass.isArray())
        {
            minRecords = 0;
            maxRecords = Integer.MAX_VALUE;
        }

        return new TableFormat(minRecords, maxRecords, ff);
    }

    private Class getJmxClass(String type)
    {
        Class attributeClass = null;
        // Only names containing a dot are loaded, so primitive names such as int give null without
        // an attempt; class names that cannot be loaded are logged and also give null.
        if (type.contains("."))
        {
            try
            {
                attributeClass = Class.forName(type);
            }
            catch (ClassNotFoundException ex)
            {
                Logger.getLogger(JmxDeviceDriver.LOG).warn("Unsupported MBean attribute class: " + type);
            }
        }

        return attributeClass;
    }

    private FieldFormat createFieldFormat(String name, String type, boolean forVariable)
    {
        FieldFormat ff;
        Class clazz = getJmxClass(type);
        // An array uses the format of its component type: for [Ljava.lang.String; the recursion
        // continues with java.lang.String, and createTableFormat sets the record count instead.
        if (clazz != null && clazz.isArray()) return createFieldFormat(name, clazz.getComponentType().getCanonicalName(), forVariable);
        if (isComposite(clazz))
        {
            // A composite gets a field created with type 'T', which receives the nested table
            // built by compositeValueToTable.
            ff = FieldFormat.create(name, 'T');
        }
        else
        {
            try
            {
                ff = DataTableUtils.createFieldFormat(name, type);
            }
            catch (Exception ex)
            {
                // Types the table library cannot map fall back to a String field, which is marked
                // read-only when it describes a variable.
                ff = DataTableConversion.createFieldFormat(name, String.class);
                if (forVariable) ff.setReadonly(true);
            }
        }

        if (ff.getType() == 'S')
        {
            ff.setEditor("textarea");
            ff.setEditorOptions("120");
        }

        // Every field is nullable, and its default is set to the type's not-null default.
        ff.setNullable(true);
        ff.setDefault(ff.getNotNullDefault());

        return ff;
    }

    private DataTable compositeValueToTable(Object value)
    {
        CompositeData cd = (CompositeData) value;
        TableFormat format = new TableFormat(1, 1);
        for (Object key : cd.getCompositeType().keySet())
        {
            String fieldName = key.toString();
            Object fieldValue = cd.get(fieldName);
            // The field type comes from the runtime class of the value, or from the declared open
            // type's class name when the value is null; a MemoryUsage composite with keys
            // committed, init, max and used yields four fields.
            String fieldType = fieldValue != null ? fieldValue.getClass().getName() : cd.getCompositeType().getType(fieldName).getClassName();
            format.addField(createFieldFormat(fieldName, fieldType, true));
        }

        DataRecord rec = new DataRecord(format);
        // A second pass fills the values, and nested composites recurse into their own tables.
        for (FieldFormat ff : format)
        {
            Object fv = cd.get(ff.getName());
            if (fv != null && (fv instanceof CompositeData)) fv = compositeValueToTable(fv);
            rec.setValueSmart(ff.getName(), fv);
        }

        return rec.wrap();
    }

    private String filter(String description)
    {
        if (description != null)
        {
            // Newlines and tabs are deleted, not replaced with spaces, so "Heap\tsize" becomes
            // "Heapsize"; null passes through unchanged.
            description = description.replace("\n", "");
            description = description.replace("\t", "");
        }

        return description;
    }

    private Object readAttribute(ObjectName mbean, String attributeName) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException {
        Object value = server.getAttribute(mbean, attributeName);
        return value;
    }

    private String getRawAttributeName(ObjectName mbean, String convertedName) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
        for (MBeanAttributeInfo ai : server.getMBeanInfo(mbean).getAttributes())
        {
            // Scans the MBean's attributes for the one whose converted name matches; if none does,
            // the converted name itself is returned and the remote call decides.
            if (Util.descriptionToName(ai.getName()).equals(convertedName)) return ai.getName();
        }
        return convertedName;
    }

    private ObjectName getMBeanById(String id) throws IOException, InstanceNotFoundException, IntrospectionException, ReflectionException {
        // Every lookup queries all MBean names and recomputes their IDs; no match throws
        // IllegalArgumentException, which callers wrap in DeviceException.
        for (final ObjectName name : server.queryNames(null, null))
        {
            if (id.equals(createMbeanId(name))) return name;
        }
        throw new IllegalArgumentException("Cannot find MBean with ID: " + id);
    }

    private String createMbeanId(ObjectName name) {
        // Decimal absolute value of the hash code of the ObjectName string, so the ID holds no
        // underscore and the same ObjectName always maps to the same ID.
        return String.valueOf(Math.abs(name.toString().hashCode()));
    }
}
