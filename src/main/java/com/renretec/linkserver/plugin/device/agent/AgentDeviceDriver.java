/*
 * Connects the server to remote agents: a socket server thread accepts agent connections, and each
 * agent device is bound to an AgentController whose root context acts as the proxy for reads,
 * writes, function calls and events. Global configuration (port, timeouts, auto registration)
 * lives in one single-record variable, and changing it rebuilds and restarts the socket server
 * thread. A synchronization pass runs shouldSynchronize, which caches the proxy and the
 * parameters, then connect, the definition and value readers, and finally finishSynchronization,
 * which writes collected modification times back to the agent. Writes to multi-record tables go
 * record by record and are checked with AgentHelper's table hash, falling back to a full table
 * replace.
 */
package com.renretec.linkserver.plugin.device.agent;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.communication.AbstractSocketServerThread;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

public class AgentDeviceDriver extends AbstractDeviceDriver
{
    // Driver type ID
    public static final String ID = "com.renretec.linkserver.plugin.device.agent";

    // Configuration variables
    public static final String V_CONFIG = "config";

    public static final String VF_CONFIG_COMMAND_TIMEOUT = "commandTimeout";
    public static final String VF_CONFIG_BROADCAST_COMMAND_TIMEOUT = "broadcastCommandTimeout";
    public static final String VF_CONFIG_PORT = "port";
    public static final String VF_CONFIG_AUTO_REGISTRATION = "autoRegistration";

    /**
     * Default port of the agent socket server, used as the default of the port field below.
     */
    public static final int DEFAULT_PORT = 6480;
    /**
     * Defaults of the two timeout fields: 2000 for broadcast access and 20 * 1000 = 20000 for
     * every other command; getTimeout picks between them.
     */
    public static final long DEFAULT_BROADCAST_TIMEOUT = 2000L;
    public static final long DEFAULT_TIMEOUT = 20 * 1000;

    /**
     * Format of the global config variable, limited to exactly one record and filled with fields
     * by the static block below.
     */
    private static final TableFormat VFT_CONFIG = new TableFormat(1, 1);

    static
    {
        // Integer port field defaulting to DEFAULT_PORT, checked by the shared port validator.
        FieldFormat ff = FieldFormat.create("<" + VF_CONFIG_PORT + "><I><A=" + DEFAULT_PORT + "><D=" + Lres.get().getString("loginPort") + ">");
        ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
        VFT_CONFIG.addField(ff);
        // Both timeout fields are long values limited to the range 1 through Integer.MAX_VALUE, so
        // a zero or negative timeout fails validation.
        VFT_CONFIG.addField(
                "<" + VF_CONFIG_COMMAND_TIMEOUT + "><L><A=" + DEFAULT_TIMEOUT + "><D=" + Lres.get().getString("commandTimeout") +
                        "><E=" + "period" + "><V=<L=1 " + Integer.MAX_VALUE + ">>");

        VFT_CONFIG.addField(
                "<" + VF_CONFIG_BROADCAST_COMMAND_TIMEOUT + "><L><A=" + DEFAULT_BROADCAST_TIMEOUT + "><D=" + Lres.get().getString("broadcastCommandTimeout") +
                        "><E=" + "period" + "><V=<L=1 " + Integer.MAX_VALUE + ">>");
        VFT_CONFIG.addField("<" + VF_CONFIG_AUTO_REGISTRATION + "><B><A=1><D=" + Lres.get().getString("autoRegistration") + ">");
    }

    public static final String DEVICE_TYPE_DESCRIPTION = Lres.get().getString("agent");

    // Connection properties variables
    public static final String VF_CONNECTION_PROPERTIES_PASSWORD = "password";

