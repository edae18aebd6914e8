/*
 * A single shared instance gives callers one entry point to a user's models. It looks up the
 * user's models container by path through the server's context manager, then creates or deletes a
 * model by calling the container's "create" or "delete" function. It can also append one record at
 * a time to a model's variables, rule sets or bindings tables. Every lookup and call runs with the
 * server's caller controller. The add methods take the ModelContext that create returns.
 */
package com.renretec.linkserver.plugin.context.models;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.models.rules.RuleSet;

import java.util.Collections;

/**
 * Creates models of users and adds variables, rule sets and bindings to them.
 */
public class ModelManager
{
  /**
   * Built eagerly at class load; the private constructor keeps this the only instance.
   */
  private static final ModelManager INSTANCE = new ModelManager();
  
  private ModelManager()
  {
  }
  
  public static ModelManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String username, String model)
  {
    // Joins the user's models container path with the model name and reports whether the context
    // manager returns a context at that path.
    return Server.getContextManager().get(ContextUtils.createName(ContextUtils.modelsContextPath(username), model), Server.getCallerController()) != null;
  }
  
  public ModelContext create(String username, Model model) throws ContextException
  {
    // A null result means no models container is registered at the user's path.
    ModelsContext modelsContext = getModelsContext(username);
    
    if (modelsContext == null)
    {
      // Turns a missing container into a ContextException that names the path, instead of a
      // NullPointerException on the call below.
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.modelsContextPath(username));
    }
    
    // The model is converted to a table in Model.FORMAT. The container then creates the child,
    // which is fetched by model.getName(); that fetch returns null if no child has that name.
    modelsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(model, Model.FORMAT, true));
    
    return (ModelContext) modelsContext.getChild(model.getName(), Server.getCallerController());
  }
  
  public void delete(String username, String model) throws ContextException
  {
    // Unlike create, this does not check the container lookup, so a user with no models container
    // gets a NullPointerException here.
    getModelsContext(username).callFunction("delete", Server.getCallerController(), model);
  }
  
  public ModelsContext getModelsContext(String username)
  {
    // Whatever is registered at the user's models path is cast to ModelsContext; a null lookup
    // passes straight through.
    return (ModelsContext) Server.getContextManager().get(ContextUtils.modelsContextPath(username), Server.getCallerController());
  }
  
  public void addVariable(ModelContext modelContext, VariableDefinition vd) throws ContextException
  {
    // Copies the definition into one row of the model-variables format, field by field.
    DataRecord rec = new DataRecord(ModelContext.VFT_MODEL_VARIABLES);
    rec.setValue(ModelContext.VF_VARIABLE_NAME, vd.getName());
    rec.setValue(ModelContext.VF_VARIABLE_DESCRIPTION, vd.getDescription());
    // The format is stored as its encoded string, and a null format stays null.
    rec.setValue(ModelContext.VF_VARIABLE_FORMAT, vd.getFormat() != null ? vd.getFormat().encode(new ClassicEncodingSettings(true)) : null);
    rec.setValue(ModelContext.VF_VARIABLE_READABLE, vd.isReadable());
    rec.setValue(ModelContext.VF_VARIABLE_WRITABLE, vd.isWritable());
    rec.setValue(ModelContext.VF_VARIABLE_GROUP, vd.getGroup());
    // A null change-events expiration period is stored as 0L, so the field is never null.
    rec.setValue(ModelContext.VF_VARIABLE_HISTORY, vd.getChangeEventsExpirationPeriod() != null ? vd.getChangeEventsExpirationPeriod() : 0L);
    // Appends the row to the existing variables table rather than replacing the table.
    modelContext.addVariableRecord(ModelContext.V_MODEL_VARIABLES, Server.getCallerController(), rec);
  }
  
  public void addRuleSet(ModelContext modelContext, RuleSet ruleSet) throws ContextException
  {
    // Converts the rule set to a single record in RuleSet.FORMAT and appends it to the model's
    // rule sets.
    modelContext.addVariableRecord(ModelContext.V_RULE_SETS, Server.getCallerController(), DataTableConversion.beanToRecord(ruleSet, RuleSet.FORMAT, true, false));
  }
  
  public void addBinding(ModelContext modelContext, ExtendedBinding binding) throws ContextException
  {
    // Wraps the one binding in a singleton list to reuse the set-to-table conversion, then appends
    // that table's record.
    DataTable table = WBindingUtils.bindingSetAsTable(Collections.singletonList(binding), ModelContext.VFT_BINDINGS);
    modelContext.addVariableRecord(ModelContext.V_BINDINGS, Server.getCallerController(), table.rec());
  }
}
