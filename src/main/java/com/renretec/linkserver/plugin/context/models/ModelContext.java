/*
 * Applies a model's variables, rule sets and bindings to target contexts and keeps them in step
 * with the model's settings. setupMyself defines the childInfo record (a Model) and the three
 * content variables. The setters of those variables and of childInfo remove and reinstall the
 * contents, either on the model itself (absolute) or on the targets chosen through the validity
 * expression (relative). install and uninstall do the work for one target, and install ends by
 * starting a binding processor for it. Processors are kept per target path and started on a shared
 * two-thread executor; stopping one removes it from the map first.
 */
package com.renretec.linkserver.plugin.context.models;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.BindingException;
import com.renretec.aggregate.common.binding.BindingProcessor;
import com.renretec.aggregate.common.binding.ChangeCache;
import com.renretec.aggregate.common.binding.ContextBindingProvider;
import com.renretec.aggregate.common.binding.DefaultBindingProcessor;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.plugin.context.models.rules.Rule;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;
import com.renretec.linkserver.plugin.context.models.rules.SequentialRulesProcessor;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * One user's model: a set of variables, rule sets and bindings. A relative model (type 0) adds
 * them to every context its validity expression accepts: the variables become variables of the
 * target, each rule set a function of the target (evaluated with the target as default context and
 * the function input as default table), and each binding is evaluated for the target by a binding
 * processor as its evaluation options say (on install, on events, every period), its value written
 * to the target's variable or field.
 * An absolute model keeps them in the model context itself.
 */
public class ModelContext extends InstallableContext
{
  /**
   * Names of the three variables that hold a model's contents; the setV methods below handle
   * writes to them.
   */
  public static final String V_MODEL_VARIABLES = "modelVariables";
  public static final String V_RULE_SETS = "ruleSets";
  public static final String V_BINDINGS = "bindings";
  
  /**
   * Field names of one modelVariables record; getModelVariables turns each record into a
   * VariableDefinition from these fields.
   */
  public static final String VF_VARIABLE_NAME = "name";
  public static final String VF_VARIABLE_DESCRIPTION = "description";
  public static final String VF_VARIABLE_FORMAT = "format";
  public static final String VF_VARIABLE_READABLE = "readable";
  public static final String VF_VARIABLE_WRITABLE = "writable";
  public static final String VF_VARIABLE_GROUP = "group";
  public static final String VF_VARIABLE_HISTORY = "changeEventsExpirationPeriod";
  
  /**
   * The variables a model adds, one record each; the format is kept in its encoded form.
   */
  public static final TableFormat VFT_MODEL_VARIABLES = new TableFormat();
  
  public static final TableFormat VFT_BINDINGS = WBindingUtils.createBindingsFormat();
  
