/*
 * Wraps one Context and forwards nearly every call to it unchanged, but keeps variable values in a
 * per-proxy map so edits can be staged. getVariable fills the map on first read, every setVariable
 * overload writes only to the map, validate checks each staged table, commit writes the writable
 * ones back to the context under one caller, and rollback empties the map. A caller is expected to
 * read or set values, then validate and commit, or rollback to drop the edits. Function calls,
 * events, children, definitions and field-level writes bypass the map and act on the wrapped
 * context immediately.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextVisitor;
import com.renretec.aggregate.common.context.EventData;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionData;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.aggregate.common.security.Permissions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContextProxy {
  /**
   * Required non-null by the constructor; it is also the target of commit.
   */
  private final Context context;
  /**
   * Staged variable values keyed by variable name. Entries come from both reads and writes, and
   * the map is emptied only by rollback.
   */
  private final Map<String, DataTable> propertyCache = new HashMap<>();
  
  public ContextProxy(Context context) {
    if (context == null) {
      throw new NullPointerException();
    }

    this.context = context;
  }
  
  /**
   * Validates only the tables in the cache, so a variable never read or set through this proxy is
   * not checked; the first failing table throws and the remaining ones are not checked.
   */
  public void validate() throws ValidationException, DataTableException {
    for (Map.Entry<String, DataTable> entry : propertyCache.entrySet()) {
      DataTable value = entry.getValue();
      value.validate();
    }
  }

  /**
   * Writes back every cached entry whose definition is writable, including entries that were only
   * read through getVariable, using the given caller rather than any caller passed to setVariable.
   * Entries that are not writable are skipped without error. Each cached name must have a
   * definition on the context, since vd is dereferenced without a check. A ContextException stops
   * the loop and leaves earlier writes applied. The cache is not cleared, so calling commit again
   * rewrites the same tables.
   */
  public void commit(CallerController callerController) throws ContextException {
    for (Map.Entry<String, DataTable> entry : propertyCache.entrySet()) {
      VariableDefinition vd = context.getVariableDefinition(entry.getKey());
      if (vd.isWritable()) {
        context.setVariable(vd.getName(), callerController, entry.getValue());
      }
    }
  }
  
  /**
   * Drops all staged values without touching the context; the next getVariable reads the context
   * again.
   */
  public void rollback() {
    propertyCache.clear();
  }

  public void accept(ContextVisitor visitor) throws ContextException {
    context.accept(visitor);
  }

  public void addChild(Context child) {
    context.addChild(child);
  }

  public boolean addEventListener(String name, ContextEventListener listener) {
    return context.addEventListener(name, listener);
  }

  /**
   * The callFunction overloads taking a FunctionDefinition call by the definition's name only;
   * nothing else from the definition is passed on.
   */
  public DataTable callFunction(FunctionDefinition def, CallerController caller, DataTable parameters) throws ContextException {
    return context.callFunction(def.getName(), caller, parameters);
  }

  public DataTable callFunction(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    return context.callFunction(def.getName(), caller, request, parameters);
  }

  public DataTable callFunction(FunctionDefinition def, DataTable parameters) throws ContextException {
    return context.callFunction(def.getName(), parameters);
  }

  public DataTable callFunction(String name) throws ContextException {
    return context.callFunction(name);
  }

  public DataTable callFunction(String name, CallerController caller) throws ContextException {
    return context.callFunction(name, caller);
  }

  public DataTable callFunction(String name, CallerController caller, DataTable parameters) throws ContextException {
    return context.callFunction(name, caller, parameters);
  }

  public DataTable callFunction(String name, CallerController caller, Object... parameters) throws ContextException {
    return context.callFunction(name, caller, parameters);
  }

  public DataTable callFunction(String name, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    return context.callFunction(name, caller, request, parameters);
  }

  public DataTable callFunction(String name, DataTable parameters) throws ContextException {
    return context.callFunction(name, parameters);
  }

  public DataTable callFunction(String name, Object... parameters) throws ContextException {
    return context.callFunction(name, parameters);
  }

  /**
   * Destroying or moving acts on the wrapped context immediately; the cache is left as it is.
   */
  public void destroy(boolean moving) {
    context.destroy(moving);
  }

  public void destroyChild(String name, boolean moving) {
    context.destroyChild(name, moving);
  }

  public void destroyChild(Context child, boolean moving) {
    context.destroyChild(child, moving);
  }

  public void move(Context newParent, String newName) throws ContextException {
    context.move(newParent, newName);
  }

  public Event fireEvent(String name, DataTable data, int level, Long id, Integer listener, CallerController caller, RequestController request) {
    return context.fireEvent(name, data, level, id, listener, caller, request);
  }

  public Event fireEvent(String name, DataTable data) {
    return context.fireEvent(name, data);
  }

  public Event fireEvent(String name, int level, DataTable data) {
    return context.fireEvent(name, level, data);
  }

  /**
   * Events fire on the wrapped context at once, independent of commit.
   */
  public Event fireEvent(String name, Object... data) {
    return context.fireEvent(name, data);
  }

  public Event fireEvent(String name, int level, Object... data) {
    return context.fireEvent(name, level, data);
  }

  public Context get(String contextName) {
    return context.get(contextName);
  }

  public Context get(String contextName, CallerController caller) {
    return context.get(contextName, caller);
  }

  public Context getChild(String name) {
    return context.getChild(name);
  }

  public Context getChild(String name, CallerController caller) {
    return context.getChild(name, caller);
  }

  public List<Context> getChildren() {
    return context.getChildren();
  }

  public List<Context> getChildren(CallerController caller) {
    return context.getChildren(caller);
  }

  public boolean isUsesMappedChildren() {
    return context.isUsesMappedChildren();
  }

  public List<Context> getMappedChildren() {
    return context.getMappedChildren();
  }

  public List<Context> getMappedChildren(CallerController caller) {
    return context.getMappedChildren(caller);
  }

  public List<Context> getVisibleChildren(CallerController caller) {
    return context.getVisibleChildren(caller);
  }

  public List<Context> getVisibleChildren() {
    return context.getVisibleChildren();
  }

  public Permissions getChildrenViewPermissions() {
    return context.getChildrenViewPermissions();
  }

  public ContextManager<Context> getContextManager() {
    return context.getContextManager();
  }

  public String getDescription() {
    return context.getDescription();
  }

  public EventData getEventData(String name) {
    return context.getEventData(name);
  }

  public EventDefinition getEventDefinition(String name) {
    return context.getEventDefinition(name);
  }

  public EventDefinition getEventDefinition(String name, CallerController caller) {
    return context.getEventDefinition(name, caller);
  }

  public List<EventDefinition> getEventDefinitions() {
    return context.getEventDefinitions();
  }

  public List<EventDefinition> getEventDefinitions(CallerController caller) {
    return context.getEventDefinitions(caller);
  }

  public List<EventDefinition> getEventDefinitions(CallerController caller, String group) {
    return context.getEventDefinitions(caller, group);
  }

  public List<EventDefinition> getEventDefinitions(String group) {
    return context.getEventDefinitions(group);
  }

  /**
   * The full name is the wrapped context's path.
   */
  public String getFullName() {
    return context.getPath();
  }

  public FunctionData getFunctionData(String name) {
    return context.getFunctionData(name);
  }

  public FunctionDefinition getFunctionDefinition(String name) {
    return context.getFunctionDefinition(name);
  }

  public FunctionDefinition getFunctionDefinition(String name, CallerController caller) {
    return context.getFunctionDefinition(name, caller);
  }

  public List<FunctionDefinition> getFunctionDefinitions() {
    return context.getFunctionDefinitions();
  }

  public List<FunctionDefinition> getFunctionDefinitions(CallerController caller) {
    return context.getFunctionDefinitions(caller);
  }

  public List<FunctionDefinition> getFunctionDefinitions(CallerController caller, String group) {
    return context.getFunctionDefinitions(caller, group);
  }

  public List<FunctionDefinition> getFunctionDefinitions(String group) {
    return context.getFunctionDefinitions(group);
  }

  public String getName() {
    return context.getName();
  }

  public Context getParent() {
    return context.getParent();
  }

  public Permissions getPermissions() {
    return context.getPermissions();
  }

  public Context getRoot() {
    return context.getRoot();
  }

  public String getType() {
    return context.getType();
  }

  /**
   * Returns the cached table when there is one; otherwise reads the context and caches the result.
   * For example, two calls for the same name read the context once and return the same table, and
   * after setVariable(name, t) this returns t. A null result is cached but counts as missing, so
   * the context is asked again the next time.
   */
  public DataTable getVariable(String name) throws ContextException {
    if (propertyCache.get(name) != null) {
      return propertyCache.get(name);
    } else {
      DataTable value = context.getVariable(name);

      propertyCache.put(name, value);

      return value;
    }
  }

  /**
   * Uses the same cache as the one-argument form: the caller is used only on a cache miss, so a
   * table cached under one caller is returned to any other caller.
   */
  public DataTable getVariable(String name, CallerController caller) throws ContextException {
    if (propertyCache.get(name) != null) {
      return propertyCache.get(name);
    } else {
      DataTable value = context.getVariable(name, caller);

      propertyCache.put(name, value);

      return value;
    }
  }

  /**
   * The caller and request matter only on a cache miss, as in the other getVariable overloads.
   */
  public DataTable getVariable(String name, CallerController caller, RequestController request) throws ContextException {
    if (propertyCache.get(name) != null) {
      return propertyCache.get(name);
    } else {
      DataTable value = context.getVariable(name, caller, request);

      propertyCache.put(name, value);

      return value;
    }
  }

  /**
   * Reads the context directly and ignores any staged table for this name.
   */
  public Object getVariableObject(String name, CallerController caller) {
    return context.getVariableObject(name, caller);
  }

  public VariableData getVariableData(String name) {
    return context.getVariableData(name);
  }

  public VariableDefinition getVariableDefinition(String name) {
    return context.getVariableDefinition(name);
  }

  public VariableDefinition getVariableDefinition(String name, CallerController caller) {
    return context.getVariableDefinition(name, caller);
  }

  public List<VariableDefinition> getVariableDefinitions() {
    return context.getVariableDefinitions();
  }

  public List<VariableDefinition> getVariableDefinitions(CallerController caller) {
    return context.getVariableDefinitions(caller);
  }

  public List<VariableDefinition> getVariableDefinitions(CallerController caller, String group) {
    return context.getVariableDefinitions(caller, group);
  }

  public List<VariableDefinition> getVariableDefinitions(String group) {
    return context.getVariableDefinitions(group);
  }

  public boolean hasParent(Context parentContext) {
    return context.hasParent(parentContext);
  }

  public void removeChild(String name) {
    context.removeChild(name);
  }

  public void removeChild(Context child) {
    context.removeChild(child);
  }

  public boolean removeEventListener(String name, ContextEventListener listener) {
    return context.removeEventListener(name, listener);
  }

  public void setParent(Context parent) {
    context.setParent(parent);
  }

  /**
   * Stages the table only; the caller is not used and nothing reaches the context until commit.
   */
  public void setVariable(String name, CallerController caller, DataTable value) throws ContextException {
    propertyCache.put(name, value);
  }

  /**
   * Builds the staged table from the values in the format of the variable's definition, which must
   * exist because vDef is dereferenced unchecked; the definition is looked up without the caller.
   */
  public void setVariable(String name, CallerController caller, Object... value) throws ContextException {
    VariableDefinition vDef = context.getVariableDefinition(name);
    TableFormat rf = vDef.getFormat();
    DataTable dt = new DataTable(rf, value);

    propertyCache.put(name, dt);
  }

  /**
   * Caller and request are ignored; the table is staged like the other setVariable forms.
   */
  public void setVariable(String name, CallerController caller, RequestController request, DataTable value) throws ContextException {
    propertyCache.put(name, value);
  }

  public void setVariable(String name, DataTable value) throws ContextException {
    propertyCache.put(name, value);
  }

  /**
   * Same as the caller overload: the values become a table in the definition's format and are only
   * staged.
   */
  public void setVariable(String name, Object... value) throws ContextException {
    VariableDefinition vDef = context.getVariableDefinition(name);
    TableFormat rf = vDef.getFormat();
    DataTable dt = new DataTable(rf, value);
    propertyCache.put(name, dt);
  }

  /**
   * Field writes go straight to the context and leave any staged table for this variable as it
   * was, so a later commit of that staged table replaces the field written here.
   */
  public boolean setVariableField(String variable, String field, Object value, CallerController cc) throws ContextException {
    return context.setVariableField(variable, field, value, cc);
  }

  /**
   * Same direct write, addressing one record by index.
   */
  public boolean setVariableField(String variable, String field, int record, Object value, CallerController cc) throws ContextException {
    return context.setVariableField(variable, field, record, value, cc);
  }

  public void setVariableField(String variable, String field, Object value, String compareField, Object compareValue, CallerController cc) throws ContextException {
    context.setVariableField(variable, field, value, compareField, compareValue, cc);

  }

  public void setup(ContextManager contextManager) {
    context.setup(contextManager);
  }

  public boolean isSetupComplete() {
    return context.isSetupComplete();
  }

  public String toDetailedString() {
    return context.toDetailedString();
  }

  public int compareTo(Object o) {
    return context.compareTo(o);
  }

  public void addEventDefinition(EventDefinition def) {
    context.addEventDefinition(def);
  }

  public void addFunctionDefinition(FunctionDefinition def) {
    context.addFunctionDefinition(def);
  }

  /**
   * Definition changes act on the context at once, and commit reads definitions only when it runs,
   * so making a variable non-writable or removing it before commit changes what commit does.
   */
  public void addVariableDefinition(VariableDefinition def) {
    context.addVariableDefinition(def);
  }

  public void removeEventDefinition(String name) {
    context.removeEventDefinition(name);
  }

  public void removeFunctionDefinition(String name) {
    context.removeFunctionDefinition(name);
  }

  public void removeVariableDefinition(String name) {
    context.removeVariableDefinition(name);
  }

  public String getIconId() {
    return context.getIconId();
  }

  public String getGroup() {
    return context.getGroup();
  }

  public void start() {
    context.start();
  }

  public void stop() {
    context.stop();
  }

  /**
   * Gives direct access to the wrapped context; reads and writes through it skip the cache
   * entirely.
   */
  public Context getWrappedContext() {
    return context;
  }

}
