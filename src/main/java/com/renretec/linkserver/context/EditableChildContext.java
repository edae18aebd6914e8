/*
 * An abstract base for server contexts that can be edited, renamed, copied and deleted as children
 * of a parent context. Setup registers the context with a licensed-context statistics registry and
 * adds a hidden resourceInfo variable and several actions. Destroy unregisters it, unless the
 * context is being moved. Most variable updates feed the context statistics. When granulation has
 * been enabled, they also feed a granulator that is rebuilt whenever its properties change. Moves
 * and renames keep the parent's childList row and the registry path in step with the new name.
 * Protected helpers let subclasses add the childInfo variable and the configure and delete
 * actions.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.EditableChildContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.device.DeviceHelper;
import com.renretec.linkserver.device.ViewStatisticsAction;
import com.renretec.linkserver.granulation.AggreGateEnvironment;
import com.renretec.linkserver.granulation.AggreGateEnvironmentBuilder;
import com.renretec.linkserver.granulation.Ceo;
import com.renretec.linkserver.granulation.Cto;
import com.renretec.linkserver.granulation.EventDefinitionProvider;
import com.renretec.linkserver.granulation.FormatReader;
import com.renretec.linkserver.granulation.Granulator;
import com.renretec.linkserver.granulation.GranulatorCreator;
import com.renretec.linkserver.granulation.Granule;
import com.renretec.linkserver.granulation.MachineCreator;
import com.renretec.linkserver.granulation.MakerCreator;
import com.renretec.linkserver.granulation.ManufactoryCreator;
import com.renretec.linkserver.granulation.SinterPlantCreator;
import com.renretec.linkserver.granulation.TimeIntervalEvaluatorCreator;
import com.renretec.linkserver.granulation.TimestampCreator;
import com.renretec.linkserver.security.LicensedContextStatisticsRegistry;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.user.UserContext;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Date;

public abstract class EditableChildContext<C extends ServerContext, M extends ServerContextManager> extends BaseServerContext<C, M>
    implements
      EditableChildContextConstants

{
  /**
   * Fixed at construction. When true, setupMyself adds the makeCopy action.
   */
  private final boolean allowMakeCopy;
  /**
   * Supplied through the setter or obtained in setupMyself. destroy and move use it without a null
   * check, so setupMyself or the setter must run before either of them.
   */
  private LicensedContextStatisticsRegistry licensedContextStatisticsRegistry;
  
  /**
   * The version (I) and modified (B) fields are appended in the static initializer further down,
   * not here.
   */
  private static final TableFormat VFT_RESOURCE_INFO = new TableFormat(1, 1);
  
  /**
   * The name under which the granulate function is registered. callFgranulate reads its
   * parameters.
   */
  private static final String F_GRANULATE   = "granulate";
  
  private static final String FIF_VALUE = "value";
  private static final String FIF_VARIABLE_NAME = "variableName";
  private static final String FIF_TIMESTAMP = "timestamp";
  
  /**
   * The input record of the granulate function: the target variable's name, its value as a nested
   * table, and the timestamp to granulate at.
   */
  private static final TableFormat FIFT_GRANULATE  = new TableFormat(1, 1)
  {
    {
      addField(FieldFormat.create(FIF_VARIABLE_NAME, 'S', Lsres.get().getString("grnGranulateFunctionVariableName")));
      addField(FieldFormat.create(FIF_VALUE, 'T', Lsres.get().getString("grnGranulateFunctionValue")));
      addField(FieldFormat.create(FIF_TIMESTAMP, 'D', Lsres.get().getString("grnGranulateFunctionTimestamp")));
    }
  };

  
  /**
   * Null until enableGranulation, setupGranulator or setGranulator runs. While it is null,
   * variableUpdated skips granulation and callFgranulate throws.
   */
  protected Granulator granulator;

  public EditableChildContext(String name, boolean allowMakeCopy)
  {
    super(name);
    this.allowMakeCopy = allowMakeCopy;
  }

  /**
   * A registry that was already set is kept. Otherwise one is fetched or created with the plugin
   * director's security director, and the context is registered with it before the base setup
   * runs.
   */
  @Override
  public void setupMyself() throws ContextException
  {
    if (licensedContextStatisticsRegistry == null){
        setLicensedContextStatisticsRegistry(LicensedContextStatisticsRegistry.getOrCreate(this, getPluginDirector().getSecurityDirector()));
    }
    
    licensedContextStatisticsRegistry.registerContext(this);
    
    super.setupMyself();        
    
    // Hidden and writable only by admins. variableUpdated sets its modified flag when a variable
    // in the default group changes.
    VariableDefinition vd = new VariableDefinition("resourceInfo", VFT_RESOURCE_INFO, true, true);
    vd.setHidden(true);
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);     
    if (allowMakeCopy)
    {    
      ServerActionDefinition makeCopy = new ServerActionDefinition("makeCopy", MakeCopyAction.class);
      makeCopy.setIconId("cm_make_copy");
      makeCopy.setDescription(Lsres.get().getString("ecMakeCopy"));
      makeCopy.setIndex(-200);
      makeCopy.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(makeCopy);
    }

    // Adds nothing when getObjectName is null, which happens when the parent is not an
    // EditableChildrenContext.
    addStatusAction();

      ServerActionDefinition ac = new ServerActionDefinition("viewStatistics", ViewStatisticsAction.class);
      ac.setHidden(true);
      ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(ac);

  }
  
  /**
   * Unregistering is skipped while moving, because move later re-keys this context in the registry
   * through moveContext instead.
   */
  @Override
  public void destroy(boolean moving)
  {
    

    if (!moving) 
    {
        licensedContextStatisticsRegistry.unRegisterContext(this); 
    }

    super.destroy(moving);
    
    
  }  
  
  /**
   * @return the licensedContextStatisticsRegistry
   */
  public LicensedContextStatisticsRegistry getLicenseContextStatisticsRegistry()
  {
    return licensedContextStatisticsRegistry;
  }

  protected void setLicensedContextStatisticsRegistry(LicensedContextStatisticsRegistry registry)
  {
    this.licensedContextStatisticsRegistry = registry;
  }  
  
  
  /**
   * After the base enables statistics, two variables are added. statisticsProperties sits in the
   * given group, and a single accessor object serves as both its getter and its setter. statistics
   * sits in the status group and has only a getter.
   */
  @Override
 protected void enableContextStatistics(String group, TableFormat statisticsPropertiesFormat) throws ContextException
  {
      super.enableContextStatistics(group, statisticsPropertiesFormat);
      
      VariableDefinition vd = new VariableDefinition("statisticsProperties", statisticsPropertiesFormat, true, true, Lsres.get().getString("spcStatisticsProperties"), group);
      vd.setIconId("var_statistics");
      vd.setHelpId("ls_devices_statistics");
      vd.setHelp(Lsres.get().getString("spcHelpStatisticsProperties"));
      vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
      final DeviceHelper.StatisticsPropertiesAccessors accessors = new DeviceHelper.StatisticsPropertiesAccessors();
      vd.setGetter(accessors);
      vd.setSetter(accessors);
      addVariableDefinition(vd);      

      vd = new VariableDefinition("statistics", ContextStatistics.VFT_STATISTICS_RESULT, true, false, Lsres.get().getString("spcStatistics"), "status");
      vd.setIconId("var_statistics");
      vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());      
      vd.setGetter(new DeviceHelper.StatisticsResultGetter());
      addVariableDefinition(vd);       
      
      
  }
  
  /**
   * Adds the granulator properties variable, whose setter rebuilds the granulator on each write.
   * It then creates the timestamp creator, builds the first granulator, and registers the
   * granule-updated event and the granulate function. The timestamp creator is what lets
   * variableUpdated start granulating automatically.
   */
  public void enableGranulation(CallerController aCallerController, String groupString) throws ContextException
  {
    Log.GRANULATION.debug("Enabling granulation in " + this);
    addVariableDefinition(new VariableDefinition("granulator", Granulator.VFT_PROPERTIES, true, true, Lsres.get().getString("grnGranulation"), groupString)
        {
          {
            setWritePermissions(ServerPermissionChecker.getManagerPermissions());
            GranulatorPropertiesAccessors accessors = new GranulatorPropertiesAccessors();
            setSetter(accessors);
          }
        });
    timestampCreator = new TimestampCreator();
    setupGranulator(aCallerController);
    addEventDefinition(Granule.createGranuleUpdatedEvent());
    addFunctionDefinition(new FunctionDefinition(F_GRANULATE, FIFT_GRANULATE, null, Lsres.get().getString("grnGranulateFunction")));
  }
  
  /**
   * Builds a fresh environment for this context and the given caller, and replaces the granulator
   * with one made by granulatorCreator. Any previous granulator is dropped.
   */
  public void setupGranulator(CallerController aCallerController) 
  {
    AggreGateEnvironment environment = environmentBuilder.create(this, aCallerController);
    granulator = granulatorCreator.create(environment);
  }
  
  /**
   * After the base stores the new status, the contextStatus variable is read and recorded in
   * statistics with the current time. setStatus declares no checked exceptions, so a
   * ContextException is rethrown unchecked.
   */
  @Override
  public void setStatus(int status, String comment)
  {
    super.setStatus(status, comment);

    try
    {
      DataTable contextStatus = getVariable("contextStatus", getContextManager().getCallerController());
      updateStatistics("contextStatus", Server.getCallerController(), new Date(), contextStatus);
    } catch (ContextException e)
    {
      throw new ContextRuntimeException(e.getMessage(), e);
    }
  }

  @Override
  public void variableUpdated(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
  {
    super.variableUpdated(def, caller, value);

    // A null caller still counts. Only a caller whose properties contain the no_statistics key
    // skips the statistics update.
    if (caller == null || !caller.getProperties().containsKey("no_statistics")) updateStatistics(def.getName(), caller, new Date(), value);
    // Granulation needs all three collaborators. It uses the current time and an environment built
    // for the updating caller.
    if (getGranulator() != null && getTimestampCreator() != null && getEnvironmentBuilder() != null) {
      granulator.granulateAsAtWithin(value, def, timestampCreator.now(), environmentBuilder.create(this, caller));
    }

    // Only variables whose base group is default mark the resource as modified. childInfo, added
    // by addChildInfoVariable, is one of them.
    String baseGroup = ContextUtils.getBaseGroup(def.getGroup());
    if ("default".equals(baseGroup))
    {
      DataTable resourceInfo = getVariable("resourceInfo", getContextManager().getCallerController());
      // The variable is written only when the flag is still false, so repeated updates cause no
      // further writes.
      if (!resourceInfo.rec().getBoolean("modified"))
      {
        // The stored table may be immutable, so a modifiable copy is edited and written back.
        resourceInfo = resourceInfo.cloneIfImmutable();
        resourceInfo.rec().setValue("modified", true);
        setVariable("resourceInfo", getContextManager().getCallerController(), resourceInfo);
      }
    }
  }

//  - - Granulation related -----------------------------------------------------------------------

  protected AggreGateEnvironmentBuilder environmentBuilder = new AggreGateEnvironmentBuilder();
  /**
   * Null until enableGranulation, which keeps automatic granulation off until then.
   */
  protected TimestampCreator timestampCreator;
  /**
   * The default creator chain used by setupGranulator. It can be replaced with
   * setGranulatorCreator.
   */
  protected GranulatorCreator granulatorCreator = new GranulatorCreator(
          new Ceo(
                  new Cto(
                          new MachineCreator(
                                  new TimeIntervalEvaluatorCreator(),
                                  new MakerCreator(),
                                  new SinterPlantCreator(),
                                  new EventDefinitionProvider(new FormatReader()))),
                  new ManufactoryCreator()));

  /**
   * Static initializers run in textual order, so the fields are added after VFT_RESOURCE_INFO is
   * constructed and before any instance uses it.
   */
  static
  {
    VFT_RESOURCE_INFO.addField("<version><I><A=1>");
    VFT_RESOURCE_INFO.addField("<modified><B><A=true>");
  }

  public void setGranulator(Granulator aGranulator)
  {
    granulator = aGranulator;
  }

  public void setEnvironmentBuilder(AggreGateEnvironmentBuilder anEnvironmentBuilder)
  {
    environmentBuilder = anEnvironmentBuilder;
  }

  public Granulator getGranulator()
  {
    return granulator;
  }

  public AggreGateEnvironmentBuilder getEnvironmentBuilder()
  {
    return environmentBuilder;
  }

  public GranulatorCreator getGranulatorCreator()
  {
    return granulatorCreator;
  }

  public void setGranulatorCreator(GranulatorCreator aGranulatorCreator)
  {
    granulatorCreator = aGranulatorCreator;
  }

  public TimestampCreator getTimestampCreator()
  {
    return timestampCreator;
  }

  public void setTimestampCreator(TimestampCreator aTimestampCreator)
  {
    timestampCreator = aTimestampCreator;
  }

  /**
   * The setter for the granulator variable. It stores the new properties with the default setter,
   * then rebuilds the granulator for the writing caller. A context that does not implement
   * EditableChildContextConstants gets false and nothing is stored.
   */
  public class GranulatorPropertiesAccessors implements VariableSetter
  {
    @Override
    public boolean set(Context aContext, VariableDefinition aVariableDefintion, CallerController aCallerController, RequestController aRequetController, DataTable propertiesDataTable) throws ContextException
    {
      Log.GRANULATION.debug("Granulator properties in " + aContext + " are changed to " + aVariableDefintion);
      if (!(aContext instanceof EditableChildContextConstants))
      {
        Log.GRANULATION.trace("Not an EditableChildContextConstatnts, exiting");
        return false;
      }

      EditableChildContext editableChildContext = ((EditableChildContext) aContext);
      editableChildContext.executeDefaultSetter(aVariableDefintion, aCallerController, propertiesDataTable);

      editableChildContext.setupGranulator(aCallerController);

      return true;
    }
  }

  /**
   * Granulates a caller-supplied value for a named variable at the caller-supplied timestamp,
   * rather than the current time. It throws if the granulator, the environment builder or the
   * variable (as seen by this caller) is missing. It returns null, giving no output table.
   */
  public DataTable callFgranulate(FunctionDefinition aFunctionDefinition, CallerController aCallerController, RequestController aRequestController, DataTable parametersDataTable) throws ContextException
  {
    if (getGranulator() == null) 
      throw new ContextException(Lsres.get().getString("grnNoGranulator"));

    if (getEnvironmentBuilder() == null) 
      throw new ContextException(Lsres.get().getString("grnNoEnvironmentBuilder"));
      
    DataRecord parametersRecord = parametersDataTable.rec();

    DataTable value = parametersRecord.getDataTable(FIF_VALUE);
    String variableName = parametersRecord.getString(FIF_VARIABLE_NAME);
    VariableDefinition  variableDefinition = getVariableDefinition(variableName, aCallerController);
    if (variableDefinition == null)
      throw new ContextException(Lsres.get().getString("grnNoVariable"));

    Date timestamp = parametersRecord.getDate(FIF_TIMESTAMP);
    granulator.granulateAsAtWithin(value, variableDefinition, timestamp, getEnvironmentBuilder().create(this, aCallerController));
    return null;
  }

//  - - Move support ------------------------------------------------------------------------------

  /**
   * Does this context support switching from one parent to another?
   * By default the answer is "no". 
   */
  public boolean isAllowChangeParent()
  {
    // Subclasses return true to allow move to place the context under a different parent.
    return false;
  }

  /**
   * When changing parent is not allowed, the new parent must be the same instance, checked by
   * reference, and the new name must be free among its children. The old name and path are
   * captured before the base move and the new path after it.
   */
  @Override
  public void move(final C newParent, final String newName) throws ContextException
  {
    if (!isAllowChangeParent())
    {
      if (newParent != getParent()) throw new ContextException("Moving contexts between parents is not supported");
      if (getParent().getChild(newName, getContextManager().getCallerController()) != null) throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, getPath()));
    }

    final String oldName = getName();
    final String oldPath = getPath();
    super.move(newParent, newName);
    final String newPath = getPath();

    // For example, renaming a to b under the same parent rewrites the childList row named a to b.
    // The clone, edit and write happen under the childList write lock so that no other writer
    // interleaves.
    if (!Util.equals(oldName, newName))
    {
      final VariableData vdata = getParent().getVariableData("childList");
      vdata.getReadWriteLock().writeLock().lock();
      try
      {
        DataTable members = getParent().getVariableClone("childList", getContextManager().getCallerController());
        DataRecord rec = members.select("name", oldName);
        rec.setValue("name", newName);
        getParent().setVariable("childList", getContextManager().getCallerController(), members);
      } 
      finally
      {
        vdata.getReadWriteLock().writeLock().unlock();
      }
    }
    
      // The registry is re-keyed from the old path to the new one, matching destroy, which leaves
      // the entry in place when moving.
      licensedContextStatisticsRegistry.moveContext(oldPath, newPath);
  }

  /**
   * Delegates unchanged to the base implementation.
   */
  @Override
  protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException
  {
    super.moveInternal(oldPath, oldName, newPath, newName);
  }
  /**
   * Used internally to signal AggreGate Server that it is not OK to cache the 
   * context description.
   * 
   * @return persistent description or NULL if uncacheable
   */
  private String fetchPersistentDescription()
  {
    try
    {
      VariableDefinition vd = getVariableDefinition("childInfo");
      VariableData data = getVariableData("childInfo");

      if (vd == null || data.getReadWriteLock().getReadHoldCount() != 0) return null;

      return getPersistentDescription();
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * Prefers the description, then the name. For example, description "" and name pump1 gives
   * pump1. If both are empty, the result is null.
   */
  protected String getPersistentDescription() throws ContextException
  {
    DataRecord childInfo = getVariable("childInfo", getContextManager().getCallerController()).rec();
    String desc = childInfo.getString("description");
    String name = childInfo.getString("name");

    return desc.length() > 0 ? desc : name.length() > 0 ? name : null;
  }

  /**
   * Null when there is no parent or the parent is not an EditableChildrenContext. getObjectName,
   * getUserContext and getOwner all return null in that case.
   */
  protected EditableChildrenContext getContainer()
  {
    return getParent() != null && getParent() instanceof EditableChildrenContext ? (EditableChildrenContext) getParent() : null;
  }

  public String getObjectName()
  {
    EditableChildrenContext container = getContainer();
    return container != null ? container.getObjectName() : null;
  }

  public UserContext getUserContext()
  {
    EditableChildrenContext container = getContainer();
    return container != null ? container.getUserContext() : null;
  }

  @Override
  protected User getOwner()
  {
    UserContext userContext = getUserContext();
    return userContext != null ? userContext.getUser() : null;
  }

  /**
   * Does no copying itself. It redirects to the parent's createFromTemplate action, passing
   * drag-and-drop parameters built from this context.
   */
  public static class MakeCopyAction extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      ServerContext con = getDefiningContext();
      ServerContext parent = (ServerContext) getDefiningContext().getParent();
      ActionDefinition def = parent.getActionDefinition("createFromTemplate");
      return redirect(parent, def, new ServerActionInput(ActionUtils.createDndActionParameters(con)));
    }
  }

  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly)
  {
    return addChildInfoVariable(rf, readOnly, null, null);
  }

  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly, Class valueClass)
  {
    return addChildInfoVariable(rf, readOnly, valueClass, null);
  }

  /**
   * The format is cloned before its name field is marked read-only, so the caller's format object
   * is left unchanged. The variable is placed in the default group, so edits to it mark
   * resourceInfo as modified. If a persistent description is available, it becomes the context
   * description right away.
   */
  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly, Class valueClass, String helpId)
  {
    if (readOnly && rf.hasField("name"))
    {
      rf = rf.clone();
      rf.getField("name").setReadonly(true);
    }

    String desc = Cres.get().getString("properties");
    VariableDefinition vd = new VariableDefinition("childInfo", rf, true, true, desc, "default");
    vd.setHelpId(helpId);
    vd.setIconId("var_properties");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(valueClass);
    addVariableDefinition(vd);

    String pd = fetchPersistentDescription();
    if (pd != null) setDescription(pd);

    return vd;
  }

  /**
   * Repeats the four-argument version and also sets the help text. It does not delegate, so a
   * change to one overload must be made in the other too.
   */
  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly, Class valueClass, String helpId, String helpText)
  {
    if (readOnly && rf.hasField("name"))
    {
      rf = rf.clone();
      rf.getField("name").setReadonly(true);
    }

    String desc = Cres.get().getString("properties");
    VariableDefinition vd = new VariableDefinition("childInfo", rf, true, true, desc, "default");
    vd.setHelpId(helpId);
    vd.setHelp(helpText);
    vd.setIconId("var_properties");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(valueClass);
    addVariableDefinition(vd);

    String pd = fetchPersistentDescription();
    if (pd != null) setDescription(pd);

    return vd;
  }

  protected EditPropertiesAction addConfigureAction(boolean isDefault)
  {
    return addConfigureAction(isDefault, null, null);
  }

  /**
   * A null description or header falls back to localized defaults, and the header includes the
   * container's object name. The action edits the default group, is bound to F2 and needs operator
   * permissions.
   */
  protected EditPropertiesAction addConfigureAction(boolean isDefault, String description, String header)
  {
    if (description == null) description = Cres.get().getString("configure");
    if (header == null) header = Cres.get().getString("configuration") + " - " + getObjectName();

    EditPropertiesAction configureOp = new EditPropertiesAction("configure", header, description, this, "default");
    configureOp.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    configureOp.setIconId("cm_properties");
    configureOp.setDefault(isDefault);
    configureOp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
    addActionDefinition(configureOp);
    return configureOp;
  }

  /**
   * Shows the status group in a dockable frame. It is skipped when there is no containing
   * EditableChildrenContext to supply an object name.
   */
  private void addStatusAction()
  {
    String objectName = getObjectName();
    if (objectName == null) return;
    EditPropertiesAction statusOp = new EditPropertiesAction("status", Cres.get().getString("status") + " - " + getObjectName(), Lsres.get().getString("conViewStatus"), this, "status");
    statusOp.setIconId("cm_status");
    statusOp.setIndex(-100);
    statusOp.setUseDockableFrame(true);
    addActionDefinition(statusOp);
  }

  protected CallFunctionAction addDeleteAction()
  {
    return addDeleteAction(null, null);
  }

  /**
   * Deletion is done by the parent's delete function, with this context's name as its only input.
   * The user must confirm first. Without explicit permissions, manager permissions apply.
   */
  protected CallFunctionAction addDeleteAction(String description, Permissions permissions)
  {
    if (description == null) description = Cres.get().getString("delete");

    CallFunctionAction deleteOp = new CallFunctionAction("delete", description, getParent(), "delete")
    {
      @Override
      public Object[] getInputParameters()
      {
        return new Object[] {EditableChildContext.this.getName()};
      }

      @Override
      public String getConfirmationMessage()
      {
        return MessageFormat.format(Lsres.get().getString("acDeleteConfirm"), EditableChildContext.this.toString());
      }
    };

    deleteOp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    deleteOp.setIconId("cm_delete");
    deleteOp.setNeedConfirmation(true);
    deleteOp.setPermissions(permissions != null ? permissions : ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(deleteOp);

    return deleteOp;
  }

  /**
   * A rename is detected only when both the old and new names are non-empty and differ. A name
   * clash is rejected before anything is stored, so a failed rename leaves childInfo unchanged.
   * After storing, the description is refreshed. For example, renaming a to b with no sibling b
   * stores the value, then calls move(parent, b), which updates childList and the registry.
   */
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    DataRecord rec = value.rec();
    String oldName = getName();
    String newName = rec.getFormat().hasField("name") ? rec.getString("name") : null;
    boolean renaming = oldName != null && oldName.length() > 0 && newName != null && newName.length() > 0 && !Util.equals(oldName, newName);
    if (renaming && getParent().getChild(newName, getContextManager().getCallerController()) != null) throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, getPath()));
    executeDefaultSetter(def, caller, value);

    setDescription(fetchPersistentDescription());
    if (renaming) move(getParent(), newName);
  }

  /**
   * Does nothing here. Subclasses may override it.
   */
  protected void finishMakeCopy(String newName, String newDescription) throws ContextException
  {
  }

  /**
   * Does nothing when statistics are disabled. Statistics are saved only when update reports that
   * the storage format changed.
   */
  protected void updateStatistics(String variable, CallerController caller, Date timestamp, DataTable value) throws ContextException
  {
    boolean statsDbFormatChanged = getContextStatistics() != null && getContextStatistics().update(variable, value, this, caller, timestamp);
    if (statsDbFormatChanged) saveStatistics();
  }

  /**
   * An equal new definition leaves the old one in place. Otherwise the old one is removed by name
   * before the new one is added. A null old definition just adds the new one.
   */
  protected void updateActionDefinition(ActionDefinition oldDefinition, ActionDefinition newDefinition)
  {
    if (oldDefinition != null)
    {
      if (Util.equals(newDefinition, oldDefinition)) return;
      removeActionDefinition(oldDefinition.getName());
    }

    addActionDefinition(newDefinition);
  }
}
