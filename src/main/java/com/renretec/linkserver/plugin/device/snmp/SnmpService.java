/*
 * Connects an SNMP device to the device context, turning walked OIDs into context variable
 * definitions, and serves reads, writes and two callable functions from them. Reads go through the
 * long-lived `proxy` (null means disconnected). Walks and gets collect into the shared `snmpData`
 * cache, which is cleared when a synchronization finishes. Reading definitions first walks the
 * device, either as a whole or per MIB asset, and then saves the collected entities into the
 * "existingVars" context variable. Later reads and writes map a variable name back to its OID
 * through that saved table, loaded lazily into `aggreGatedSnmpEntities` and dropped at the start
 * and end of each synchronization. Writes and the snmpSet/snmpGet functions open their own
 * short-lived proxies and close them when done.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.plugin.PluginDirector;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceWithStatus;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.plugin.device.snmp.mib.MibDefinition;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpIndex;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SnmpService extends ServiceWithStatus {

    /**
     * Keys of functionsByName and names of the generated FunctionDefinitions; executeFunction and
     * canExecuteFunction look functions up by these strings.
     */
    public static final String F_SNMP_SET = "snmpSet";
    public static final String F_SNMP_GET = "snmpGet";

    // Long names keep the first ~100 characters and fold the remaining numeric parts into a single number
    public static String getNameForUnrecognizedOid(String oidString) {
        // Dots become underscores, e.g. "1.3.6.1.4" gives "1_3_6_1_4"; a result of 100 characters
        // or fewer is returned unchanged.
        String name = oidString.replace(".", "_");
        if (name.length() > 100) {
            // The search for a cut point starts at index 99, so at least the first 100 characters
            // always stay literal.
            int start = 99;
            boolean notFound = true;
            for (int i = start; i < name.length(); i++) {
                // The first underscore at or after index 99 becomes the cut; the prefix keeps
                // everything up to and including that underscore.
                if (name.substring(i, i + 1).equals("_")) {
                    notFound = false;
                    start = i;
                    break;
                }
            }
            // With no underscore past index 99, names up to 250 characters still go on with start
            // left at 99, so the cut falls right after character 99; longer ones throw.
            if (notFound) {
                if (name.length() > 250) {
                    throw new IllegalStateException("Unexpected unrecognized variable name: '" + name + "'");
                }
            }
            String firstPart = name.substring(0, start + 1);
            String secondPart = null;
            secondPart = name.substring(start + 1, name.length());
            // Each remaining piece must be a decimal number, or Long.parseLong throws
            // NumberFormatException.
            String[] numbers = secondPart.split("_");
            if (numbers.length == 0) {
                throw new IllegalStateException("Unexpected unrecognized variable name: '" + name + "'");
            }
            // Worked fold for the suffix "3_4_5": res = 3; then 3*4 = 12, 12^4 = 8; then 8*5 = 40,
            // 40^5 = 45, so the name becomes the prefix followed by "45".
            Long res = Long.parseLong(numbers[0]);
            for (int i = 1; i < numbers.length; i++) {
                Long next = Long.parseLong(numbers[i]);
                // Long multiplication wraps on overflow without an error, so the folded number can
                // come out negative and is appended as such.
                res = res * next;
                res = res ^ next;
            }
            name = firstPart + res.toString();
        }
        return name;
    }

    /**
     * Builds a fresh definition on each call; its name "snmp" is the one readVariableValue checks
     * to answer from the service status instead of polling the device.
     */
    public static VariableDefinition createResultVariableDefinition() {
        VariableDefinition vd = new VariableDefinition("snmp", SnmpServiceDefinition.VFT_SNMP_RESULT, true, false, "SNMP", "remote");
        vd.setHelpId("ls_drivers_ip_host_snmp_polling_results");
        return vd;
    }

    public static final String FIF_SNMP_SET_OID = "oid";
    public static final String FIF_SNMP_SET_SYNTAX = "syntax";
    public static final String FIF_SNMP_SET_VALUE = "value";
    /**
     * Input format of snmpSet: one record per OID to set. extractVariableOidsAndValues reads these
     * three fields back by name, and the syntax field offers the names known to
     * SnmpVariableBuilderRepository.
     */
    public static final TableFormat FIFT_SNMP_SET = new TableFormat() {

        {
            addField(FieldFormat.create("<" + FIF_SNMP_SET_OID + "><S><D=" + Lres.get().getString("snmpSetFunctionOid") + ">"));
            addField(FieldFormat.create("<" + FIF_SNMP_SET_SYNTAX + "><S><D=" + Lres.get().getString("snmpSetFunctionSyntax") + ">").setSelectionValues(SnmpVariableBuilderRepository
                    .getSyntaxSelectionValues()));
            addField(FieldFormat.create("<" + FIF_SNMP_SET_VALUE + "><S><D=" + Lres.get().getString("snmpSetFunctionValue") + ">"));
        }
    };

    public static final String FOF_SNMP_RESPONSE_NAME = "name";
    public static final String FOF_SNMP_RESPONSE_VALUE = "value";
    /**
     * Output format shared by snmpSet and snmpGet; buildResponseDataTable fills one record per
     * entity in the response.
     */
    public static final TableFormat FOFT_SNMP_RESPONSE = new TableFormat() {

        {
            addField("<" + FOF_SNMP_RESPONSE_NAME + "><S><D=" + Lres.get().getString("snmpSetFunctionOutputVariableName") + ">");
            addField("<" + FOF_SNMP_RESPONSE_VALUE + "><S><D=" + Lres.get().getString("snmpSetFunctionOutputVariableValue") + ">");
        }
    };

    /**
     * Has the same value "oid" as FIF_SNMP_SET_OID, which is the constant extractVariableOids
     * actually reads, so get parameters are found under either name.
     */
    public static final String FIF_SNMP_GET_OID = "oid";
    public static final TableFormat FIFT_SNMP_GET = new TableFormat() {

        {
            addField("<" + FIF_SNMP_GET_OID + "><S><D=" + Lres.get().getString("snmpSetFunctionOid") + ">");
        }
    };

    /**
     * Long-lived read-mode connection. Read paths set it to null on DisconnectionException,
     * snmpDisconnect clears it, and snmpConnect creates it only when it is null.
     */
    private SnmpDeviceProxy proxy;

    /**
     * Cache of entities and values gathered by walks and gets. It is final and only cleared, never
     * replaced; the snmpSet/snmpGet functions collect into their own SnmpData instances instead.
     */
    private final SnmpData snmpData;
    /**
     * Name-to-stored-entity map loaded lazily from "existingVars"; null means it must be rebuilt
     * on the next lookup.
     */
    private Map<String, AggreGatedSnmpEntity> aggreGatedSnmpEntities;
    private Map<String, ServiceFunction> functionsByName;
    /**
     * Set from outside through setPlugin; while null, getPluginDirector returns null and
     * getMibDirectoryTable yields an empty table.
     */
    protected BasePlugin plugin;

    public SnmpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition, boolean isAloneBoolean) {
        super(aDeviceContext, aServiceDefinition, isAloneBoolean);
        // Functions are registered here in the constructor, so readFunctionDefinitions and
        // executeFunction work before any connection exists.
        initializeFunctions();
        snmpData = new SnmpData();
    }

    @Override
    public void setNextSynchronizationParameters(SynchronizationParameters parameters) {
        // Only the "do not persist" case changes anything: the status object is told to skip
        // recording the next synchronization.
        if (!parameters.isShouldPersistStatus()) {
            status.ignoreNextSynchronization();
        }
    }

    @Override
    protected void innerStartSynchronization() {
        // Dropping the map makes the first name lookup of this synchronization reload
        // "existingVars", so definitions saved earlier are picked up.
        aggreGatedSnmpEntities = null;
        getLog().debug("SNMP Sync started for " + getAddress() + " in context " + getDeviceContextAsString());
    }

    @Override
    public void innerFinishSynchronization() {
        Logger.getLogger("ag.device.snmp").debug("SNMP Sync finished for " + getAddress() + " in context " + getDeviceContextAsString());
        // Clearing the cache here makes the next synchronization fetch values from the device
        // again instead of serving cached ones.
        resetSnmpData();
        aggreGatedSnmpEntities = null;
    }

    @Override
    public void connect() throws DeviceException {
        try {
            // Disconnecting first makes connect always build a new proxy from the current
            // settings; snmpConnect(true) then probes the device and disconnects again if the
            // probe fails.
            snmpDisconnect();
            snmpConnect(true);
        } catch (ContextException ex) {
            handleException(MessageFormat.format(Lres.get().getString("unableToConnect"), Lres.get().getString("errorExtractingConnectionParameters")), ex);
            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    @Override
    public List<DeviceAssetDefinition> readAssets() {
        if (!isEnabled()) {
            return Collections.emptyList();
        }

        String baseErrorMessage = Lres.get().getString("unableToReadAssets");
        SnmpDataToProcess whatToProcess = null;
        try {
            // The settings record decides whether MIB groups are used; with no groups there are no
            // assets and the device is walked as a whole instead.
            whatToProcess = createWhatToProcess();
        } catch (ContextException ex) {
            handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorExtractingConnectionParameters")), ex);
            return Collections.emptyList();
        }
        if (whatToProcess == null || !whatToProcess.hasGroups()) {
            return Collections.emptyList();
        }

        try {
            // Each failure step below reports through handleException and returns an empty list,
            // so readAssets never throws; connection failures also clear proxy.
            ensureConnection();
        } catch (DisconnectionException ex) {
            proxy = null;
            handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorEstablishingConnection")), ex);
            return Collections.emptyList();
        }

        DataTable mibDirectoryTable;
        try {
            // The MIB directory comes from the plugin's global configuration context.
            mibDirectoryTable = getMibDirectoryTable();
        } catch (ContextException ex) {
            handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorReadingMibDirectory")), ex);
            return Collections.emptyList();
        }

        Set<DeviceAssetDefinition> assets;
        try {
            // The proxy discovers assets starting at the configured initial OID; the returned Set
            // is copied into a List for the caller.
            assets = proxy.buildAssetDefinitions(mibDirectoryTable, getInitialOid());
        } catch (DisconnectionException ex) {
            proxy = null;
            handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorEstablishingConnection")), ex);
            return Collections.emptyList();
        }
        return new LinkedList<DeviceAssetDefinition>(assets);
    }

    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() {
        Logger.getLogger("ag.device.snmp").debug("Getting value definitions in context: '" + getDeviceContext().getPath() + "'" + " using " + proxy);
        List<VariableDefinitionWithSynchronizationHandler> variableDefinitions = new LinkedList<VariableDefinitionWithSynchronizationHandler>();

        if (!isEnabled()) {
            return variableDefinitions;
        }

        // When the service is not alone, the "snmp" status variable comes first, with its own
        // synchronization handler. The failure paths below return a new empty list, so this entry
        // is only returned when the walk succeeds.
        if (!isAlone()) {
            variableDefinitions.add(new VariableDefinitionWithSynchronizationHandler(createResultVariableDefinition(), createSynchronizationHandler()));
        }

        try {
            ensureConnection();
        } catch (DisconnectionException ex) {
            proxy = null;
            handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorEstablishingConnection")), ex);
            return Collections.emptyList();
        }

        List<VariableDefinition> walkResults;
        try {
            // A null boundary means a full walk from the initial OID, which also fires the walk
            // started and finished events; the definitions cover everything now in snmpData.
            walkResults = snmpWalk(null, getInitialOid());
        } catch (Exception ex) {
            handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorWalking")), ex);
            return Collections.emptyList();
        }
        for (VariableDefinition vd : walkResults) {
            variableDefinitions.add(new VariableDefinitionWithSynchronizationHandler(vd, null));
        }
        try {
            // Saving "existingVars" lets later reads and writes map names back to OIDs. If saving
            // fails, definitions that snmpData derives from the context are appended after the
            // walk results.
            saveSnmpData();
        } catch (ContextException ex) {
            handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorSavingSnmpData")), ex);
            List<VariableDefinition> vds = snmpData.getVariableDefinitionsFrom(getDeviceContext());
            for (VariableDefinition vd : vds) {
                variableDefinitions.add(new VariableDefinitionWithSynchronizationHandler(vd, null));
            }

        }
        return variableDefinitions;
    }

    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> deviceAssetDefinitions) {
        if (!isEnabled()) {
            return Collections.emptyList();
        }

        List<VariableDefinitionWithSynchronizationHandler> definitions = new LinkedList<VariableDefinitionWithSynchronizationHandler>();

        if (!isAlone()) {
            definitions.add(new VariableDefinitionWithSynchronizationHandler(createResultVariableDefinition(), createSynchronizationHandler()));
        }

        SnmpDataToProcess whatToProcess = null;
        try {
            whatToProcess = createWhatToProcess();
        } catch (ContextException ex) {
            handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorExtractingConnectionParameters")), ex);
            return definitions;
        }
        // Without groups, the full-walk variant is used and the asset list is ignored.
        if (!whatToProcess.hasGroups()) {
            return readVariableDefinitionsWithHandlers();
        }

        try {
            ensureConnection();
        } catch (DisconnectionException ex) {
            proxy = null;
            handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorEstablishingConnection")), ex);
            return definitions;
        }

        // Disabled assets are skipped. Every asset walks into the same snmpData, and each
        // per-asset call saves "existingVars" covering everything collected so far.
        for (DeviceAssetDefinition each : deviceAssetDefinitions) {
            if (!each.isEnabled()) {
                continue;
            }
            definitions.addAll(readVariableDefinitionsWithHandlers(each));
        }
        return definitions;
    }

    @Override
    public List<FunctionDefinition> readFunctionDefinitions() {
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        List<FunctionDefinition> defs = new LinkedList<FunctionDefinition>();
        for (Iterator itr = functionsByName.values().iterator(); itr.hasNext();) {
            ServiceFunction eachFunction = (ServiceFunction) itr.next();
            defs.add(eachFunction.getFunctionDefinition());
        }
        return defs;
    }

    @Override
    public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws DeviceException {
        String name = vd.getName();
        Logger.getLogger("ag.device.snmp").debug("Reading variable value: " + name);
        // The status variable is answered locally even when fallback is false, without touching
        // the device.
        if (name.equals("snmp")) {
            return getResultDataTable();
        }
        // Without fallback, any other variable yields null and the device is not contacted.
        if (!fallback) {
            return null;
        }
        try {
            // A connection failure is only reported here; execution continues, and
            // buildSnmpVariableDataTable checks isConnected itself.
            ensureConnection();
        } catch (DisconnectionException ex) {
            proxy = null;
            String message;
            message = MessageFormat.format(Lres.get().getString("unableToReadVariableValue"), vd.toString());
            message += Lres.get().getString("errorEstablishingConnection") + ": " + ex.getMessage();
            handleException(message, ex);
        }
        try {
            // Any failure while building the value is reported and rethrown as DeviceException
            // carrying the localized message.
            return buildSnmpVariableDataTable(vd);
        } catch (Exception ex) {
            String message = MessageFormat.format(Lres.get().getString("unableToReadVariableValue"), name);
            handleException(message, ex);
            throw new DeviceException(message + ": " + ex.getMessage(), ex);
        }
    }

    @Override
    public boolean writeVariableValue(VariableDefinition aVariableDefinition, DataTable newDataTable, DataTable oldDataTable) throws DeviceException, DisconnectionException {
        SnmpEntity oldEntity = null;
        try {
            // obtainEntity resolves the name through "existingVars" and then snmpData, fetching
            // from the device when the entity is not cached. An unknown name gives false; other
            // failures become DeviceException.
            oldEntity = obtainEntity(aVariableDefinition.getName());
        } catch (AggregateSnmpException ex) {
            return false;
        } catch (ContextException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        } catch (DisconnectionException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        } catch (IncorrectResponseException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        }
        if (oldEntity == null) {
            return false;
        }
        SnmpDeviceProxy writeProxy;
        try {
            // Writes use their own write-mode proxy, created per call and closed in the finally
            // block; a failure to create it is logged and gives false.
            writeProxy = getSnmpProxy(true);
        } catch (IOException ex) {
            Logger.getLogger("ag.device.snmp").warn("Error during SNMP disconnection (writing)", ex);
            return false;
        } catch (ContextException ex) {
            Logger.getLogger("ag.device.snmp").warn("Error during SNMP disconnection (writing)", ex);
            return false;
        }
        try {
            Collection<SnmpEntity> fields = oldEntity.getColumnarVariables();
            // For tables, each columnar entity is written only when its cell differs between the
            // new and old table; a missing old table is read first with fallback, which may query
            // the device.
            if (oldEntity.isTable()) {
                if (oldDataTable == null) {
                    oldDataTable = readVariableValue(aVariableDefinition, true);
                }
                for (SnmpEntity eachEntity : fields) {
                    // The entity's record index picks the same row in both tables; negative
                    // indices are skipped with a warning.
                    int recordIndex = eachEntity.getRecordIndex();
                    if (recordIndex < 0) {
                        Logger.getLogger("ag.device.snmp").warn("Error while setting SNMP variable " + eachEntity.getOid() + ": "
                                + " Record index is below zero (" + recordIndex + ")");
                        continue;
                    }
                    // getValue can return null, so the comparison below accepts a null newValue.
                    Object newValue = newDataTable.getRecord(recordIndex).getValue(eachEntity.getName());
                    Object oldValue = oldDataTable.getRecord(recordIndex).getValue(eachEntity.getName());
                    if (newValue == null ? oldValue == null : newValue.equals(oldValue)) {
                        continue;
                    }
                    writeProxy.setVariable(eachEntity.getOid(), SnmpVariableUtils.getNewVariableValue(eachEntity.getSyntax(), newValue), snmpData);

                    eachEntity.setRecordIndex(recordIndex);
                }
                // Returns true once the loop finishes, including when no cell changed.
                return true;
            } else {
                try {
                    // A scalar takes its new value from the first field of the first record,
                    // converted according to the entity's syntax.
                    writeProxy.setVariable(oldEntity.getOid(), SnmpVariableUtils.getNewVariableValue(oldEntity.getSyntax(), newDataTable.rec().getValue(0)), snmpData);
                } catch (IOException ex) {
                    throw new DeviceException(ex.getMessage(), ex);
                } catch (IncorrectResponseException ex) {
                    throw new DeviceException(ex.getMessage(), ex);
                }
            }
        } catch (IOException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        } catch (IncorrectResponseException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        } finally {
            // Closing happens whatever the outcome; a failure to close is only logged.
            if (writeProxy != null) {
                try {
                    writeProxy.closeConnection();
                } catch (IOException ex) {
                    Logger.getLogger("ag.device.snmp").warn("Error during SNMP disconnection (writing)", ex);
                }
            }
        }
        return true;
    }

    @Override
    public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException {
        // A name missing from functionsByName makes get return null, so this call throws
        // NullPointerException; canExecuteFunction performs that check.
        return functionsByName.get(aFunctionDefinition.getName()).execute(parametersDataTable);
    }

    @Override
    public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition) {
        if (functionsByName.get(aFunctionDefinition.getName()) != null) {
            return true;
        }
        return false;
    }

    @Override
    public void accessSettingUpdated(String name) {
        // A change to the connection properties or to this service's own settings variable
        // disconnects and clears the cache, so the next connect uses the new settings.
        if (name.equals("connectionProperties") || name.equals(getServiceVariableName())) {
            reset();
        }
    }

    SnmpData getSnmpData() {
        return snmpData;
    }

    public SnmpDeviceProxy getProxy() {
        return proxy;
    }

    public void setProxy(SnmpDeviceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean hasConnection() {
        // Reports only whether a proxy object exists; no request is sent to the device.
        if (proxy != null) {
            return true;
        }
        return false;
    }

    protected void resetSnmpData() {
        Logger.getLogger("ag.device.snmp").debug("Reseting SNMP data in context: '" + getDeviceContext().getPath() + "'");
        // Clearing instead of replacing keeps the final field, so every holder of this SnmpData
        // sees it emptied.
        snmpData.clear();
    }

    protected List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(DeviceAssetDefinition assetDefinition) {
        List<VariableDefinitionWithSynchronizationHandler> variableDefinitions = new LinkedList<VariableDefinitionWithSynchronizationHandler>();
        // The "remote" asset id gives no definitions; "remote" is the same group name given to the
        // status and unrecognized variables.
        if (assetDefinition.getId().equals("remote")) {
            return variableDefinitions;
        }
        List<VariableDefinition> walkResults;
        try {
            // groupWalk returns null when the asset has no matching MIB. No definitions are
            // returned in that case.
            walkResults = groupWalk(assetDefinition);
        } catch (Exception ex) {
            handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), MessageFormat.format(Lres.get().getString("errorWalkingForAsset"), assetDefinition.getId())), ex);
            return Collections.emptyList();
        }
        // A null walk result means no MIB matched the asset id; nothing is saved to "existingVars"
        // in that case.
        if (walkResults == null) {
            return variableDefinitions;
        }
        for (VariableDefinition vd : walkResults) {
            variableDefinitions.add(new VariableDefinitionWithSynchronizationHandler(vd, null));
        }
        try {
            saveSnmpData();
        } catch (ContextException ex) {
            handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"),
                    MessageFormat.format(Lres.get().getString("errorSavingSnmpDataForAsset"), assetDefinition.getId())), ex);
            List<VariableDefinition> vds = snmpData.getVariableDefinitionsFrom(getDeviceContext());
            for (VariableDefinition vd : vds) {
                variableDefinitions.add(new VariableDefinitionWithSynchronizationHandler(vd, null));
            }
        }
        return variableDefinitions;
    }

    public void setPlugin(BasePlugin aPlugin) {
        plugin = aPlugin;
    }

    protected void initializeFunctions() {
        // Each anonymous ServiceFunction builds a new FunctionDefinition on every call and
        // delegates execute to the matching executeSnmp method.
        functionsByName = new HashMap<>();
        functionsByName.put(F_SNMP_SET, new ServiceFunction() {

            public FunctionDefinition getFunctionDefinition() {
                return new FunctionDefinition(F_SNMP_SET, FIFT_SNMP_SET, FOFT_SNMP_RESPONSE, Lres.get().getString("snmpSetFunction"));
            }

            public DataTable execute(DataTable parametersDataTable) throws DeviceException {
                return executeSnmpSet(parametersDataTable);
            }

        });
        functionsByName.put(F_SNMP_GET, new ServiceFunction() {

            public FunctionDefinition getFunctionDefinition() {
                return new FunctionDefinition(F_SNMP_GET, FIFT_SNMP_GET, FOFT_SNMP_RESPONSE, Lres.get().getString("snmpGetFunction"));
            }

            public DataTable execute(DataTable parametersDataTable) throws DeviceException {
                return executeSnmpGet(parametersDataTable);
            }

        });
    }

    /**
     * Each call opens its own write proxy, and this method closes it when done.
     */
    protected DataTable executeSnmpSet(DataTable parametersDataTable) throws DeviceException {
        // Values are parsed before any connection opens, so a bad syntax or value fails without
        // network traffic. A repeated OID keeps its first position but takes the later value.
        Map<String, Variable> variablesByNameMap = extractVariableOidsAndValues(parametersDataTable);
        // A write proxy of its own, with results gathered in a fresh SnmpData, so the shared proxy
        // and cache are untouched.
        SnmpDeviceProxy writeProxy = getSnmpProxyGuarded(true);
        try {
            SnmpData responseData = new SnmpData();
            writeProxy.setVariables(variablesByNameMap, responseData);
            return buildResponseDataTable(responseData);
        } catch (Exception ex) {
            throw new DeviceException(MessageFormat.format(Lres.get().getString("snmpSetError"), ex.getMessage()), ex);
        } finally {
            try {
                writeProxy.closeConnection();
            } catch (IOException ex) {
                Logger.getLogger("ag.device.snmp").warn("Error during SNMP disconnection (writing)", ex);
            }
        }
    }

    protected DataTable executeSnmpGet(DataTable parametersDataTable) throws DeviceException {
        List<String> variableOids = extractVariableOids(parametersDataTable);
        // A temporary read proxy instead of the shared one, so snmpGet works even while the
        // service holds no connection.
        SnmpDeviceProxy tempProxy = getSnmpProxyGuarded(false);
        try {
            SnmpData responseData = new SnmpData();
            tempProxy.getVariables(variableOids, responseData);
            return buildResponseDataTable(responseData);
        } catch (Exception ex) {
            throw new DeviceException(MessageFormat.format(Lres.get().getString("snmpGetError"), ex.getMessage()), ex);
        } finally {
            try {
                tempProxy.closeConnection();
            } catch (IOException ex) {
                Logger.getLogger("ag.device.snmp").warn("Error during SNMP disconnection", ex);
            }
        }
    }

    protected DataTable buildResponseDataTable(SnmpData responseData) {
        DataTable result = new DataTable(FOFT_SNMP_RESPONSE);
        // One record per entity in the response; the name is the entity's string form, and the
        // value stays unset when the entity holds no variable.
        for (SnmpEntity eachEntity : responseData.getEntities()) {
            DataRecord record = result.addRecord();
            record.setValue(FOF_SNMP_RESPONSE_NAME, eachEntity.toString());
            Variable variable = eachEntity.getVariable();
            if (variable != null) {
                record.setValue(FOF_SNMP_RESPONSE_VALUE, variable.toString());
            }
        }
        return result;
    }

    protected SnmpDeviceProxy getSnmpProxyGuarded(boolean writeBoolean) throws DeviceException {
        try {
            // Both ContextException and IOException become DeviceException with a common prefix.
            return getSnmpProxy(writeBoolean);
        } catch (ContextException ex) {
            throw new DeviceException("Unable to create SNMP proxy for SET/GET operation: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new DeviceException("Unable to create SNMP proxy for SET/GET operation: " + ex.getMessage(), ex);
        }
    }

    protected SnmpDeviceProxy getSnmpProxy(boolean writeBoolean) throws IOException, ContextException {
        Logger.getLogger("ag.device.snmp").debug("Creating new SNMPDeviceProxy instance for context: '" + getDeviceContext().getPath() + "'");
        // Each call builds a new proxy from the settings record and the device address, in read or
        // write mode as requested; the caller owns it and must close it.
        DataRecord props = getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec();
        String netAddress = getAddress();
        return new SnmpDeviceProxy(netAddress, props, writeBoolean);
    }

    protected String getInitialOid() {
        // The walk start point comes from the "initialOid" field of the connection properties.
        return getConnectionProperties(getServiceVariableName()).rec().getString("initialOid");
    }

    protected Map<String, Variable> extractVariableOidsAndValues(DataTable parametersDataTable) throws DeviceException {
        Map<String, Variable> variablesByNameMap = new LinkedHashMap<String, Variable>();
        for (Iterator itr = parametersDataTable.iterator(); itr.hasNext();) {
            DataRecord eachRecord = (DataRecord) itr.next();
            String oid = eachRecord.getString(FIF_SNMP_SET_OID);
            String syntax = eachRecord.getString(FIF_SNMP_SET_SYNTAX);
            String value = eachRecord.getString(FIF_SNMP_SET_VALUE);
            Variable variable;
            try {
                // The syntax name selects a builder that parses the value string; the error
                // message names the OID, the syntax and the value.
                variable = SnmpVariableBuilderRepository.createForSyntaxNamed(syntax).createVaribleFor(value);
            } catch (SnmpVariableCreationException ex) {
                throw new DeviceException("Unable to create variable: " + oid + " (" + syntax + ") = " + value + ": " + ex.getMessage(), ex);
            }
            variablesByNameMap.put(oid, variable);
        }
        return variablesByNameMap;
    }

    protected List<String> extractVariableOids(DataTable parametersDataTable) {
        // Keeps the order of the input records, duplicates included.
        List<String> variablesByNameMap = new LinkedList<String>();
        for (Iterator itr = parametersDataTable.iterator(); itr.hasNext();) {
            DataRecord eachRecord = (DataRecord) itr.next();
            String oid = eachRecord.getString(FIF_SNMP_SET_OID);
            variablesByNameMap.add(oid);
        }
        return variablesByNameMap;
    }

    private List<VariableDefinition> snmpWalk(String boundaryOid, String initialOid) throws DisconnectionException, ContextException {

        Logger.getLogger("ag.device.snmp").debug("Walk procedure for " + boundaryOid + " started in context: '" + getDeviceContext().getPath() + "'" + " using " + proxy);

        // Start and finish events fire only for a full walk; table walks started from obtainEntity
        // pass the table OID and fire none.
        if (boundaryOid == null) {
            EventHelper.fireInfoEvent(getDeviceContext(), EventLevel.NOTICE, Lres.get().getString("walkStarted"));
        }

        if (proxy == null) {
            throw new DisconnectionException("Proxy is null while walking from " + boundaryOid);
        }
        proxy.walk(boundaryOid, initialOid, snmpData);

        if (boundaryOid == null) {
            EventHelper.fireInfoEvent(getDeviceContext(), EventLevel.NOTICE, Lres.get().getString("walkFinished"));
        }
        // Definitions are built from all of snmpData, not only from what this walk added.
        return buildVariableDefinitions();
    }

    private List<VariableDefinition> groupWalk(DeviceAssetDefinition aGroupDefinition) throws ContextException, IOException {
        // The asset id is the MIB name looked up in the MIB directory.
        MibDefinition mib = MIBDirectory.getMibDirectory().getMibDefinitionNamed(aGroupDefinition.getId());
        if (mib == null) {
            Logger.getLogger("ag.device.snmp").warn("Unable to find MIB for group ID = " + aGroupDefinition.getId());
            return null;
        }
        Logger.getLogger("ag.device.snmp").debug("Performing group walk for " + aGroupDefinition + " (MIB: " + mib.getFileName() + ")");
        // The walk starts at the first segment OID; this method removes entries from the returned
        // list as segments finish.
        List<OID> oidsToWalk = mib.getWalkSegmentsOids();
        OID nextOid = oidsToWalk.get(0);
        // Remembers every OID received, so a device that returns an OID already seen stops the
        // loop.
        Set<String> scannedVariables = new HashSet<String>();
        while (nextOid != null) {
            String receivedOidString = null;
            if (proxy == null) {
                Logger.getLogger("ag.device.snmp").error("SNMP proxy appeared to be NULL when getting variable next to " + nextOid);
                break;
            }
            try {
                // An IncorrectResponseException is logged and then handled like a null answer,
                // which drops the current segment.
                receivedOidString = proxy.getNextVariableTreatingDisconnectionAsNull(nextOid.toString(), snmpData);
            } catch (IncorrectResponseException ex) {
                Logger.getLogger("ag.device.snmp").debug("Error encountered while getting variable next to " + nextOid, ex);
            }
            // A null answer ends the current segment; the walk moves to the first remaining one,
            // or stops when none remain.
            if (receivedOidString == null) {
                oidsToWalk.remove(nextOid);
                nextOid = selectNextOid(null, mib, oidsToWalk);
                continue;
            }
            if (scannedVariables.contains(receivedOidString)) {
                Logger.getLogger("ag.device.snmp").debug("Exiting group walks because infinite looping detected");
                break;
            }
            scannedVariables.add(receivedOidString);
            // Only endOfMibView ends a segment here; other Null values continue along the normal
            // path below.
            if (snmpData.variableAtOid(receivedOidString) instanceof Null) {
                Null nullVar = (Null) snmpData.variableAtOid(receivedOidString);
                // endOfMibView means nothing follows, so the placeholder value is dropped.
                // The current segment then ends and the walk moves on to the next one.
                if (nullVar.getSyntax() == Null.endOfMibView.getSyntax()) {
                    snmpData.removeOid(receivedOidString);
                    oidsToWalk.remove(nextOid);
                    nextOid = selectNextOid(null, mib, oidsToWalk);
                    continue;
                }
            }

            OID receivedOid = new OID(receivedOidString);
            // Segments that sort before the received OID are already passed. Example: with
            // segments 1.3.6.1.2.1.1 and 1.3.6.1.2.1.2 and a received 1.3.6.1.2.1.1.5.0, the first
            // is removed and the second stays.
            removeOidsExpiredByFrom(receivedOid, oidsToWalk);
            nextOid = selectNextOid(receivedOid, mib, oidsToWalk);

        }
        return buildVariableDefinitions();
    }

    protected OID selectNextOid(OID receivedOid, MibDefinition mib, List<OID> oidsToWalk) {
        if (receivedOid != null) {
            // If the MIB knows the received OID, its entity is marked used and the walk continues
            // from it. Otherwise the entity is dropped from snmpData unless an earlier step marked
            // it used.
            SnmpEntity entity = snmpData.atOid(receivedOid.toString());
            if (mib.containsTangibleOid(receivedOid.toString())) {
                entity.setUsed(true);
                // Leave receivedOid for future tables	processing
                return receivedOid;
            } else if (!entity.isUsed()) {
                snmpData.removeOid(receivedOid.toString());
            }
        }
        // When no OID is left to walk, null is returned, which ends the loop in groupWalk.
        if (oidsToWalk.isEmpty()) {
            return null;
        } else {
            return oidsToWalk.get(0);
        }
    }

    private void removeOidsExpiredByFrom(OID receivedOid, List<OID> oidsToWalk) {
        // Iterating over a copy lets entries be removed from oidsToWalk without a
        // ConcurrentModificationException.
        for (OID eachOid : new LinkedList<OID>(oidsToWalk)) {
            if (eachOid.compareTo(receivedOid) < 0) {
                oidsToWalk.remove(eachOid);
            }
        }
    }

    protected List<VariableDefinition> buildVariableDefinitions() throws ContextException {
        // The settings record is read again on every call; it decides, among other things, whether
        // unrecognized OIDs get definitions.
        SnmpDataToProcess whatToProcess = new SnmpDataToProcess(getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext()
                .getContextManager().getCallerController()).rec());
        return buildSnmpVariableDefinitions(whatToProcess);
    }

    private DataTable buildSnmpVariableDataTable(VariableDefinition aVariableDefinition) throws DeviceException, ContextException, DisconnectionException {
        // While not connected, the value already stored in the context is returned and the device
        // is not queried.
        if (!isConnected()) {
            return getDeviceContext().getVariable(aVariableDefinition.getName(), getDeviceContext().getContextManager().getCallerController());
        }
        try {
            SnmpEntity entity = obtainEntity(aVariableDefinition.getName());
            if (entity == null) {
                Logger.getLogger("ag.device.snmp").warn("Unable to get stored entity " + aVariableDefinition.getName());
                return null;
            }
            // Tables are built from their columnar entities, plus the augmented table when there
            // is one; scalars use the cached value or a single get.
            DataTable result = entity.isTable() ? buildSnmpTableVariableDataTable(entity) : getScalarVariableAsDataTable(aVariableDefinition, entity);
            return result;
        } catch (DisconnectionException ex) {
            // DisconnectionException passes through unchanged, an unknown variable yields null,
            // and any other failure is wrapped in DeviceException.
            throw ex;
        } catch (AggregateSnmpException ex) {
            return null;
        } catch (Exception ex) {
            throw new DeviceException(ex.getMessage(), ex);
        }
    }

    private DataTable buildSnmpTableVariableDataTable(SnmpEntity anSnmpEntity) {
        // The table's own columns are built first; buildAugmentedTable then merges in the table it
        // augments, if any.
        DataTable dataTable = buildSeparateSnmpTableVariableDataTable(anSnmpEntity);
        return buildAugmentedTable(anSnmpEntity, dataTable);
    }

    private DataTable getScalarVariableAsDataTable(VariableDefinition aVariableDefinition, SnmpEntity anSnmpEntity) throws IOException, IncorrectResponseException, DisconnectionException {
        // A cached value spares a network round trip; a missing one is fetched into snmpData
        // before the conversion below.
        Variable cachedVal = snmpData.variableAtOid(anSnmpEntity.getOid());
        if (cachedVal == null) {
            if (proxy == null) {
                throw new DisconnectionException("Proxy is null while obtaining " + anSnmpEntity);
            }
            proxy.getVariable(anSnmpEntity.getOid(), snmpData);
        }
        DataTable snmpValue = new DataTable(aVariableDefinition.getFormat());
        DataRecord dr = snmpValue.addRecord();
        // The single record holds the entity's value converted to the type of the format's first
        // field.
        Object value = DataTableConversion.convertValueToField(dr.getFormat(0), SnmpVariableUtils.readFieldValue(anSnmpEntity, null));
        dr.setValue(0, value);
        return snmpValue;
    }

    private DataTable buildAugmentedTable(SnmpEntity anSnmpEntity, DataTable augmentingDataTable) {
        // Only tables that augment another one are merged; all others pass through unchanged.
        if (anSnmpEntity.getAugment() == null) {
            return augmentingDataTable;
        }
        DataTable augmentableDataTable = getAugmentableDataTable(anSnmpEntity);
        if (augmentableDataTable == null) {
            Logger.getLogger("ag.device.snmp").warn("Unable to get (augmentable) variable with OID = " + anSnmpEntity.getAugment());
            return augmentingDataTable;
        }
        // TableAugmentor combines the two tables into the one that is returned.
        return augmentBy(augmentableDataTable, augmentingDataTable);
    }

    private DataTable getAugmentableDataTable(SnmpEntity anSnmpEntity) {
        // First tries the OID in "existingVars" to get a name, then reads that variable with
        // fallback, which may query the device; failures are logged. If no table is obtained, the
        // augmented entity is looked up in snmpData and built from its columns.
        String augmentOid = anSnmpEntity.getAugment();
        if (augmentOid == null) {
            return null;
        }
        DataTable augmentableDataTable = null;
        try {
            AggreGatedSnmpEntity augmentStoredEntity = getStoredEntityFromContextByOid(augmentOid);
            if (augmentStoredEntity == null) {
                return null;
            }
            String augmentName = augmentStoredEntity.getName();
            if (augmentName == null) {
                return null;
            }
            try {
                augmentableDataTable = readVariableValue(getDeviceContext().getVariableDefinition(augmentName, getDeviceContext().getContextManager().getCallerController()), true);
            } catch (Exception ex) {
                Logger.getLogger("ag.device.snmp").warn("Exception while reading (augmenting) " + augmentName + "for (augmentable) variable with OID " + augmentOid, ex);
            }
            getDeviceContext().getVariable(augmentName, getDeviceContext().getContextManager().getCallerController());
        } catch (ContextException ex) {
            Logger.getLogger("ag.device.snmp").warn("Exception while reading (augmentable) variable with OID = " + augmentOid, ex);
        }
        if (augmentableDataTable != null) {
            return augmentableDataTable;
        }
        SnmpEntity augmentableEntity = getAugmentableEntityOrNull(anSnmpEntity);
        if (augmentableEntity == null) {
            return null;
        }
        return buildSeparateSnmpTableVariableDataTable(augmentableEntity);
    }

    private SnmpEntity getAugmentableEntityOrNull(SnmpEntity anSnmpEntity) {
        // Looks only in the local cache; the device is not contacted.
        SnmpEntity augmentedEntity = snmpData.atOid(anSnmpEntity.getAugment());
        if (augmentedEntity != null) {
            return augmentedEntity;
        }
        return null;
    }

    private DataTable augmentBy(DataTable augmentableDataTable, DataTable augmentingDataTable) {
        TableAugmentor augmentor = new TableAugmentor(augmentableDataTable, augmentingDataTable);
        return augmentor.getAugmentedTable();
    }

    protected void snmpDisconnect() {
        // Does nothing when already disconnected; proxy is set to null in finally, so it is
        // cleared even when closing throws.
        if (proxy != null) {
            try {
                proxy.closeConnection();
            } catch (IOException ex) {
                Logger.getLogger("ag.device.snmp").warn("Error during SNMP disconnection", ex);
            } finally {
                proxy = null;
            }
        }
    }

    protected void snmpConnect(boolean testConnection) throws ContextException, DeviceException {
        try {
            // An existing proxy is reused; a new one is created in read mode only when none
            // exists.
            if (proxy == null) {
                proxy = getSnmpProxy(false);
            }
        } catch (IOException ex) {
            throw new DeviceException(ex.getMessage(), ex);
        }
        if (testConnection) {
            try {
                // The probe asks for the OID after the initial one into a throwaway SnmpData, so
                // the cache is untouched; any failure disconnects and is raised as
                // DeviceException.
                proxy.getNextVariable(getInitialOid(), new SnmpData());
            } catch (Exception ex) {
                snmpDisconnect();
                throw new DeviceException(ex.getMessage(), ex);
            }
        }
    }

    private List<VariableDefinition> buildSnmpVariableDefinitions(SnmpDataToProcess whatToProcess) throws ContextException {
        Logger.getLogger("ag.device.snmp").debug("Rebuilding context variables structure with list of " + snmpData.size() + " SNMP variables");
        // Every cached OID is mapped to its MIB symbol, or to null when the MIB directory does not
        // know it; the null entries are split off next as unrecognized variables.
        Map<String, MibValueSymbol> descriptions = MIBDirectory.getMibDirectory().getVariableDescriptions(snmpData.oids(), false);
        Logger.getLogger("ag.device.snmp").debug("  --- description are built");
        Map<String, Variable> notFoundVars = getUnknownVariablesAndCleanDescriptions(snmpData, descriptions);
        Logger.getLogger("ag.device.snmp").debug("  --- unknow variables processed");
        List<SnmpEntity> entities = SnmpVariableUtils.createVariables(descriptions, snmpData);
        Logger.getLogger("ag.device.snmp").debug("  --- entities created");
        List<VariableDefinition> definitions = new LinkedList<VariableDefinition>();
        for (SnmpEntity eachSnmpEntity : entities) {
            if (eachSnmpEntity.isTable()) {
                // For each table, entities for its MIB index columns are added to snmpData, one
                // per row suffix and index object.
                addIndexFieldsOfTo(eachSnmpEntity.getColumnarVariables(), eachSnmpEntity, snmpData);
            }
            // The settings record is read again for each entity to pass its "snmpGrouping" value
            // into the definition.
            VariableDefinition vd = eachSnmpEntity.createVariableDefinition(getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec().getInt("snmpGrouping"));
            if (eachSnmpEntity.isTable() && eachSnmpEntity.getAugment() != null) {
                // An augmenting table gets a combined format holding the augmented table's columns
                // and its own.
                vd.setFormat(getAugmentingTableFormatOfUsing(eachSnmpEntity, entities));
            }
            definitions.add(vd);
        }
        if (!whatToProcess.ignoreUnrecognized()) {
            // Unrecognized variables are appended after all recognized ones, unless the settings
            // say to ignore them.
            createDefinitionsForUnrecognizedVariablesAndAddTo(notFoundVars, definitions);
        }
        Logger.getLogger("ag.device.snmp").debug("  --- definitions are built");
        return definitions;
    }

    private void saveSnmpData() throws ContextException {
        Logger.getLogger("ag.device.snmp").debug("Saving existing variables list and updating device settings cache");

        // One record per cached entity; the whole "existingVars" value is replaced, which is what
        // name and OID lookups read later.
        DataTable rv = new DataTable(SnmpServiceDefinition.VFT_EXISTING_VARIABLES);
        for (SnmpEntity each : snmpData.getEntities()) {
            each.addAsRecordTo(rv);
        }
        getDeviceContext().setVariable("existingVars", getDeviceContext().getContextManager().getCallerController(), rv);
    }

    private Map<String, Variable> getUnknownVariablesAndCleanDescriptions(SnmpData sourceData, Map<String, MibValueSymbol> descriptions) {
        Map<String, Variable> notFoundVars = new LinkedHashMap<String, Variable>();
        // Iterating over a copy lets null-described OIDs be removed from descriptions safely; the
        // result keeps the order of descriptions, with values taken from sourceData.
        Map<String, MibValueSymbol> descriptionsCopy = new LinkedHashMap<String, MibValueSymbol>(descriptions);
        for (Iterator itr = descriptionsCopy.keySet().iterator(); itr.hasNext();) {
            String oid = (String) itr.next();
            if (descriptionsCopy.get(oid) == null) {
                notFoundVars.put(oid, sourceData.variableAtOid(oid));
                descriptions.remove(oid);
            }
        }
        return notFoundVars;
    }

    private TableFormat getAugmentingTableFormatOfUsing(SnmpEntity anSnmpEntity, List<SnmpEntity> variables) {
        // The augmented table's columns go in front of this table's own; only the first entity
        // whose OID matches is used, and with no match the format has only the own columns.
        List<SnmpEntity> fields = new LinkedList<SnmpEntity>(anSnmpEntity.getColumnarEntities());
        String augmentedOid = anSnmpEntity.getAugment();
        for (SnmpEntity exVar : variables) {
            if (exVar.getOid().equals(augmentedOid)) {
                fields.addAll(0, exVar.getColumnarEntities());
                break;
            }
        }
        return SnmpVariableUtils.createTableVariableFormat(fields);
    }

    private void createDefinitionsForUnrecognizedVariablesAndAddTo(Map<String, Variable> variablesByOid, List<VariableDefinition> variableDefinitions) {

        for (Iterator itr = variablesByOid.keySet().iterator(); itr.hasNext();) {
            String oid = (String) itr.next();
            // The shortened name is stored on the cached entity as well, so saveSnmpData records
            // it and name lookups find the OID again.
            String name = getNameForUnrecognizedOid(oid);
            snmpData.atOid(oid).setName(name);
            FieldFormat ff = FieldFormat.create("value", SnmpVariableUtils.getSNMPVariableType(variablesByOid.get(oid)));
            ff.setDescription(Cres.get().getString("value"));
            ff.setNullable(true);
            // Each unrecognized OID becomes a nullable one-field table with exactly one record,
            // typed from its SNMP variable.
            TableFormat rf = new TableFormat(ff);
            rf.setMaxRecords(1);
            rf.setMinRecords(1);
            // The description pairs the MIB directory's rough name with the dotted OID in
            // parentheses.
            String description = MIBDirectory.getMibDirectory().getVariableNameRough(oid) + " " + "(" + oid + ")";
            VariableDefinition vd = new VariableDefinition(name, rf, true, false, description, ContextUtils.createGroup("remote",
                    Lres.get().getString("unrecognizedVars")));
            variableDefinitions.add(vd);
        }
    }

    private DataTable buildSeparateSnmpTableVariableDataTable(SnmpEntity anSnmpEntity) {
        // A table with no columns yields null instead of an empty table.
        if (anSnmpEntity.getColumnarVariables().size() == 0) {
            return null;
        }
        // Entry indices must be set on the columns before the table is built from them.
        setSnmpFieldIndices(anSnmpEntity.getColumnarVariables());

        TableFormat format = SnmpVariableUtils.createTableVariableFormat(anSnmpEntity.getColumnarVariables());
        return SnmpVariableUtils.buildTableVariableDataTable(format, anSnmpEntity.getColumnarVariables());
    }

    private void addIndexFieldsOfTo(Collection<SnmpEntity> snmpFields, SnmpEntity tableEntity, SnmpData anSnmpData) {
        MibValueSymbol entry = getTableEntry(snmpFields);
        // The index objects come from the INDEX clause of the MIB row that holds the first column.
        ArrayList<SnmpIndex> indices = ((SnmpObjectType) entry.getType()).getIndex();
        List<DataInIndex> rowValues = getRowValues(snmpFields);
        // Every row suffix is paired with every index object; suffixes repeat once per column, and
        // addFieldsOfFromByTo skips OIDs already present.
        for (DataInIndex value : rowValues) {
            for (SnmpIndex index : indices) {
                addFieldsOfFromByTo(tableEntity, value, index, anSnmpData);
            }
        }
    }

    private void addFieldsOfFromByTo(SnmpEntity tableSnmpEntity, DataInIndex aDataInIndex, SnmpIndex anSnmpIndex, SnmpData anSnmpData) {
        MibValue value = anSnmpIndex.getValue();
        // Index entries without a value are skipped and only logged at debug level.
        if (value == null) {
            Logger.getLogger("ag.device.snmp").debug("Ignoring SNMP Index " + anSnmpIndex + " for " + tableSnmpEntity);
            return;
        }
        // The index object's OID joined with the row suffix, e.g. index OID X and suffix "3" give
        // "X.3".
        String oid = value + "." + aDataInIndex.toString();
        // An OID already in the cache is left as it is, which also stops duplicates from repeated
        // suffixes.
        if (anSnmpData.containsOid(oid)) {
            return;
        }
        SnmpEntity field = new SnmpEntity(oid, tableSnmpEntity, aDataInIndex);
        anSnmpData.add(field);
    }

    private MibValueSymbol getTableEntry(Collection<SnmpEntity> snmpFields) {
        MibValueSymbol entry = null;
        // Starting from the first field, each pass climbs one parent until a table row is found
        // or no parent remains.
        MibValueSymbol x = snmpFields.iterator().next().getSymbol();
        while (entry == null) {
            x = x.getParent();
            if (x == null) {
                break;
            }
            if (x.isTableRow()) {
                entry = x;
            }
        }
        // Returns null when no ancestor of the first column is a table row.
        return entry;
    }

    private List<DataInIndex> getRowValues(Collection<SnmpEntity> snmpFields) {
        List<DataInIndex> rowValues = new LinkedList<DataInIndex>();
        for (SnmpEntity field : snmpFields) {
            String entryIndex = field.getEntryIndex();
            // Only columns with a non-empty entry index produce a row value.
            if (entryIndex != null && !entryIndex.isEmpty()) {
                rowValues.add(new DataInIndex(entryIndex));
            }
        }
        return rowValues;
    }

    private void setSnmpFieldIndices(Collection<SnmpEntity> columnSnmpEntities) {
        for (SnmpEntity column : columnSnmpEntities) {
            MibValueSymbol symbol = column.getSymbol();
            if (symbol == null) {
                continue;
            }
            ObjectIdentifierValue oid = SnmpVariableUtils.getOidOf(symbol);
            if (oid == null) {
                continue;
            }
            String oidString = oid.toString();
            // The entry index is the part of the column's OID after the symbol's OID and its dot,
            // e.g. symbol 1.3.6.1.2.1.2.2.1.2 and column 1.3.6.1.2.1.2.2.1.2.5 give "5"; columns
            // without a suffix stay unchanged.
            int index = oidString.length() + 1;
            if (index < column.getOid().length()) {
                String entryIndex = column.getOid().substring(index);
                column.setEntryIndex(entryIndex);
            }
        }
    }

    private SnmpEntity obtainEntity(String nameString) throws ContextException, DisconnectionException, IOException, IncorrectResponseException, AggregateSnmpException {
        AggreGatedSnmpEntity storedEntity = getStoredEntityFromContextByName(nameString);
        if (storedEntity == null) {
            // A name missing from "existingVars" is reported as AggregateSnmpException, which
            // callers turn into null or false.
            throw new AggregateSnmpException("Can not find variable: " + nameString + " in context " + getDeviceContext());
        }
        SnmpEntity realEntity = snmpData.atOid(storedEntity.getOid());
        if (realEntity != null) {
            return realEntity;
        }
        // An uncached scalar is fetched with a single get; an uncached table is walked with its
        // own OID as both start and boundary.
        if (!storedEntity.isTable()) {
            if (proxy == null) {
                throw new DisconnectionException("Proxy is null while obtaining " + nameString);
            }
            proxy.getVariable(storedEntity.getOid(), snmpData);
        } else {
            snmpWalk(storedEntity.getOid(), storedEntity.getOid());
        }
        // May still be null if the device returned nothing for that OID.
        return snmpData.atOid(storedEntity.getOid());
    }

    private AggreGatedSnmpEntity getStoredEntityFromContextByName(String nameString) throws ContextException {
        return getAggreGatedSnmpEntities().get(nameString);
    }

    private Map<String, AggreGatedSnmpEntity> getAggreGatedSnmpEntities() throws ContextException {
        if (aggreGatedSnmpEntities == null) {
            initializeAggreGatedSnmpEntities();
        }
        return aggreGatedSnmpEntities;
    }

    protected void initializeAggreGatedSnmpEntities() throws ContextException {
        // Built once until the next reset to null, so later changes to "existingVars" are not seen
        // before then; for a repeated name, the later record wins.
        aggreGatedSnmpEntities = new HashMap<String, AggreGatedSnmpEntity>();
        List<DataRecord> existingVariablesRecords = getDeviceContext().getVariable("existingVars", getDeviceContext().getContextManager().getCallerController())
                .getRecords();
        for (DataRecord eachDataRecord : existingVariablesRecords) {
            String name = eachDataRecord.getString("name");
            aggreGatedSnmpEntities.put(name, AggreGatedSnmpEntity.readFrom(eachDataRecord));
        }
    }

    private AggreGatedSnmpEntity getStoredEntityFromContextByOid(String oidString) throws ContextException {
        // Unlike the name lookup, this reads "existingVars" fresh on every call and scans it
        // linearly, returning the first matching record.
        List<DataRecord> existingVariablesRecords = getDeviceContext().getVariable("existingVars", getDeviceContext().getContextManager().getCallerController())
                .getRecords();
        DataRecord eachDataRecord;
        String oid;
        for (Iterator itr = existingVariablesRecords.iterator(); itr.hasNext();) {
            eachDataRecord = (DataRecord) itr.next();
            oid = eachDataRecord.getString("oid");
            if (oid.equals(oidString)) {
                return AggreGatedSnmpEntity.readFrom(eachDataRecord);
            }
        }
        return null;
    }

    public String getEnabledFieldName() {
        return "enabled";
    }

    @Override
    protected DataTable getResultDataTable() {
        // The online flag and the current error are added by position; with no error, an empty
        // string is stored.
        DataRecord resultRecord = new DataRecord(SnmpServiceDefinition.VFT_SNMP_RESULT);
        resultRecord.addBoolean(isOnline());
        String currentOutageReason = getCurrentError();
        resultRecord.addString((currentOutageReason == null ? "" : currentOutageReason));
        return resultRecord.wrap();
    }

    private String getCurrentError() {
        return status.getCurrentError();
    }

    public String getServiceVariableName() {
        // Taken from the settings variable definition that the service definition builds on each
        // call.
        return definition.createSettingsVariableDefinition().getName();
    }

    private void reset() {
        Logger.getLogger("ag.device.snmp").debug("Resetting context: '" + getDeviceContext().getPath() + "'");
        // Disconnecting and clearing the cache means the next access reconnects with fresh
        // settings and re-reads values.
        snmpDisconnect();
        resetSnmpData();
    }

    public DataTable getMibDirectoryTable() throws ContextException {
        PluginDirector pluginDirector = getPluginDirector();
        // With no plugin director, an empty table is returned; otherwise "mibDirectory" is read
        // from the plugin's global configuration context.
        DataTable mibDirectoryTable = pluginDirector == null ? new DataTable()
                : pluginDirector.getContextManager().get(ContextUtils.pluginGlobalConfigContextName("com.renretec.linkserver.plugin.device.snmp"), pluginDirector.getCallerController()).getVariable("mibDirectory",
                        getDeviceContext().getContextManager().getCallerController());
        return mibDirectoryTable;
    }

    public PluginDirector getPluginDirector() {
        if (plugin == null) {
            return null;
        }
        return plugin.getPluginDirector();
    }

    public SnmpDataToProcess createWhatToProcess() throws ContextException {
        // Wraps the current settings record, read again on every call.
        return new SnmpDataToProcess(getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec());
    }

    @Override
    protected Logger getLog() {
        return Logger.getLogger("ag.device.snmp");
    }

}
