package com.renretec.linkserver.device;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityDefinition;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceEntityDescriptor;
import com.renretec.aggregate.common.device.DeviceEntityDescriptorList;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.device.sync.ValueWriter;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.sync.Synchronizable;
import com.renretec.linkserver.event.EventHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.apache.log4j.Logger;

public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager>
        extends EditableChildContext<C, M>
        implements Synchronizable<SynchronizationParameters>, DeviceContext<C, M>,
        DeviceContextConstants {

    private List<DeviceAssetDefinition> assets;

    private DeviceEntityDescriptorList managedVariables;
    private DeviceEntityDescriptorList managedFunctions;
    private DeviceEntityDescriptorList managedEvents;

    private Evaluator evaluator;

    private boolean dependencyFailed;

    private DeviceDriver driver;

    private PluginGroupVariableRegistry variablesRegistry;

    /**
     * Returns null when no virtual network is configured or the device manager is not available.
     */
    private VirtualDeviceNetwork getVirtualNetwork() {
        String virtualNetworkName = getGenericProperties().getVirtualNetwork();
        DeviceManager deviceManager = Server.getDeviceManager();
        if (!StringUtils.isEmpty(virtualNetworkName) && deviceManager != null) {
            VirtualDeviceNetwork virtualNetwork = deviceManager.getVirtualNetwork(virtualNetworkName);
            return virtualNetwork;
        }

        return null;
    }

    /**
     * Blocks until a permit of the virtual network's semaphore is free and returns that semaphore
     * so the caller can release it. Returns null, without blocking, when there is no network or
     * the network has no semaphore, so the caller must release only a non-null result. An
     * interrupt while waiting propagates as InterruptedException.
     */
    private Semaphore awaitVirtualNetwork(VirtualDeviceNetwork virtualNetwork) throws InterruptedException {
        if (virtualNetwork == null)
            return null;

        Semaphore semaphore = virtualNetwork.getSemaphore();
        if (semaphore == null)
            return null;

        long startTime = System.currentTimeMillis();
        semaphore.acquire();

        if (Log.DEVICE_SYNCHRONIZATION.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            // The wait time is logged only when acquiring actually took at least one millisecond.
            if (endTime != startTime) {
                Log.DEVICE_SYNCHRONIZATION.debug(this + " got access to a virtual network " + virtualNetwork + " in " + (endTime - startTime) + " ms");
            }
        }

        return semaphore;
    }

    /**
     * Returns null when synchronization may go ahead. Otherwise the result says why it was
     * skipped: 10 when suspended, 20 when the dependency expression is false, 30 when the driver
     * declines or throws ContextException.
     */
    private SynchronizationResult checkSynchronizationAllowed(SynchronizationParameters parameters, Logger log) throws SyntaxErrorException, EvaluationException {
        if (getGenericProperties().isSuspend()) {
            log.debug(getPath() + " is suspended, skipping synchronization");
            return new SynchronizationResult(10);
        }

        String dependencyExpression = getGenericProperties().getDependency();
        if (dependencyExpression != null && dependencyExpression.length() > 0) {
            Boolean dependencyExpressionResult = evaluator.evaluateToBooleanOrNull(new Expression(dependencyExpression));
            // Only an explicit false blocks synchronization. An expression that evaluates to null
            // lets it proceed. dependencyFailed is set here but never cleared in this method.
            if (dependencyExpressionResult != null && !dependencyExpressionResult) {
                EventHelper.fireInfoEvent(this, 1, Lsres.get().getString("devDeviceDependencyFailed"));
                dependencyFailed = true;
                updateGlobalOnlineStatus();
                return new SynchronizationResult(20);
            }
        }

        try {
            if (driver.shouldSynchronize(parameters)) {
                return null;
            }

            log.debug(getPath() + " tells that synchronization should not be performed");
            return new SynchronizationResult(30);
        } catch (ContextException ex) {
            EventHelper.fireInfoEvent(this, 1, Lsres.get().getString("devSkippingSync") + ex.getMessage());
            // Falls back to toString() so the result always carries some text when the exception
            // has no message.
            return new SynchronizationResult(30, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    // Assets

    private void readAssets() throws ContextException, DeviceException, DisconnectionException, DataTableException {
        boolean noAssets = assets == null || assets.size() == 0;

        // Assets are read from the driver only when none are known yet or when metadata mode 2 is set

        if (getDriver().isUsesAssets() && (noAssets || getGenericProperties().getMetadata() == 2)) {
            List<DeviceAssetDefinition> deviceAssets = getDriver().readAssets();
            // Assets are still replaced by the empty list, so noAssets stays true and the driver
            // is asked again on the next sync.
            if (deviceAssets.size() == 0) {
                // It might be that driver hasn't any assets but it also might be that it hasn't been able to get
                // it yet due to errors.
                Log.DEVICE.debug("Driver has returned no asset definitions, it will be re-asked for definitions upon next sync");
            }

            List<DeviceAssetDefinition> serverAssets = fetchAssets();
            DeviceHelper.mergeAssetsDefinitions(deviceAssets, serverAssets);
            // The device list, after merging with the server's, becomes the stored asset list.
            assets = deviceAssets;
            executeDefaultSetter("assets", ((ServerContextManager) getContextManager()).getCallerController(), convertAssetsToDataTable(assets));
        }
    }

    private SynchronizationResult readVariableDescriptors() throws ContextException, DeviceException, DisconnectionException {
        List<DeviceEntityDescriptor> list = getDriver().readVariableDescriptors(assets);

        // A null list from the driver counts as empty. The new descriptors are merged with the
        // previous managed ones before replacing them.
        DeviceEntityDescriptorList deds = new DeviceEntityDescriptorList(list != null ? list : new LinkedList<>());
        deds.merge(managedVariables, Server.getDeviceManager().getSynchronizationOptions().keySet());
        managedVariables = deds;
        // The managed descriptors are already replaced when an interrupt is noticed. Result 50
        // only stops further steps.
        if (Thread.currentThread().isInterrupted()) {
            return new SynchronizationResult(50);
        }
        return null;
    }

    private SynchronizationResult readFunctionDescriptors() throws ContextException, DeviceException, DisconnectionException {
        List<DeviceEntityDescriptor> list = getDriver().readFunctionDescriptors(assets);

        DeviceEntityDescriptorList deds = new DeviceEntityDescriptorList(list != null ? list : new LinkedList<>());
        deds.merge(managedFunctions, null);
        managedFunctions = deds;

        if (Thread.currentThread().isInterrupted()) {
            return new SynchronizationResult(50);
        }
        return null;
    }

    private SynchronizationResult readEventsDescriptors() throws ContextException, DeviceException, DisconnectionException {
        List<DeviceEntityDescriptor> list = getDriver().readEventDescriptors(assets);

        DeviceEntityDescriptorList deds = new DeviceEntityDescriptorList(list != null ? list : new LinkedList<>());
        deds.merge(managedEvents, null);
        managedEvents = deds;

        if (Thread.currentThread().isInterrupted()) {
            return new SynchronizationResult(50);
        }
        return null;
    }

    private SynchronizationResult readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException {
        // Managed descriptors restrict the definitions read only when active entities mode is 1.
        // Otherwise an empty descriptor list is passed.
        DeviceEntityDescriptorList entities = getGenericProperties().getActiveEntities() == 1 ? managedVariables : new DeviceEntityDescriptorList();

        List<VariableDefinition> vars = driver.isUsesAssets() ? driver.readVariableDefinitions(assets, entities) : driver.readVariableDefinitions(entities);
        filter(vars, entities);

        if (Thread.currentThread().isInterrupted()) {
            return new SynchronizationResult(50);
        }

        if (vars != null) {
            for (VariableDefinition vd : vars) {
                // Permissions are set before the comparison below, so they are part of what is
                // compared with the current definitions.
                vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
            }

            // Let's compare to current definitions first. We won't send new setting definitions to the
            // server if nothing has been changed.

            List<VariableDefinition> curVars = getRemoteVariables();
            // The size check is a cheap short-circuit before the element-wise equals.
            if (vars.size() != curVars.size() || !vars.equals(curVars)) {
                // Registry entries and licensed items of the old definitions are removed before
                // the cache is replaced. Licensed items are added again per variable in
                // syncVariableLicensed.
                if (variablesRegistry != null)
                    variablesRegistry.clean(getPath(), curVars);

                if (getLicenseContextStatisticsRegistry() != null) {
                    ArrayList<String> licensedItems = new ArrayList<>(curVars.size());

                    for (VariableDefinition vd : curVars)
                        licensedItems.add(vd.getName());

                    getLicenseContextStatisticsRegistry().removeLicensedItems(getPath(), licensedItems, "variable");
                }

                updateDeviceSettingsCache(vars, false);

                // Sync tasks and statistics channels are refreshed only when the definitions
                // changed.
                for (VariableDefinition vd : vars) {
                    updateCustomSyncTask(vd);
                    createDefaultStatisticsChannels(vd);
                }
            }
        }

        return null;
    }

    private SynchronizationResult readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException {
        DeviceEntityDescriptorList entities = getGenericProperties().getActiveEntities() == 1 ? managedFunctions : new DeviceEntityDescriptorList();
        List<FunctionDefinition> funcs = driver.isUsesAssets() ? driver.readFunctionDefinitions(assets, entities) : driver.readFunctionDefinitions(entities);
        filter(funcs, entities);

        if (Thread.currentThread().isInterrupted()) {
            return new SynchronizationResult(50);
        }

        // Let's compare to current definitions first. We won't send new operation definitions to the
        // server if nothing has been changed.

        List<FunctionDefinition> curFuncs = getFunctionDefinitions(((ServerContextManager) getContextManager()).getCallerController(), "remote");
        // A null list from the driver leaves the current operations as they are.
        if (funcs != null && (funcs.size() != curFuncs.size() || !funcs.equals(curFuncs))) {
            updateDeviceOperationsCache(funcs, false);
        }

        return null;
    }

    private SynchronizationResult readEventDefinitions() throws ContextException, DeviceException, DisconnectionException {
        DeviceEntityDescriptorList entities = getGenericProperties().getActiveEntities() == 1 ? managedEvents : new DeviceEntityDescriptorList();
        List<EventDefinition> evts = driver.isUsesAssets() ? driver.readEventDefinitions(assets, entities) : driver.readEventDefinitions(entities);
        filter(evts, entities);

        if (Thread.currentThread().isInterrupted()) {
            return new SynchronizationResult(50);
        }

        // Let's compare to current definitions first. We won't send new event definitions to the
        // server if nothing has been changed.

        List<EventDefinition> curEvts = getEventDefinitions(((ServerContextManager) getContextManager()).getCallerController(), "remote");
        // A null list from the driver leaves the current events as they are.
        if (evts != null && (evts.size() != curEvts.size() || !evts.equals(curEvts))) {
            updateDeviceEventsCache(evts, false);
        }

        return null;
    }

    /**
     * Removes, in place, every definition that is not active in the given descriptors. Also
     * removes any later definition whose name was already seen with a different definition. For
     * example, in [a1, b, a2], a2 is dropped with an info event if it differs from a1, but both
     * stay if they are equal. Null entries are skipped and left in the list. A null list is a
     * no-op.
     */
    private void filter(List<? extends EntityDefinition> defs, DeviceEntityDescriptorList entities) {
        HashMap<String, EntityDefinition> selectedEntities = new HashMap<String, EntityDefinition>();

        if (defs == null) {
            return;
        }

        Iterator<? extends EntityDefinition> i = defs.iterator();
        while (i.hasNext()) {
            EntityDefinition def = i.next();

            if (def == null) {
                continue;
            }

            if (entities != null && !entities.isActive(def.getName())) {
                i.remove();
                continue;
            }

            EntityDefinition selectedEntity = selectedEntities.get(def.getName());

            boolean alreadyAddedEntityDiffersFromCurrent = selectedEntity != null && !selectedEntity.equals(def);
            if (alreadyAddedEntityDiffersFromCurrent) {
                EventHelper.fireInfoEvent(this, 4, Lsres.get().getString("devIllegalDefinition") + def.getName());
                i.remove();
                continue;
            }

            selectedEntities.put(def.getName(), def);
        }
    }

    /**
     * Named variables are kept only if they exist and their base group is "remote", so unknown
     * names are silently skipped. A null name list means all remote variables.
     */
    private List<VariableDefinition> createVariablesList(SynchronizationParameters parameters) {
        List<VariableDefinition> variables = new LinkedList<VariableDefinition>();

        if (parameters.getVariables() != null) {
            for (String setting : parameters.getVariables()) {
                VariableDefinition vd = getVariableDefinition(setting);
                if (vd != null && Util.equals(ContextUtils.getBaseGroup(vd.getGroup()), "remote")) {
                    variables.add(vd);
                }
            }
        } else {
            variables.addAll(getRemoteVariables());
        }

        return variables;
    }

    /**
     * Returns null to let the caller continue with the next variable. A non-null result means
     * synchronization of this device should stop.
     */
    private SynchronizationResult syncVariable(SynchronizationParameters parameters, Logger log, VariableDefinition vd, boolean single, boolean disconnected) throws DeviceException {
        try {

            if (Thread.currentThread().isInterrupted()) {
                return new SynchronizationResult(50);
            }

            if (getGenericProperties().isSuspend()) {
                return new SynchronizationResult(10);
            }

            SettingSynchronizationOptions sso = getSynchronizationOptions(vd.getName());
            SynchronizationHandler sh = sso.getSynchronizationHandler();

            // The offline check comes before startSynchronization, so variables that allow no
            // offline values are left untouched while disconnected.
            if (disconnected && !sso.allowsOfflineValues()) {
                return null;
            }

            sh.startSynchronization();

            Date serverTime = sh.getServerModificationTime();
            Date deviceTime = sh.getDeviceModificationTime();

            if (!sh.isSynchronizationEnabled()) {
                if (log.isDebugEnabled())
                    log.debug("Synchronization of variable '" + vd.getName() + "' is disabled by synchronization handler (" + sh + "), skipping");
                return null;
            }

            ValueReader deviceReader = createDeviceReader(vd);
            ValueWriter deviceWriter = createDeviceWriter(vd);

            // A non-zero override in the parameters wins. Zero means none was given, and the
            // handler's own override is used.
            int directionOverride = parameters.getDirectionOverride() != 0 ? parameters.getDirectionOverride() : sh.getDirectionOverride();

            Date newTime = syncVariableLicensed(vd, sso, directionOverride, serverTime, deviceTime, sh.isUpdatedOnTheServer(getCallerController()), disconnected, sh.createServerReader(), sh.createServerWriter(),deviceReader, deviceWriter);

            // The driver learns a new modification time only when the sync produced one.
            if (newTime != null) {
                driver.updateVariableModificationTime(vd.getName(), newTime);
            }
        } catch (DisconnectionException ex) {
            EventHelper.fireInfoEvent(this, 3, Lsres.get().getString("devDisconnectedDuringSync") + ": " + ex.getMessage());
            if (log.isDebugEnabled())
                log.debug(Lsres.get().getString("devDisconnectedDuringSync") + " (" + vd.toDetailedString() + ")", ex);
            // After a disconnection the device is marked offline, the driver is disconnected and a
            // reconnection is requested. Result 60 then stops the remaining variables.
            setOnline(false);
            driver.disconnect();
            requestReconnection();
            return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        } catch (Exception ex) {
            processVariableSynchronizationError(vd.getName(), ex);
            // Other errors are reported and the loop continues with null. The exception is a
            // single-variable sync or the interrupt-on-error setting, where reconnection is
            // requested and result 70 is returned.
            if (getGenericProperties().isInterruptOnError() || single) {
                requestReconnection();
                log.info("Interrupting synchronization on error");
                return new SynchronizationResult(70, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        }

        return null;
    }

    /**
     * Both registries are checked before the sync, so a refused variable throws before any value
     * moves. The read and the licensed item are recorded only after syncVariable returns normally.
     * An exception leaves them unregistered.
     */
    public Date syncVariableLicensed(VariableDefinition vd, SettingSynchronizationOptions sso, int directionOverride, Date serverTime, Date deviceTime, boolean updatedInServerCache, boolean disconnected, ValueReader serverReader, ValueWriter serverWriter, ValueReader deviceReader, ValueWriter deviceWriter)
            throws DisconnectionException, ContextException, DeviceException {
        if (variablesRegistry != null)
            variablesRegistry.checkAllowedToRead(getPath(), vd.getName());

        if (getLicenseContextStatisticsRegistry() != null)
            getLicenseContextStatisticsRegistry().checkAllowedToAddLicensedItemToSet(getPath(), vd.getName(), "variable");

        Date result = syncVariable(vd, sso, directionOverride, serverTime, deviceTime, updatedInServerCache, disconnected, serverReader, serverWriter,deviceReader, deviceWriter);

        if (variablesRegistry != null)
            variablesRegistry.addRead(getPath(), vd.getName());

        if (getLicenseContextStatisticsRegistry() != null)
            getLicenseContextStatisticsRegistry().addLicensedItem(getPath(), vd.getName(), "variable");

        return result;
    }
}