    /**
     * Single-record format holding the agent password, used as the driver's connection properties
     * format and for each device's connectionProperties variable.
     */
    private static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);

    static
    {
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_PASSWORD + "><S><D=" + Cres.get().getString("password") + ">"));
    }

    /**
     * Name of the agent-side variable reporting per-variable modification times, and its two
     * fields: the variable name and its modification time.
     */
    private static final String RVF_MODTIME_MODTIME = "modtime";
    private static final String RVF_MODTIME_VARIABLE = "variable";

    private static final String RV_MODTIME = "modtime";

    /**
     * Created in globalInit and rebuilt by ConfigSetter on each config change; stays null if
     * globalInit fails before creating it.
     */
    private AbstractSocketServerThread agentsServerThread;
    /**
     * Agent link bound to this device; while it is null, fetchProxy returns null and
     * shouldSynchronize skips the pass.
     */
    private AgentController controller;
    private String description;

    // cached values

    private Context<Context, ?> proxy;
    /**
     * Times read from the agent's modtime variable in readVariableDefinitions, or null when the
     * agent has no such variable; both tables are cleared in startSynchronization.
     */
    private DataTable modificationTimes;
    /**
     * Times collected during this pass for variables the agent already reports, sent back to the
     * agent in finishSynchronization.
     */
    private DataTable newModificationTimes;

    /**
     * Parameters of the current pass, stored by shouldSynchronize and read by
     * finishSynchronization.
     */
    private SynchronizationParameters parameters;

    public AgentDeviceDriver()
    {
        super(Lres.get().getString("agent"), VFT_CONNECTION_PROPERTIES);
    }

    @Override
    public void globalInit(Context rootContext) throws PluginException
    {
        try
        {
            // The config variable is readable and writable; its custom setter restarts the socket
            // server so a new port or timeout takes effect.
            VariableDefinition cvd = new VariableDefinition(V_CONFIG, VFT_CONFIG, true, true,
                    Lres.get().getString("agentsGlobalConfig"), "default");
            cvd.setSetter(new ConfigSetter());
            cvd.setHelpId("ls_drivers_agent");
            // The config context must exist before createAgentsServerThread, which reads the port,
            // timeout and auto registration values from it.
            createGlobalConfigContext(rootContext, false, cvd);
            createAgentsServerThread();

            // Registers the discovery context under the server root; globalStart then makes it
            // visible in each devices context.
            Server.getContextManager().getRoot().addChild(new DiscoveryContext<>(this));
        }
        catch (Exception ex)
        {
            throw new PluginException(ex);
        }
    }

    /**
     * Builds, without binding or starting, a new AgentsServerThread from the stored config record;
     * globalStart binds and starts it.
     */
    private void createAgentsServerThread() throws ContextException, IOException
    {
        DataRecord config = getGlobalConfigContext().getVariable(V_CONFIG, Server.getCallerController()).rec();
        int port = config.getInt(VF_CONFIG_PORT);
        long commandTimeout = config.getLong(VF_CONFIG_COMMAND_TIMEOUT);
        boolean autoRegistration = config.getBoolean(VF_CONFIG_AUTO_REGISTRATION);
        this.agentsServerThread = new AgentsServerThread(port, commandTimeout, autoRegistration);
    }

    @Override
    public void globalStart() throws PluginException
    {
        // Every devices context matching the wildcard mask gets its discovery child made visible.
        List<Context> devicesContexts = ContextUtils.expandMaskToContexts(ContextUtils.devicesContextPath("*"), Server.getContextManager(),
                Server.getCallerController());

        for (Context con : devicesContexts)
        {
            ServerContext devicesContext = (ServerContext) con;
            devicesContext.addVisibleChild("discovery");
        }

        try
        {
            // Binding before starting means a busy or invalid port fails the plugin start with a
            // PluginException instead of failing inside the thread.
            agentsServerThread.bind();
        }
        catch (IOException ex)
        {
            throw new PluginException(ex.getMessage(), ex);
        }

        agentsServerThread.start();
    }

    @Override
    public void globalStop() throws PluginException
    {
        // Guards the case where globalInit failed before the thread was created.
        if (this.agentsServerThread != null)
        {
            this.agentsServerThread.shutdown();
        }
    }

    @Override
    public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
    {
        super.setupDeviceContext(deviceContext);
        deviceContext.setDefaultSynchronizationPeriod(180000);
        VariableDefinition vd = new VariableDefinition("connectionProperties", VFT_CONNECTION_PROPERTIES, true, true,
                Cres.get().getString("connectionProperties"), "access");
        vd.setIconId("var_connection");
        // Only manager permissions may change the agent password.
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        vd.setHelpId("ls_drivers_agent");
        deviceContext.addVariableDefinition(vd);
    }

    @Override
    public boolean shouldSynchronize(SynchronizationParameters parameters)
    {
        // Caching both here is what later steps rely on: the definition readers and
        // finishSynchronization use proxy directly, and finishSynchronization reads parameters.
        // Returning false when no agent is attached skips the whole pass.
        this.parameters = parameters;
        this.proxy = fetchProxy();
        return proxy != null;
    }

    @Override
    public void connect() throws DeviceException
    {
        try
        {
            // With no agent attached this returns without calling super.connect.
            if (proxy == null)
            {
                return;
            }

            // Device type and description are copied from the agent, then the server-side
            // description is refreshed to show them.
            getDeviceContext().setDeviceType(proxy.getType());
            setDescription(proxy.getDescription());
            ((DefaultDeviceContext) getDeviceContext()).updateDescription();

            // Update the time on the device if the device has standard 'date' variable

            if (proxy.getVariableDefinition("date") != null)
            {
                // Agents exposing a date variable get their clock set to the server's current time
                // on each connect.
                proxy.setVariable("date", new Object[]
                        {
                                new Date()
                        });
            }

            // Grab history if present

            if (proxy.getFunctionDefinition("getHistory") != null)
            {
                // getHistory is called repeatedly, storing each returned record (variable,
                // timestamp, value table) as a historical value, until a call returns an empty
                // table.
                do
                {
                    DataTable history = proxy.callFunction("getHistory");
                    for (DataRecord rec : history)
                    {
                        String variable = rec.getString("variable");
                        Date timestamp = rec.getDate("timestamp");
                        DataTable value = rec.getDataTable("value");
                        getDeviceContext().processHistoricalValue(variable, timestamp, value);
                    }

                    if (history.getRecordCount() <= 0)
                        break;
                }
                while (true);
            }

            // Subscribing to updated only after history has been replayed keeps asynchronous
            // updates from arriving before the historical values.
            proxy.addEventListener("updated", updateListener);
        }
        catch (Exception ex)
        {
            // When the root cause is a dropped agent link, the controller is cleared so no
            // disconnect is attempted on it; for other failures the controller is disconnected
            // before the error is rethrown.
            if (Util.getRootCause(ex) instanceof DisconnectionException)
            {
                controller = null;
            }

            if (controller != null)
            {
                try
                {
                    controller.disconnect();
                }
                catch (Exception ex1)
                {
                    // A failing disconnect is reported with the original connect error's message
                    // and cause, not the disconnect error.
                    throw new DeviceException(ex.getMessage(), ex);
                }
            }

            throw new DeviceException(ex);
        }

        super.connect();
    }

    @Override
    public void startSynchronization() throws DeviceException
    {
        super.startSynchronization();
        // Clearing both tables means a pass whose agent lacks the modtime variable falls back to
        // the base class times instead of reusing a previous pass's values.
        modificationTimes = null;
        newModificationTimes = null;
    }

    @Override
    public void disconnect() throws DeviceException
    {
        // The agent link is closed before the base class disconnect runs; a failure here skips
        // super.disconnect.
        if (controller != null)
        {
            try
            {
                controller.disconnect();
            }
            catch (Exception ex)
            {
                throw new DeviceException(ex.getMessage(), ex);
            }
        }

        super.disconnect();
    }

    @Override
    public boolean isUseDeviceSideValuesCache() {
        return true;
    }

    @Override
    public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
    {
        // Modification times are loaded first so getVariableModificationTime can answer for the
        // variables returned here during the same pass.
        readModificationTimes();
        return AgentHelper.createVariables(getDeviceContext(), proxy);
    }

    private void readModificationTimes() throws ContextException
    {
        // Agents without a modtime variable leave both tables null, so modification times then
        // come from the base class.
        if (proxy.getVariableDefinition(RV_MODTIME) != null)
        {
            modificationTimes = proxy.getVariable(RV_MODTIME);
            // Empty table in the agent's own format, filled by updateVariableModificationTime.
            newModificationTimes = new DataTable(modificationTimes.getFormat());
        }
    }

    @Override
    public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException
    {
        try
        {
            List<FunctionDefinition> functions = new LinkedList<>();

            // Only functions in the agent's remote group are exposed, each as a clone.
            for (FunctionDefinition fd : proxy.getFunctionDefinitions("remote"))
            {
                functions.add(fd.clone());
            }

            return functions;
        }
        catch (Exception ex)
        {
            // An IOException at the root is reported as a DisconnectionException so the caller
            // treats it as a lost link; any other failure becomes a DeviceException.
            if (Util.getRootCause(ex) instanceof IOException)
            {
                throw new DisconnectionException(ex.getMessage(), ex);
            }

            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<EventDefinition> readEventDefinitions() throws ContextException, DeviceException, DisconnectionException
    {
        try
        {
            List<EventDefinition> events = new LinkedList<>();

            // Each remote event definition is cloned for the device, and proxyListener is
            // subscribed so the agent's event is re-fired on the device context.
            for (EventDefinition ed : proxy.getEventDefinitions("remote"))
            {
                EventDefinition clone = ed.clone();
                events.add(clone);

                // Subscribe to events proxying
                proxy.addEventListener(ed.getName(), proxyListener);
            }

            return events;
        }
        catch (Exception ex)
        {
            if (Util.getRootCause(ex) instanceof IOException)
            {
                throw new DisconnectionException(ex.getMessage(), ex);
            }

            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException
    {
        try
        {
            // A fresh lookup means reads fail with the agentNotAvail message as soon as the
            // controller is cleared, even in the middle of a pass.
            Context proxy = getProxy();
            return proxy.getVariable(vd.getName());
        }
        catch (Exception ex)
        {
            // Both a lost socket and a disconnection reported by the agent link become a
            // DisconnectionException.
            if (Util.getRootCause(ex) instanceof IOException ||
                    Util.getRootCause(ex) instanceof DisconnectionException)
            {
                throw new DisconnectionException(ex.getMessage(), ex);
            }

            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue)
        throws ContextException, DeviceException, DisconnectionException
    {
        try
        {
            Context proxy = getProxy();

            // Differential writing applies to multi-record tables when the agent offers the hash
            // function; single-record tables and agents without it get a plain setVariable.
            if (AgentHelper.shouldUseDifferentialWriting(proxy, vd))
            {
                // partialSyncFailed marks an error in the record-by-record phase, hashesDiffer a
                // completed phase whose result does not match; either one triggers the full
                // replace below.
                boolean partialSyncFailed = false;
                boolean hashesDiffer = false;

                try
                {
                    // Get fresh copy of the device value

                    DataTable original = deviceValue != null ? deviceValue : readVariableValue(vd);

                    // Remove records that should no longer be there

                    for (DataRecord rec : original)
                    {
                        // Only records with an id can be matched; an original record whose id is
                        // missing from the new table is removed on the agent. Example: original
                        // ids a and b, new ids b and c, so a is removed here.
                        if (rec.getId() != null && value.getRecordById(rec.getId()) == null)
                        {
                            Log.DEVICE_AGENT.debug("Removing remote record #" + rec.getId() + " from " + getDeviceContext().getName() + ":" + vd.getName());
                            proxy.callFunction(AgentHelper.RF_REMOVE_RECORD, new Object[]
                                    {getDeviceContext().getName(), vd.getName(), rec.getId()});
                        }
                    }

                    // Update or add records that are in the new version

                    for (DataRecord rec : value)
                    {
                        // A record without an id, or whose id is not in the original, is added; a
                        // matching id with different contents is updated; an equal record causes
                        // no call. Continuing the example, c is added and b is updated only if it
                        // changed.
                        DataRecord old = rec.getId() != null ? original.getRecordById(rec.getId()) : null;

                        if (old == null)
                        {
                            if (rec.getId() == null)
                            {
                                // The random non-negative int id is set on the record in place, so
                                // it is part of the encoding sent to the agent and of the local
                                // hash computed below.
                                rec.setId(String.valueOf(new Double(Math.random() * Integer.MAX_VALUE).intValue()));
                            }


                            Log.DEVICE_AGENT.debug("Adding new remote record '" + rec + "' to " + getDeviceContext().getName() + ":" + vd.getName() + ", id: " + rec.getId());
                            proxy.callFunction(AgentHelper.RF_ADD_RECORD, new Object[]
                                    {getDeviceContext().getName(), vd.getName(), rec.encode(false)});
                        }
                        else if (!old.equals(rec))
                        {
                            Log.DEVICE_AGENT.debug("Updating remote record #" + rec.getId() + " (" + rec + ") in " + getDeviceContext().getName() + ":" + vd.getName());
                            proxy.callFunction(AgentHelper.RF_UPDATE_RECORD, new Object[]
                                    {getDeviceContext().getName(), vd.getName(), rec.encode(false)});
                        }
                    }

                    // Compare hashes

                    int remoteHash = proxy.callFunction(AgentHelper.RF_HASH, new Object[]
                            {getDeviceContext().getName(), vd.getName()}).rec().getInt(0);
                    // Matching hashes are taken to mean the agent now holds the same records; a
                    // mismatch leads to the full replace.
                    int localHash = AgentHelper.calculateTableHash(value);

                    hashesDiffer = localHash != remoteHash;
                    Log.DEVICE_AGENT.debug("Local hash: " + localHash + ", remote hash: " + remoteHash);

                    // If hashes are different, make sure to replace the entire table

                    if (hashesDiffer)
                    {
                        Log.DEVICE_AGENT.info("Table hashes differ for " + getDeviceContext().getPath() + ":" + vd.getName() + ", starting table replace");
                    }
                }
                catch (Exception ex)
                {
                    // Any error in the differential phase is logged and falls through to the full
                    // replace instead of failing the write.
                    Log.DEVICE_AGENT.warn("Partial sync failed for '" + vd + "': ", ex);
                    partialSyncFailed = true;
                }

                // If partial sync failed or hashes are different, make sure to replace the entire table

                if (partialSyncFailed || hashesDiffer)
                {
                    // Full replace: startTable opens the table, each record is sent with
                    // putRecords, and finishTable returns the agent's hash of the rebuilt table.
                    proxy.callFunction(AgentHelper.RF_START_TABLE, new Object[]
                            {getDeviceContext().getName(), vd.getName()});

                    for (DataRecord rec : value)
                    {
                        proxy.callFunction(AgentHelper.RF_PUT_RECORDS, new Object[]
                                {rec.encode(false)});
                    }

                    int localHash = AgentHelper.calculateTableHash(value);
                    int remoteHash = proxy.callFunction(AgentHelper.RF_FINISH_TABLE, new Object[]
                            {getDeviceContext().getName(), vd.getName()}).rec().getInt(0);

                    // A mismatch after the full replace has no further fallback and fails the
                    // write.
                    if (remoteHash != localHash)
                        throw new DeviceException("Table hashes are different after a full replace operation, local hash: " + localHash + ", remote hash: " + remoteHash);
                }

                // After a successful differential write the new value is stored in the device
                // context, passing DEVICE_CONTROLLER_REQUEST as the request controller.
                getDeviceContext().setVariable(vd.getName(), Server.getCallerController(), DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST, value);
            }
            else
            {
                proxy.setVariable(vd.getName(), value);
            }
        }
        catch (Exception ex)
        {
            if (Util.getRootCause(ex) instanceof IOException ||
                    Util.getRootCause(ex) instanceof DisconnectionException)
            {
                throw new DisconnectionException(ex.getMessage(), ex);
            }

            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
    {
        // Calls the agent function of the same name directly, with no wrapping of failures.
        return getProxy().callFunction(fd.getName(), parameters);
    }

    @Override
    public Date getVariableModificationTime(String name) throws DeviceException, DisconnectionException
    {
        if (modificationTimes != null)
        {
            // Looks up the row whose variable field equals name; variables the agent does not
            // report fall back to the base class.
            DataRecord rec = modificationTimes.select(RVF_MODTIME_VARIABLE, name);
            if (rec != null)
            {
                return rec.getDate(RVF_MODTIME_MODTIME);
            }
        }

        return super.getVariableModificationTime(name);
    }

    @Override
    public void updateVariableModificationTime(String name, Date value) throws DeviceException
    {
        if (modificationTimes != null && newModificationTimes != null)
        {
            // Only variables the agent already reports a time for are recorded, and the values are
            // filled in field order: variable name, then date.
            if (modificationTimes.select(RVF_MODTIME_VARIABLE, name) != null)
            {
                newModificationTimes.addRecord().addString(name).addDate(value);
            }
        }
    }

    @Override
    public void finishSynchronization() throws DeviceException, DisconnectionException
    {
        try
        {
            // Times are written back only when at least one was collected this pass.
            if (newModificationTimes != null && newModificationTimes.getRecordCount() > 0)
            {
                proxy.setVariable(RV_MODTIME, newModificationTimes);
            }

            try
            {
                // The agent's type is copied into genericProperties only when it is one of the
                // type field's selection values and differs from the current value.
                boolean typeSupported = getDeviceContext().getVariableDefinition("genericProperties").getFormat().
                        getField("type").
                            getSelectionValues().containsKey(proxy.getType());

                String currentType = getDeviceContext().getVariable("genericProperties", Server.getCallerController()).
                        rec().getString("type");

                if (!Util.equals(currentType, proxy.getType()) && typeSupported)
                {
                    getDeviceContext().setVariableField("genericProperties", "type", proxy.getType(), Server.getCallerController());
                }
            }
            catch (Exception ex)
            {
                // A DisconnectionException anywhere in the cause chain keeps its kind; other
                // failures become a ContextException whose localized prefix names the agent's
                // type.
                boolean disconnected = ExceptionUtils.indexOfType(ex, DisconnectionException.class) != -1;
                String message = MessageFormat.format(Lres.get().getString("errChangingDeviceType"), proxy.getType()) + ex.getMessage();
                throw disconnected ? new DisconnectionException(message, ex) : new ContextException(message, ex);
            }

            // The agent's synchronized function is called only when the parameters name no
            // specific variables and the agent defines that function.
            if (parameters.getVariables() == null && proxy.getFunctionDefinition("synchronized") != null)
            {
                proxy.callFunction("synchronized");
            }
        }
        catch (Exception ex)
        {
            if (Util.getRootCause(ex) instanceof IOException
                    || Util.getRootCause(ex) instanceof DisconnectionException)
            {
                throw new DisconnectionException(ex);
            }

            throw new DeviceException(ex);
        }
    }

    /**
     * Looks the proxy up again instead of using the cached field, failing with the localized
     * agentNotAvail message when no agent is attached.
     */
    private Context getProxy() throws ContextException
    {
        Context proxy = fetchProxy();
        if (proxy == null)
        {
            throw new ContextException(Lres.get().getString("agentNotAvail"));
        }
        return proxy;
    }

    @Override
    public String getDescription()
    {
        // The description taken from the agent in connect takes precedence over the base class
        // description.
        return description != null ? description : super.getDescription();
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public AgentController getAgentController()
    {
        return controller;
    }

    public void setAgentController(AgentController agentController)
    {
        this.controller = agentController;
    }

    Context fetchProxy()
    {
        // The proxy is the root context of the agent controller's context manager.
        return controller == null ? null : controller.getContextManager().getRoot();
    }

    @Override
    public String getStatus()
    {
        // Status shows the agent device's description, or null while no agent is attached.
        return controller != null ? controller.getDevice().getDescription() : null;
    }

    public long getTimeout(int accessMethod)
    {
        try
        {
            // Broadcast access uses the broadcast timeout and every other access method the
            // command timeout; both are read from the stored config on each call, so config
            // changes apply at once.
            switch (accessMethod)
            {
                case DeviceServerUtils.DS_ACCESS_METHOD_BROADCAST: // broadcast access
                    return getGlobalConfigContext().getVariable(V_CONFIG, Server.getCallerController()).rec().getLong(VF_CONFIG_BROADCAST_COMMAND_TIMEOUT);
                default:
                    return getGlobalConfigContext().getVariable(V_CONFIG, Server.getCallerController()).rec().getLong(VF_CONFIG_COMMAND_TIMEOUT);
            }
        }
        catch (ContextException ex)
        {
            // Wrapped as unchecked because this method declares no checked exceptions.
            throw new ContextRuntimeException(ex);
        }
    }

    // Event listeners

    private final ContextEventListener proxyListener = new ServerEventListener()
    {
        @Override
        public void handle(Event ev)
        {
            // Events are re-fired under the device context's own definition with the original
            // data, level, id, creation time and listener; an event with no matching definition
            // raises IllegalStateException.
            EventDefinition ed = getDeviceContext().getEventDefinition(ev.getName());

            if (ed == null)
            {
                throw new IllegalStateException(Cres.get().getString("conEvtNotAvail") + ev.getName());
            }

            getDeviceContext().fireEvent(ed.getName(), ev.getData(), ev.getLevel(), ev.getId(), ev.getCreationtime(), ev.getListener(), null, null);
        }
    };

    private final ContextEventListener updateListener = new ServerEventListener()
    {
        @Override
        public void handle(Event ev)
        {
            // Event data carries the changed variable's name and its new value table.
            String variable = ev.getData().rec().getString("variable");
            VariableDefinition vd = getDeviceContext().getVariableDefinition(variable);

            // Updates for unknown variables or variables outside the remote base group are
            // ignored.
            if (vd == null || !Util.equals(ContextUtils.getBaseGroup(vd.getGroup()), "remote"))
            {
                return;
            }

            try
            {
                getDeviceContext().asyncVariableUpdate(vd.getName(), ev.getData().rec().getDataTable("value"));
            }
            catch (Exception ex)
            {
                // Errors are logged, not propagated to the caller of handle.
                Log.DEVICE_SYNCHRONIZATION.error("Error handling asynchronous setting update event: " + ev, ex);
            }
        }
    };

    /**
     * Setter for the global config variable: stores the value with the default setter, then stops
     * the socket server, rebuilds it from the new record and starts it again. Storing must come
     * first because createAgentsServerThread reads the stored config.
     */
    public final class ConfigSetter implements VariableSetter
    {
        @Override
        public boolean set(Context context, VariableDefinition vd, CallerController caller, RequestController rc, DataTable value) throws ContextException
        {
            try
            {
                ((AbstractContext) context).executeDefaultSetter(vd.getName(), caller, value);
                globalStop();
                createAgentsServerThread();
                globalStart();
                return true;
            }
            catch (Exception ex)
            {
                // Any failure, including a bind failure on a new port, reaches the writer of the
                // variable as a ContextException.
                throw new ContextException(ex.getMessage(), ex);
            }
        }
    }
}
