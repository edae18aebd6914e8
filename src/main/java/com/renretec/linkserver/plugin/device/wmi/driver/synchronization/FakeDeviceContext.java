/*
 * Implements DeviceContext so that a WMI service can be created and driven without a running
 * server. The one working data path is getVariable with a caller: for the name
 * "connectionProperties" it builds a one-record table in WmiDeviceDriver's connection-properties
 * format with only the address field set, and getVariableClone reads through that same path.
 * getContextManager returns a new FakeContextManager on each call, and that is where a non-null
 * caller controller comes from, since this class's own getCallerController returns null. The other
 * lookups give null, false or zero, and setters, registrations and notifications discard their
 * input. isStarted reports true, and getSynchronizationLock returns the single ReentrantLock
 * created with the instance. No field is written after construction, so results do not depend on
 * earlier calls.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.synchronization;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextStatus;
import com.renretec.aggregate.common.context.ContextVisitor;
import com.renretec.aggregate.common.context.EventData;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionData;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.AccessSettingReinizializer;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.linkserver.plugin.device.wmi.WmiDeviceDriver;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Device context stub that only provides mock connection properties.
 */
public class FakeDeviceContext implements DeviceContext
{

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getVariable(java.lang.String, com.renretec.aggregate
     * .common.context.CallerController, com.renretec.aggregate.common.context.RequestController)
     */
    public DataTable getVariable(String name, CallerController caller, RequestController request)
            throws ContextException
    {
        // The literal comes first, so a null name yields false here instead of a
        // NullPointerException. The match is exact and case-sensitive, so "ConnectionProperties"
        // falls through to null.
        if ("connectionProperties".equals(name))
        {
            // A new record is built on every call, so changes a caller makes to the returned table
            // are not seen by later calls. The record uses the driver's own connection-properties
            // format, so the field names must exist in that format.
            DataRecord record = new DataRecord(WmiDeviceDriver.VFT_CONNECTION_PROPERTIES);
            // Only the address field is filled, with the literal "mock address". Every other field
            // of the format keeps whatever the record starts with.
            record.setValue("address", "mock address");
            // Wraps the single record into the DataTable the signature demands. For example,
            // getVariable("connectionProperties", c, null) yields one row whose address field
            // reads "mock address".
            return record.wrap();
        }
        // Any other name, including null, gives null rather than an exception, even though
        // ContextException is declared.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getVariable(java.lang.String, com.renretec.aggregate
     * .common.context.CallerController)
     */
    @Override
    public DataTable getVariable(String name, CallerController caller)
            throws ContextException
    {
        // Delegates with a null request controller. The three-argument form never reads the
        // request, so both forms answer "connectionProperties" identically.
        return getVariable(name, caller, null);
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getVariable(java.lang.String)
     */
    public DataTable getVariable(String name)
            throws ContextException
    {
        // This overload does not delegate, so even "connectionProperties" gives null here. Code
        // must pass a caller, which may be null, to reach the record.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#addVisibleChild(java.lang.String)
     */
    public void addVisibleChild(String path)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#removeVisibleChild(java.lang.String)
     */
    public void removeVisibleChild(String path)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getDefaultValue(com.renretec.aggregate.common.context
     * .VariableDefinition)
     */
    public DataTable getDefaultValue(VariableDefinition vd)
    {
        // No default exists for any definition, so a caller falling back to defaults gets null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#removeVariableValue(com.renretec.aggregate.common
     * .context.VariableDefinition)
     */
    public void removeVariableValue(VariableDefinition def)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#checkPermissionsMessage(com.renretec.aggregate.common
     * .security.Permissions, com.renretec.aggregate.common.context.CallerController)
     */
    public String checkPermissionsMessage(Permissions needPermissions, CallerController caller)
    {
        // Neither the permissions nor the caller is read, so every check yields the same null
        // result.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#checkPermissionsMessage(com.renretec.aggregate.common
     * .security.Permissions, com.renretec.aggregate.common.context.CallerController,
     * com.renretec.aggregate.common.context.Context)
     */
    public String checkPermissionsMessage(Permissions needPermissions, CallerController caller, Context accessedContext)
    {
        // Matches the two-argument form, and the accessed context is ignored as well.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#addedToGroup(com.renretec.aggregate.common.server.
     * GroupContext)
     */
    public void addedToGroup(GroupContext groupContext)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#removedFromGroup(com.renretec.aggregate.common.server
     * .GroupContext)
     */
    public void removedFromGroup(GroupContext groupContext)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#shouldBeHidden()
     */
    public boolean shouldBeHidden()
    {
        // Reports visible. The caller-aware overload shouldBeHidden(CallerController) also returns
        // false.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#setup(com.renretec.aggregate.common.context.ContextManager
     * )
     */
    public void setup(ContextManager contextManager)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#isSetupComplete()
     */
    public boolean isSetupComplete()
    {
        // Reports false even though setup() does nothing and isStarted() returns true. Code gating
        // on setup completion therefore treats this context as not ready while treating it as
        // started.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#start()
     */
    public void start()
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#stop()
     */
    public void stop()
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getName()
     */
    public String getName()
    {
        // With no name, string concatenation in messages or logs shows "null" for this context.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getPath()
     */
    @Override
    public String getPath()
    {
        // The path is null as well, so path-based lookups elsewhere cannot locate this context.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getRemotePath()
     */
    public String getRemotePath()
    {
        // There is no remote side: the remote path and remote root are null, and isDistributed is
        // false.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getRemoteRoot()
     */
    public String getRemoteRoot()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#isDistributed()
     */
    public boolean isDistributed()
    {
        // Consistent with the null remote path and remote root above.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#toDetailedString()
     */
    public String toDetailedString()
    {
        // toDetailedString, getDescription and getShortDescription all return null, so none can be
        // used as display text.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getDescription()
     */
    public String getDescription()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getType()
     */
    public String getType()
    {
        // The type stays null even after setDeviceType, because that setter discards its argument.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getGroup()
     */
    public String getGroup()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getIconId()
     */
    public String getIconId()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getStatus()
     */
    public ContextStatus getStatus()
    {
        // No ContextStatus object is provided, so callers reading status fields must check for
        // null first.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getContextManager()
     */
    @Override
    public ContextManager getContextManager()
    {
        // Returns a new manager on each call and keeps no reference to it. Two calls give
        // different managers with different caller controllers, and nothing set on one is visible
        // through the next.
        return new FakeContextManager();
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getChildren(com.renretec.aggregate.common.
     * context.CallerController)
     */
    public List<Context> getChildren(CallerController caller)
    {
        // Returns null rather than an empty list, so a for-each loop over the result throws a
        // NullPointerException. addChild discards its argument, so this result does not change.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getChildren()
     */
    public List<Context> getChildren()
    {
        // Same null result without a caller.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getVisibleChildren(com.renretec.aggregate.common
     * .context.CallerController)
     */
    public List<Context> getVisibleChildren(CallerController caller)
    {
        // Visible children are null as well. addVisibleChild records nothing, so this does not
        // change after paths are added.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getVisibleChildren()
     */
    public List<Context> getVisibleChildren()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#isUsesMappedChildren()
     */
    public boolean isUsesMappedChildren()
    {
        // Reports no mapped children, and getMappedChildren returns null either way.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getMappedChildren(com.renretec.aggregate.common
     * .context.CallerController)
     */
    public List<Context> getMappedChildren(CallerController caller)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getMappedChildren()
     */
    public List<Context> getMappedChildren()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getRoot()
     */
    public Context getRoot()
    {
        // There is no root, and get(path) below cannot navigate anywhere.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#get(java.lang.String,
     * com.renretec.aggregate.common.context.CallerController)
     */
    public Context get(String path, CallerController caller)
    {
        // Every path resolves to null, whatever the caller.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#get(java.lang.String)
     */
    public Context get(String path)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getChild(java.lang.String,
     * com.renretec.aggregate.common.context.CallerController)
     */
    public Context getChild(String name, CallerController caller)
    {
        // Child lookup by name fails for every name, since addChild stores nothing.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getChild(java.lang.String)
     */
    public Context getChild(String name)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#addChild(com.renretec.aggregate.common.context.
     * Context)
     */
    public void addChild(Context child)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#removeChild(com.renretec.aggregate.common.context
     * .Context)
     */
    public void removeChild(Context child)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#removeChild(java.lang.String)
     */
    public void removeChild(String name)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#destroyChild(com.renretec.aggregate.common.context.Context
     * , boolean)
     */
    public void destroyChild(Context child, boolean moving)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#destroyChild(java.lang.String, boolean)
     */
    public void destroyChild(String name, boolean moving)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#destroy(boolean)
     */
    public void destroy(boolean moving)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#move(com.renretec.aggregate.common.context.Context
     * , java.lang.String)
     */
    public void move(Context newParent, String newName)
            throws ContextException
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#setParent(com.renretec.aggregate.common.context.
     * Context)
     */
    public void setParent(Context parent)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getParent()
     */
    public Context getParent()
    {
        // getParent stays null after setParent, because setParent discards its argument.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#hasParent(com.renretec.aggregate.common.context.
     * Context)
     */
    public boolean hasParent(Context parentContext)
    {
        // False for every argument, including null, since no parent is ever held.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#addVariableDefinition(com.renretec.aggregate.common
     * .context.VariableDefinition)
     */
    @Override
    public void addVariableDefinition(VariableDefinition def)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#removeVariableDefinition(java.lang.String)
     */
    public void removeVariableDefinition(String name)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getVariableData(java.lang.String)
     */
    public VariableData getVariableData(String name)
    {
        // No VariableData exists for any name, including "connectionProperties", which only
        // getVariable with a caller answers.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getVariableDefinition(java.lang.String)
     */
    public VariableDefinition getVariableDefinition(String name)
    {
        // A definition passed to addVariableDefinition is not stored, so it cannot be found here
        // afterwards.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getVariableDefinition(java.lang.String,
     * com.renretec.aggregate.common.context.CallerController)
     */
    public VariableDefinition getVariableDefinition(String name, CallerController caller)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getVariableDefinitions(com.renretec.aggregate.common
     * .context.CallerController)
     */
    public List<VariableDefinition> getVariableDefinitions(CallerController caller)
    {
        // Lists of definitions are null, not empty, for both the caller and the group forms.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getVariableDefinitions()
     */
    public List<VariableDefinition> getVariableDefinitions()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getVariableDefinitions(com.renretec.aggregate.common
     * .context.CallerController, java.lang.String)
     */
    public List<VariableDefinition> getVariableDefinitions(CallerController caller, String group)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getVariableDefinitions(java.lang.String)
     */
    public List<VariableDefinition> getVariableDefinitions(String group)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#addFunctionDefinition(com.renretec.aggregate.common
     * .context.FunctionDefinition)
     */
    public void addFunctionDefinition(FunctionDefinition def)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#removeFunctionDefinition(java.lang.String)
     */
    public void removeFunctionDefinition(String name)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getFunctionData(java.lang.String)
     */
    public FunctionData getFunctionData(String name)
    {
        // Function data, definitions and lists are all null, and addFunctionDefinition keeps
        // nothing.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getFunctionDefinition(java.lang.String)
     */
    public FunctionDefinition getFunctionDefinition(String name)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getFunctionDefinition(java.lang.String,
     * com.renretec.aggregate.common.context.CallerController)
     */
    public FunctionDefinition getFunctionDefinition(String name, CallerController caller)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getFunctionDefinitions(com.renretec.aggregate.common
     * .context.CallerController)
     */
    public List<FunctionDefinition> getFunctionDefinitions(CallerController caller)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getFunctionDefinitions()
     */
    public List<FunctionDefinition> getFunctionDefinitions()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getFunctionDefinitions(com.renretec.aggregate.common
     * .context.CallerController, java.lang.String)
     */
    public List<FunctionDefinition> getFunctionDefinitions(CallerController caller, String group)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getFunctionDefinitions(java.lang.String)
     */
    public List<FunctionDefinition> getFunctionDefinitions(String group)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#addEventDefinition(com.renretec.aggregate.common.
     * context.EventDefinition)
     */
    @Override
    public void addEventDefinition(EventDefinition def)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#removeEventDefinition(java.lang.String)
     */
    public void removeEventDefinition(String name)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getEventDefinition(java.lang.String)
     */
    @Override
    public EventDefinition getEventDefinition(String name)
    {
        // addEventDefinition discards its argument, so the same name yields null here straight
        // afterwards.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getEventDefinition(java.lang.String,
     * com.renretec.aggregate.common.context.CallerController)
     */
    public EventDefinition getEventDefinition(String name, CallerController caller)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getEventData(java.lang.String)
     */
    public EventData getEventData(String name)
    {
        // No EventData exists, so code needing an event's data holder must check for null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getEventDefinitions(com.renretec.aggregate.common
     * .context.CallerController)
     */
    public List<EventDefinition> getEventDefinitions(CallerController caller)
    {
        // Event definition lists are null for every caller and group.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getEventDefinitions()
     */
    public List<EventDefinition> getEventDefinitions()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getEventDefinitions(com.renretec.aggregate.common
     * .context.CallerController, java.lang.String)
     */
    public List<EventDefinition> getEventDefinitions(CallerController caller, String group)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getEventDefinitions(java.lang.String)
     */
    public List<EventDefinition> getEventDefinitions(String group)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getVariableObject(java.lang.String,
     * com.renretec.aggregate.common.context.CallerController)
     */
    public Object getVariableObject(String name, CallerController caller)
    {
        // Returns null even for "connectionProperties", because it does not go through
        // getVariable.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#setVariable(java.lang.String, com.renretec.aggregate
     * .common.context.CallerController, com.renretec.aggregate.common.datatable.DataTable)
     */
    public void setVariable(String name, CallerController caller, DataTable value)
            throws ContextException
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#setVariable(java.lang.String, com.renretec.aggregate
     * .common.context.CallerController, com.renretec.aggregate.common.context.RequestController,
     * com.renretec.aggregate.common.datatable.DataTable)
     */
    public void setVariable(String name, CallerController caller, RequestController request, DataTable value)
            throws ContextException
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#setVariable(java.lang.String, com.renretec.aggregate
     * .common.context.CallerController, java.lang.Object[])
     */
    public void setVariable(String name, CallerController caller, Object... value)
            throws ContextException
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#setVariable(java.lang.String,
     * com.renretec.aggregate.common.datatable.DataTable)
     */
    public void setVariable(String name, DataTable value)
            throws ContextException
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#setVariable(java.lang.String, java.lang.Object[])
     */
    public void setVariable(String name, Object... value)
            throws ContextException
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#setVariableField(java.lang.String, java.lang.String,
     * java.lang.Object, com.renretec.aggregate.common.context.CallerController)
     */
    public boolean setVariableField(String variable, String field, Object value, CallerController cc)
            throws ContextException
    {
        // Reports false and stores nothing. The setVariable overloads above also discard their
        // values, so getVariable results never change.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#setVariableField(java.lang.String, java.lang.String,
     * int, java.lang.Object, com.renretec.aggregate.common.context.CallerController)
     */
    public boolean setVariableField(String variable, String field, int record, Object value, CallerController cc)
            throws ContextException
    {
        // The record-indexed form likewise reports false for any index, including out-of-range
        // ones, because no table is touched.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#setVariableField(java.lang.String, java.lang.String,
     * java.lang.Object, java.lang.String, java.lang.Object,
     * com.renretec.aggregate.common.context.CallerController)
     */
    public void setVariableField(String variable, String field, Object value, String compareField, Object compareValue, CallerController cc)
            throws ContextException
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#callFunction(java.lang.String, com.renretec.aggregate
     * .common.context.CallerController, com.renretec.aggregate.common.datatable.DataTable)
     */
    public DataTable callFunction(String name, CallerController caller, DataTable parameters)
            throws ContextException
    {
        // No function runs, and the result is null rather than an empty table, so callers must
        // check before reading rows.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#callFunction(java.lang.String,
     * com.renretec.aggregate.common.datatable.DataTable)
     */
    public DataTable callFunction(String name, DataTable parameters)
            throws ContextException
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#callFunction(java.lang.String)
     */
    public DataTable callFunction(String name)
            throws ContextException
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#callFunction(java.lang.String, com.renretec.aggregate
     * .common.context.CallerController, com.renretec.aggregate.common.context.RequestController,
     * com.renretec.aggregate.common.datatable.DataTable)
     */
    public DataTable callFunction(String name, CallerController caller, RequestController request, DataTable parameters)
            throws ContextException
    {
        // Every callFunction overload returns null regardless of name, caller, request or
        // parameters.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#callFunction(java.lang.String, com.renretec.aggregate
     * .common.context.CallerController, java.lang.Object[])
     */
    public DataTable callFunction(String name, CallerController caller, Object... parameters)
            throws ContextException
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#callFunction(java.lang.String,
     * java.lang.Object[])
     */
    public DataTable callFunction(String name, Object... parameters)
            throws ContextException
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#callFunction(java.lang.String, com.renretec.aggregate
     * .common.context.CallerController)
     */
    public DataTable callFunction(String name, CallerController caller)
            throws ContextException
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#fireEvent(java.lang.String,
     * com.renretec.aggregate.common.datatable.DataTable, int, java.lang.Long, java.lang.Integer,
     * com.renretec.aggregate.common.context.CallerController, com.renretec.aggregate.common.context.RequestController)
     */
    public Event fireEvent(String name, DataTable data, int level, Long id, Integer listener,
            CallerController caller, RequestController request)
    {
        // No Event is created or queued. Callers using the returned event's identifier would
        // dereference null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#fireEvent(java.lang.String,
     * com.renretec.aggregate.common.datatable.DataTable)
     */
    @Override
    public Event fireEvent(String name, DataTable data)
    {
        // The same null result applies to every fireEvent overload, including the three added
        // further down.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#fireEvent(java.lang.String, int,
     * com.renretec.aggregate.common.datatable.DataTable)
     */
    public Event fireEvent(String name, int level, DataTable data)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#fireEvent(java.lang.String, int,
     * java.lang.Object[])
     */
    public Event fireEvent(String name, int level, Object... data)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#fireEvent(java.lang.String,
     * java.lang.Object[])
     */
    public Event fireEvent(String name, Object... data)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#addActionDefinition(com.renretec.aggregate.common
     * .action.ActionDefinition)
     */
    public void addActionDefinition(ActionDefinition def)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#removeActionDefinition(java.lang.String)
     */
    public void removeActionDefinition(String name)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getActionDefinition(java.lang.String)
     */
    public ActionDefinition getActionDefinition(String name)
    {
        // Action definitions are neither stored nor found: addActionDefinition discards, and every
        // lookup or list returns null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getActionDefinition(java.lang.String,
     * com.renretec.aggregate.common.context.CallerController)
     */
    public ActionDefinition getActionDefinition(String name, CallerController caller)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getActionDefinitions()
     */
    public List<ActionDefinition> getActionDefinitions()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#getActionDefinitions(com.renretec.aggregate.common
     * .context.CallerController)
     */
    public List<ActionDefinition> getActionDefinitions(CallerController caller)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getPermissions()
     */
    public Permissions getPermissions()
    {
        // No Permissions object exists, so permission code reading from this context must allow
        // for null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getChildrenViewPermissions()
     */
    public Permissions getChildrenViewPermissions()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#addEventListener(java.lang.String,
     * com.renretec.aggregate.common.context.ContextEventListener)
     */
    public boolean addEventListener(String name, ContextEventListener listener)
    {
        // Reports false and stores no listener. No event is ever fired here, so nothing would be
        // delivered anyway.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#addEventListener(java.lang.String,
     * com.renretec.aggregate.common.context.ContextEventListener, boolean)
     */
    public boolean addEventListener(String name, ContextEventListener listener, boolean weak)
    {
        // The weak flag is ignored, and the result is the same as in the two-argument form.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#removeEventListener(java.lang.String,
     * com.renretec.aggregate.common.context.ContextEventListener)
     */
    public boolean removeEventListener(String name, ContextEventListener listener)
    {
        // False for any listener, since none was added.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getEventHistory(java.lang.String)
     */
    public List<Event> getEventHistory(String name)
    {
        // No history is kept, so the result is null, not an empty list.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.Context#accept(com.renretec.aggregate.common.context.ContextVisitor
     * )
     */
    public void accept(ContextVisitor visitor)
            throws ContextException
    {

    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o)
    {
        // Every pair compares as equal, so a sorted collection orders these contexts as if they
        // were one element.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.Context#getCallerController()
     */
    @Override
    public CallerController getCallerController()
    {
        // Unlike FakeContextManager.getCallerController, this returns null. A non-null controller
        // comes from getContextManager().getCallerController().
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.device.DeviceContext#getDriver()
     */
    public DeviceDriver getDriver()
    {
        // No driver is attached, although the connection-properties record above uses
        // WmiDeviceDriver's format.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.device.DeviceContext#getAddress()
     */
    public String getAddress()
    {
        // Returns null, while the "connectionProperties" record carries "mock address". Code
        // reading the address must take it from that record, not from here.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.device.DeviceContext#getSynchronizationOptions(java.lang.String)
     */
    public SettingSynchronizationOptions getSynchronizationOptions(String variable)
    {
        // Synchronization options are null for every variable, and
        // setDefaultSynchronizationOptions does not change that.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.device.DeviceContext#getSettingStatus(java.lang.String)
     */
    public DeviceSettingStatus getSettingStatus(String variable)
    {
        // No setting status exists for any variable.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.device.DeviceContext#isOnline()
     */
    public boolean isOnline()
    {
        // Offline in every case, because setOnline discards its argument.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.device.DeviceContext#setDefaultSynchronizationPeriod(long)
     */
    @Override
    public void setDefaultSynchronizationPeriod(long period)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.device.DeviceContext#setDefaultSynchronizationOptions(java
     * .lang.String, com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions)
     */
    @Override
    public void setDefaultSynchronizationOptions(String variable, SettingSynchronizationOptions options)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.device.DeviceContext#setDefaultSynchronizationOptions(java
     * .lang.String, boolean,
     * com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions)
     */
    public void setDefaultSynchronizationOptions(String variable, boolean local, SettingSynchronizationOptions options)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.device.DeviceContext#setCustomSynchronizationHandler(java
     * .lang.String, com.renretec.aggregate.common.device.sync.SynchronizationHandler, boolean)
     */
    public void setCustomSynchronizationHandler(String variable, SynchronizationHandler handler, boolean forceCustomSyncMode)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.device.DeviceContext#removeCustomSynchronizationHandler(java
     * .lang.String)
     */
    public void removeCustomSynchronizationHandler(String variable)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.device.DeviceContext#setDeviceType(java.lang.String)
     */
    @Override
    public void setDeviceType(String deviceType)
            throws ContextException
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.device.DeviceContext#requestReconnection()
     */
    public void requestReconnection()
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.device.DeviceContext#requestSynchronization()
     */
    public void requestSynchronization()
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.device.DeviceContext#requestSynchronization(boolean)
     */
    public void requestSynchronization(boolean useExtendedStatus)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.device.DeviceContext#requestAssetsUpdate()
     */
    public void requestAssetsUpdate()
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.device.DeviceContext#asyncVariableUpdate(java.lang.String,
     * com.renretec.aggregate.common.datatable.DataTable)
     */
    public void asyncVariableUpdate(String variable, DataTable value)
            throws DisconnectionException, ContextException, DeviceException
    {

    }

    // The members below follow the rest of this fake: nothing is stored or delivered, lookups give
    // null and operations do nothing.

    private final ReentrantLock synchronizationLock = new ReentrantLock();

    /**
     * Not a proxy, so there is no remote counterpart, in line with isDistributed.
     */
    public boolean isProxy()
    {
        return false;
    }

    /**
     * Reports started even though start() does nothing and isSetupComplete() is false.
     */
    public boolean isStarted()
    {
        return true;
    }

    /**
     * Nothing is discovered from a device: each of the three discover methods returns null for any
     * name, type or source.
     */
    public EventDefinition discoverDeviceEvent(String name, int type, Object source)
    {
        return null;
    }

    public FunctionDefinition discoverDeviceFunction(String name, int type, Object source)
    {
        return null;
    }

    public VariableDefinition discoverDeviceVariable(String name, int type, Object source)
    {
        return null;
    }

    /**
     * Reuses the caller-aware getVariable, so it gives a result only for "connectionProperties".
     */
    public DataTable getVariableClone(String name, CallerController caller) throws ContextException
    {
        DataTable value = getVariable(name, caller);
        // The null check keeps an unknown name from calling clone on null. For
        // "connectionProperties" the caller receives value.clone() of a freshly built one-row
        // table, and any other name returns null.
        return value != null ? value.clone() : null;
    }

    /**
     * No synchronization runs, so there is no SynchronizationResult to inspect.
     */
    public SynchronizationResult executeSynchronization(SynchronizationParameters parameters)
    {
        return null;
    }

    /**
     * There are no assets, and requestAssetsUpdate does nothing to add any.
     */
    public List<DeviceAssetDefinition> getAssets()
    {
        return null;
    }

    /**
     * Returns the same lock on each call for the life of this instance. No code in this class
     * acquires it, so it is free unless a caller locks it.
     */
    public ReentrantLock getSynchronizationLock()
    {
        return synchronizationLock;
    }

    /**
     * Historical values are dropped, and nothing reads them back.
     */
    public void processHistoricalValue(String variable, Date timestamp, DataTable value)
    {
    }

    /**
     * The reinitializer is discarded, so it is not invoked for any setting.
     */
    public void setAccessSettingReinitializer(String setting, AccessSettingReinizializer reinitializer)
    {
    }

    /**
     * Ignored, so isOnline() keeps returning false.
     */
    public void setOnline(boolean online)
    {
    }

    public void updatePrepare()
    {
    }

    /**
     * Parameterized synchronization requests are dropped, as are the other requestSynchronization
     * forms.
     */
    public void requestSynchronization(SynchronizationParameters parameters)
    {
    }

    /**
     * Returns null like the other fireEvent overloads, whatever the level, caller or data.
     */
    public Event fireEvent(String name, int level, CallerController caller, DataTable data)
    {
        return null;
    }

    public void requestSynchronization(String variable)
    {
    }

    public Event fireEvent(String name, CallerController caller, Object... data)
    {
        return null;
    }

    /**
     * The form with a creation time and a FireEventRequestController returns null as well, and
     * none of its arguments is read.
     */
    public Event fireEvent(String name, DataTable data, int level, Long id, Date creationtime, Integer listener, CallerController caller, FireEventRequestController request)
    {
        return null;
    }

    /**
     * False even for a path just passed to addVisibleChild, since that method stores nothing.
     */
    public boolean hasVisibleChild(String path)
    {
        return false;
    }

    /**
     * Not mapped, consistent with isUsesMappedChildren() returning false.
     */
    public boolean isMapped()
    {
        return false;
    }

    /**
     * The caller does not matter: the context is visible to everyone, as in the no-argument form.
     */
    public boolean shouldBeHidden(CallerController caller)
    {
        return false;
    }

    public String getShortDescription()
    {
        return null;
    }

    /**
     * Member collections are null, not empty, whatever flags are passed, and are null in the
     * two-flag form below as well.
     */
    public Collection<String> getMembers(boolean includeSubgroups, boolean detectNestedLoop, CallerController caller)
    {
        return null;
    }

    public Collection<String> getMembers(boolean includeSubgroups, CallerController caller)
    {
        return null;
    }

    /**
     * No groups are tracked. addedToGroup and removedFromGroup, with or without a caller, leave
     * this null.
     */
    public Set<GroupContext> getGroups()
    {
        return null;
    }

    public void addedToGroup(GroupContext group, CallerController caller)
    {
    }

    public void removedFromGroup(GroupContext group, CallerController caller)
    {
    }

    /**
     * Alert activation and deactivation change nothing, and no alert state is kept.
     */
    public void alertActivated(Event alert, Integer type)
    {
    }

    public void alertDeactivated(Event alert)
    {
    }

    /**
     * No statistics channels are created for any definition.
     */
    public void createDefaultStatisticsChannels(VariableDefinition def)
    {
    }

    /**
     * The acknowledgement, its time and author are discarded.
     */
    public void eventAcknowledged(Event event, Date acknowledgementTime, String author, String acknowledgement)
    {
    }

    /**
     * Nothing is removed. getVariable("connectionProperties", caller) still returns its record
     * afterwards, because the record is rebuilt on every call.
     */
    public void removeVariableValue(String name)
    {
    }
}