  static
  {
    // The name field is flagged K and checked by the name syntax validator, since its value
    // becomes a variable name on the targets.
    FieldFormat ff = FieldFormat.create("<" + VF_VARIABLE_NAME + "><S><F=K><D=" + Cres.get().getString("name") + ">");
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_MODEL_VARIABLES.addField(ff);
    VFT_MODEL_VARIABLES.addField(FieldFormat.create("<" + VF_VARIABLE_DESCRIPTION + "><S><F=N><D=" + Cres.get().getString("description") + ">"));
    VFT_MODEL_VARIABLES.addField(FieldFormat.create("<" + VF_VARIABLE_FORMAT + "><S><F=N><D=" + Cres.get().getString("format") + ">"));
    VFT_MODEL_VARIABLES.addField(FieldFormat.create("<" + VF_VARIABLE_READABLE + "><B><A=1><D=" + Cres.get().getString("readable") + ">"));
    VFT_MODEL_VARIABLES.addField(FieldFormat.create("<" + VF_VARIABLE_WRITABLE + "><B><A=1><D=" + Cres.get().getString("writable") + ">"));
    VFT_MODEL_VARIABLES.addField(FieldFormat.create("<" + VF_VARIABLE_GROUP + "><S><F=N><D=" + Cres.get().getString("group") + ">"));
    // A long value edited as a period. Zero leaves the variable's change events with the
    // definition's default expiration.
    VFT_MODEL_VARIABLES.addField(FieldFormat.create("<" + VF_VARIABLE_HISTORY + "><L><A=0><D=" + Lsres.get().getString("devUpdateHistoryStorageTime") + "><E=period>"));
    
    String type = ContextUtils.getTypeForClass(ModelContext.class);
    // Registers two masks for contexts of this type, each with its own localized description: the
    // models path with "%" for the user joined with "*" as the name, and the same with "*" for the
    // user.
    Server.getMaskRepository().registerMask(type, ContextUtils.createName(ContextUtils.modelsContextPath("%"), "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.createName(ContextUtils.modelsContextPath("*"), "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  /**
   * Shared by every model context and created on first use by getBindingsExecutor, which is static
   * and synchronized, so only one executor is ever made.
   */
  private static ScheduledExecutorService bindingsExecutor;
  
  /**
   * The binding processor of each target, by target path.
   */
  private final Map<String, BindingProcessor> bindingProcessors = new HashMap<String, BindingProcessor>();
  
  public ModelContext(UserContext userContext, String name)
  {
    // A null user context falls back to the server's caller controller.
    super(name, true, Log.CONTEXT, userContext != null ? userContext.getCallerController() : Server.getCallerController());
  }
  
  private static synchronized ScheduledExecutorService getBindingsExecutor()
  {
    if (bindingsExecutor == null)
    {
      ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
      // Cancelled tasks are taken out of the queue at once instead of staying there until their
      // delay runs out.
      executor.setRemoveOnCancelPolicy(true);
      bindingsExecutor = executor;
    }
    return bindingsExecutor;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // childInfo is defined first, because updateStatus at the end reads the model from it through
    // getModel.
    addChildInfoVariable(Model.FORMAT, false, Model.class, "ls_models_properties");
    
    // The two true arguments are the readable and writable flags, in the same positions that
    // getModelVariables fills from its records; writes need manager permissions.
    VariableDefinition vd = new VariableDefinition(V_MODEL_VARIABLES, VFT_MODEL_VARIABLES, true, true, Cres.get().getString("variables"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_RULE_SETS, RuleSet.FORMAT, true, true, Cres.get().getString("rules"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(RuleSet.class);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_BINDINGS, VFT_BINDINGS, true, true, Cres.get().getString("bindings"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    addConfigureAction(false);
    addDeleteAction();
    addReplicateAction(false, new String[] { getType() });
    setIconId("st_model");
    addHelpAction("ls_models");
    
    enableStatus();
    // The status shows the stored type: code 0 or 1, with the localized relative or absolute
    // label.
    updateStatus(getModel().getType());
  }
  
  private void updateStatus(int type)
  {
    setStatus(type, type == Model.TYPE_RELATIVE ? Cres.get().getString("relative") : Cres.get().getString("absolute"));
  }
  
  public Model getModel()
  {
    try
    {
      // A new Model is built from the stored record on every call, so changing the returned bean
      // stores nothing. A ContextException is rethrown unchecked as ContextRuntimeException.
      return new Model(getVariable("childInfo", getContextManager().getCallerController()).rec());
    }
    catch (ContextException ex)
    {
      throw new ContextRuntimeException(ex);
    }
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The old model must be read before the new value is stored; after that, getModel returns the
    // new one.
    Model oldModel = getModel();
    Model newModel = DataTableConversion.beanFromTable(value, Model.class, Model.FORMAT, true);
    
    // An absolute model has no targets besides itself, so its side is null. Going by how
    // uninstallAll and installAll use updateValidityExpression, switching from relative to
    // absolute removes the model from every context the old expression chose, and the reverse
    // installs it to every context the new expression chooses.
    Expression newValidityExpression = newModel.getType() == Model.TYPE_RELATIVE ? newModel.getCachedValidityExpression() : null;
    Expression oldValidityExpression = oldModel.getType() == Model.TYPE_RELATIVE ? oldModel.getCachedValidityExpression() : null;
    
    // Store first, because install reads the stored model
    super.setVchildInfo(def, caller, request, value);
    
    // Example: relative to absolute installs into this context and then clears the old targets.
    // Absolute to relative uninstalls from this context, which keeps its model variables, before
    // the targets of the new expression get the model.
    if (oldModel.getType() != newModel.getType())
    {
      if (newModel.getType() == Model.TYPE_ABSOLUTE)
      {
        install(this);
      }
      else
      {
        uninstall(this, false);
      }
    }
    
    updateValidityExpression(newValidityExpression, oldValidityExpression);
    
    // Listeners are compared the same way, with null standing for an absolute model.
    List<ValidityListenerInfo> newValidityListeners = newModel.getType() == Model.TYPE_RELATIVE ? newModel.getValidityListeners() : null;
    List<ValidityListenerInfo> oldValidityListeners = oldModel.getType() == Model.TYPE_RELATIVE ? oldModel.getValidityListeners() : null;
    updateValidityListeners(newValidityListeners, oldValidityListeners);
    
    updateStatus(newModel.getType());
  }
  
  /**
   * Model contents changed: reinstalled to every context that has the model.
   */
  private void reinstall() throws ContextException
  {
    // Uninstall must finish before install, because install skips variables and functions that a
    // target already has.
    uninstallAll();
    installAll();
  }
  
  private void uninstallAll() throws ContextException
  {
    // For an absolute model only this context is touched. For a relative one, passing the current
    // expression as the old one removes the model from every context it selects.
    if (getModel().getType() == Model.TYPE_ABSOLUTE)
    {
      uninstall(this, false);
      return;
    }
    updateValidityExpression(null, getCurrentValidityExpression());
  }
  
  private void installAll() throws ContextException
  {
    if (getModel().getType() == Model.TYPE_ABSOLUTE)
    {
      install(this);
      return;
    }
    // Passing the current expression as the new one installs the model into every context it
    // selects.
    updateValidityExpression(getCurrentValidityExpression(), null);
  }
  
  /**
   * The old contents are uninstalled before the value is stored, so what they installed (such as
   * the functions of a renamed rule set) is removed, and the new contents are installed after.
   */
  private void setAndReinstall(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
  {
    uninstallAll();
    try
    {
      // If storing fails, installAll in the finally block puts the old contents back on the
      // targets.
      executeDefaultSetter(def, caller, value);
    }
    finally
    {
      installAll();
    }
  }
  
  public void setVmodelVariables(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    setAndReinstall(def, caller, value);
  }
  
  public void setVruleSets(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    setAndReinstall(def, caller, value);
  }
  
  public void setVbindings(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // Bindings are stored before reinstalling. uninstall finds processors by target path and
    // removes functions and variables by names that the new bindings do not change, so the old
    // value is not needed.
    executeDefaultSetter(def, caller, value);
    reinstall();
  }
  
  @Override
  protected Expression getCurrentValidityExpression()
  {
    Model model = getModel();
    // Null for an absolute model, so no other context receives it.
    return model.getType() == Model.TYPE_RELATIVE ? model.getCachedValidityExpression() : null;
  }
  
  @Override
  protected List<ValidityListenerInfo> getCurrentValidityListeners()
  {
    return getModel().getValidityListeners();
  }
  
  public List<VariableDefinition> getModelVariables() throws ContextException
  {
    List<VariableDefinition> res = new LinkedList<VariableDefinition>();
    for (DataRecord rec : getVariable(V_MODEL_VARIABLES, getContextManager().getCallerController()))
    {
      String format = rec.getString(VF_VARIABLE_FORMAT);
      // An empty or null format string gives a definition with no format; any other text is
      // decoded with ClassicEncodingSettings(true).
      TableFormat tf = format != null && format.length() > 0 ? new TableFormat(format, new ClassicEncodingSettings(true)) : null;
      VariableDefinition vd = new VariableDefinition(rec.getString(VF_VARIABLE_NAME), tf, rec.getBoolean(VF_VARIABLE_READABLE), rec.getBoolean(VF_VARIABLE_WRITABLE),
          rec.getString(VF_VARIABLE_DESCRIPTION), rec.getString(VF_VARIABLE_GROUP));
      Long history = rec.getLong(VF_VARIABLE_HISTORY);
      // Example: 0, the field's default, or null keeps the definition's own expiration, while a
      // value of 60000 is passed on unchanged.
      if (history != null && history > 0)
      {
        vd.setChangeEventsExpirationPeriod(history);
      }
      res.add(vd);
    }
    return res;
  }
  
  public List<RuleSet> getRuleSets() throws ContextException
  {
    return DataTableConversion.beansFromTable(getVariable(V_RULE_SETS, getContextManager().getCallerController()), RuleSet.class, RuleSet.FORMAT, true);
  }
  
  public List<ExtendedBinding> getBindings() throws ContextException
  {
    // Read anew on every call; startBindings takes one snapshot per installation.
    return new LinkedList<ExtendedBinding>(WBindingUtils.getBindingsFromDataTable(getVariable(V_BINDINGS, getContextManager().getCallerController())));
  }
  
  @Override
  protected void install(ServerContext target) throws ContextException
  {
    // The model's own caller controller runs the bindings, not the caller of whatever triggered
    // the installation.
    CallerController caller = getContextManager().getCallerController();
    
    for (VariableDefinition vd : getModelVariables())
    {
      // A variable the target already has is left as it is and is not replaced by the model's.
      if (target.getVariableDefinition(vd.getName()) == null)
      {
        target.addVariableDefinition(vd);
      }
    }
    
    for (final RuleSet ruleSet : getRuleSets())
    {
      // Likewise, a function the target already has under the rule set's name is kept.
      if (target.getFunctionDefinition(ruleSet.getName()) != null)
      {
        continue;
      }
      // The description falls back to the rule set's name when it has none; permissions come from
      // getInstallPermissions for this target.
      FunctionDefinition fd = new FunctionDefinition(ruleSet.getName(), null, null, ruleSet.getDescription() != null ? ruleSet.getDescription() : ruleSet.getName());
      fd.setPermissions(getInstallPermissions(target));
      fd.setImplementation(new FunctionImplementation()
      {
        @Override
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
        {
          try
          {
            // Runs the rule set captured at install time, with the called context as default
            // context. Rule set edits therefore reach the targets through the reinstall that
            // setVruleSets does.
            Object result = new SequentialRulesProcessor(ruleSet).process(getContextManager(), con, toArguments(parameters), caller, null);
            return toTable(result);
          }
          catch (Exception ex)
          {
            // Any failure, checked or not, reaches the caller as a ContextException with the
            // original message and cause.
            throw new ContextException(ex.getMessage(), ex);
          }
        }
      });
      target.addFunctionDefinition(fd);
    }
    
    // Bindings start last, once the variables they may write exist on the target.
    startBindings(target, caller);
  }
  
  /**
   * The arguments of a call from an expression, one record of fields "value", "value1"... (see
   * ContextUtils.constructTable), as the rules read them: a field named by each argument's index.
   */
  static DataTable toArguments(DataTable parameters)
  {
    // Null, an empty table or a table with several records is passed through unchanged.
    if (parameters == null || parameters.getRecordCount() != 1)
    {
      return parameters;
    }
    TableFormat format = new TableFormat(1, 1);
    Object[] values = new Object[parameters.getFieldCount()];
    for (int i = 0; i < values.length; i++)
    {
      FieldFormat ff = parameters.getFormat().getField(i);
      // Example: fields value, value1 and value2 become "0", "1" and "2", keeping their values and
      // types. A first field named anything but value, or value2 directly after value, returns the
      // original table.
      if (!ff.getName().equals(i == 0 ? DataTableUtils.FIELD_VALUE : DataTableUtils.FIELD_VALUE + i))
      {
        return parameters;
      }
      // Cloned so that renaming leaves the caller's format untouched.
      format.addField(ff.clone().setName(String.valueOf(i)));
      values[i] = parameters.rec().getValue(i);
    }
    return new DataTable(format, values);
  }
  
  /**
   * A rule set result as a function output: a table as it is, any other value as a one-cell table.
   */
  static DataTable toTable(Object result)
  {
    if (result instanceof DataTable)
    {
      return (DataTable) result;
    }
    // of the value's own type, so that a date read from it by another rule stays a date
    return DataTableUtils.wrapToTable(Collections.singletonList(result));
  }
  
  private void startBindings(final ServerContext target, final CallerController caller) throws ContextException
  {
    // Bindings are read once here; the provider and processor keep this list until the next
    // installation.
    final List<ExtendedBinding> bindings = getBindings();
    Evaluator evaluator = new Evaluator(getContextManager(), target, null, caller);
    
    ContextBindingProvider provider = new ContextBindingProvider((DefaultReferenceResolver) evaluator.getDefaultResolver(), caller)
    {
      public Map<Binding, EvaluationOptions> createBindings()
      {
        // Insertion order keeps the bindings in table order; a binding that appears twice keeps
        // its first position and the options of its last appearance.
        Map<Binding, EvaluationOptions> res = new LinkedHashMap<Binding, EvaluationOptions>();
        for (ExtendedBinding eb : bindings)
        {
          res.put(eb.getBinding(), eb.getEvaluationOptions());
        }
        return res;
      }
      
      @Override
      public void writeReference(int method, Reference destination, Reference cause, Object value, ChangeCache cache) throws BindingException
      {
        try
        {
          // Every write goes to the target, whatever method or cause the processor reports.
          writeBinding(target, destination, value, caller);
        }
        catch (ContextException ex)
        {
          throw new BindingException(ex.getMessage(), ex);
        }
      }
      
      @Override
      public void processError(Binding binding, int method, Reference cause, Exception error)
      {
        // Errors are logged and not rethrown.
        Log.CONTEXT.warn("Error processing binding '" + binding + "' of model '" + getPath() + "' for '" + target.getPath() + "': " + error.getMessage(), error);
      }
    };
    
    final BindingProcessor processor = new DefaultBindingProcessor(provider, evaluator);
    
    // A processor left over from an earlier installation on the same path is stopped and replaced,
    // so each target has at most one.
    stopBindings(target);
    synchronized (bindingProcessors)
    {
      bindingProcessors.put(target.getPath(), processor);
    }
    
    // Started apart from the installation, unless the bindings were stopped before
    getBindingsExecutor().execute(new Runnable()
    {
      @Override
      public void run()
      {
        // The check and the start run under the processor's lock, which stopBindings also takes.
        // Either stopBindings runs first, so the check fails and the processor never starts, or it
        // waits until start returns and then stops the processor.
        synchronized (processor)
        {
          synchronized (bindingProcessors)
          {
            // Here the map lock is taken inside the processor lock, while stopBindings releases
            // the map lock before taking the processor lock, so the two never wait on each other.
            if (!bindingProcessors.containsValue(processor))
            {
              return;
            }
          }
          processor.start();
        }
      }
    });
  }
  
  private void stopBindings(ServerContext target)
  {
    BindingProcessor processor;
    synchronized (bindingProcessors)
    {
      // Removed under the map lock, so a start task still queued finds it gone.
      processor = bindingProcessors.remove(target.getPath());
    }
    if (processor != null)
    {
      synchronized (processor)
      {
        processor.stop();
      }
    }
  }
  
  /**
   * Writes a binding's value to the variable (or field) its reference names in the target.
   */
  private void writeBinding(ServerContext target, Reference ref, Object value, CallerController caller) throws ContextException
  {
    String variable = ref.getEntity();
    String field = ref.getField();
    
    // Example: a reference to variable x with no field replaces the whole value of x. With field
    // f, only that field is set, and a table value is first reduced to its get() value.
    if (field == null || field.length() == 0)
    {
      // Tables go to the DataTable overload; other values go to the Object overload, which leaves
      // conversion to the target.
      if (value instanceof DataTable)
      {
        target.setVariable(variable, caller, (DataTable) value);
      }
      else
      {
        target.setVariable(variable, caller, value);
      }
    }
    else
    {
      target.setVariableField(variable, field, value instanceof DataTable ? ((DataTable) value).get() : value, caller);
    }
  }
  
  @Override
  protected void uninstall(ServerContext target, boolean removeData) throws ContextException
  {
    // Bindings stop first, so none of them writes to a variable while it is being removed.
    stopBindings(target);
    
    for (RuleSet ruleSet : getRuleSets())
    {
      target.removeFunctionDefinition(ruleSet.getName());
    }
    
    // The model's own context keeps the model variables and only other targets lose them, while
    // functions and bindings are removed from both.
    if (target != this)
    {
      for (VariableDefinition vd : getModelVariables())
      {
        target.removeVariableDefinition(vd.getName());
      }
    }
  }
  
  @Override
  public void start()
  {
    super.start();
    // An absolute model installs into itself on start; a failure is logged and the context still
    // starts.
    if (getModel().getType() == Model.TYPE_ABSOLUTE)
    {
      try
      {
        install(this);
      }
      catch (ContextException ex)
      {
        Log.CONTEXT.error("Error installing absolute model '" + getPath() + "'", ex);
      }
    }
  }
  
  @Override
  public void stop()
  {
    // Stops the processor this context holds as an absolute model before the rest of the stop
    // runs.
    stopBindings(this);
    super.stop();
  }
}
