/*
 * Declares the full contract of a tree node: its life cycle, identity and tree navigation, and
 * four kinds of entity, each with a definition registry and an access path. Most operations come
 * in families: the fullest form takes a CallerController and, for variables and functions, a
 * RequestController, and shorter forms leave these out. C and M let an implementation return its
 * own node and manager types from navigation calls. ContextUtils builds mask expansion and path
 * lists on getChild, getChildren, getMappedChildren, getVisibleChildren and getPath.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.security.Permissions;

import java.util.Date;
import java.util.List;

/**
 * A node of the context tree. It has a name, a path made of the names from the root down joined by
 * dots, children, and entities: variables read and written by callers, functions they call,
 * events they listen to and actions they run. Every access is checked against the caller's
 * permissions.
 */
public interface Context<C extends Context, M extends ContextManager> extends Comparable<Context>
{
  // Life cycle
  
  void setup(M contextManager);
  
  /**
   * setup takes the manager typed as M, the same type that getContextManager returns.
   */
  boolean isSetupComplete();
  
  void start();
  
  void stop();
  
  boolean isStarted();
  
  // Identity
  
  String getName();
  
  /**
   * ContextUtils returns this string from expandMaskToPaths and matches masks against paths of
   * this dot-joined shape, so the root's path is empty.
   */
  String getPath();
  
  String getRemotePath();
  
  boolean isDistributed();
  
  boolean isProxy();
  
  String toDetailedString();
  
  String getDescription();
  
  String getType();
  
  String getGroup();
  
  String getIconId();
  
  ContextStatus getStatus();
  
  M getContextManager();
  
  Permissions getPermissions();
  
  Permissions getChildrenViewPermissions();
  
  // Tree
  
  C getRoot();
  
  C getParent();
  
  void setParent(C parent);
  
  boolean hasParent(C parentContext);
  
  /**
   * ContextUtils.resolve walks a path the same way, with one getChild(name, caller) per name, and
   * ends with null at the first step that finds nothing.
   */
  C get(String path, CallerController caller);
  
  C get(String path);
  
  C getChild(String name, CallerController caller);
  
  C getChild(String name);
  
  /**
   * ContextUtils.findChildren recurses through this list and iterates it without a null check, so
   * a node without children must return an empty list, not null.
   */
  List<C> getChildren(CallerController caller);
  
  List<C> getChildren();
  
  /**
   * Mask expansion follows this list for a wildcard when useVisibleChildren is set; null entries
   * are skipped.
   */
  List<C> getVisibleChildren(CallerController caller);
  
  List<C> getVisibleChildren();
  
  boolean isUsesMappedChildren();
  
  /**
   * Mask expansion follows this list for a wildcard by default, while named parts still go through
   * getChild, so only wildcards reach mapped nodes.
   */
  List<C> getMappedChildren(CallerController caller);
  
  List<C> getMappedChildren();
  
  void addChild(C child);
  
  void removeChild(C child);
  
  void removeChild(String name);
  
  void destroyChild(C child, boolean moving);
  
  void destroyChild(String name, boolean moving);
  
  void destroy(boolean moving);
  
  /**
   * Declares ContextException, as do accept and every entity read, write and call; the definition
   * registries and fireEvent do not.
   */
  void move(C newParent, String newName) throws ContextException;
  
  void accept(ContextVisitor visitor) throws ContextException;
  
  void updatePrepare();
  
  // Variables
  
  void addVariableDefinition(VariableDefinition def);
  
  void removeVariableDefinition(String name);
  
  VariableData getVariableData(String name);
  
  VariableDefinition getVariableDefinition(String name);
  
  VariableDefinition getVariableDefinition(String name, CallerController caller);
  
  List<VariableDefinition> getVariableDefinitions(CallerController caller);
  
  List<VariableDefinition> getVariableDefinitions();
  
  List<VariableDefinition> getVariableDefinitions(CallerController caller, String group);
  
  List<VariableDefinition> getVariableDefinitions(String group);
  
  /**
   * The fullest read form; the shorter overloads leave out the request, then the caller.
   */
  DataTable getVariable(String name, CallerController caller, RequestController request) throws ContextException;
  
  DataTable getVariable(String name, CallerController caller) throws ContextException;
  
  DataTable getVariable(String name) throws ContextException;
  
  DataTable getVariableClone(String name, CallerController caller) throws ContextException;
  
  Object getVariableObject(String name, CallerController caller);
  
  /**
   * The fullest write form; the Object... overloads take loose values in place of a DataTable.
   */
  void setVariable(String name, CallerController caller, RequestController request, DataTable value) throws ContextException;
  
  void setVariable(String name, CallerController caller, DataTable value) throws ContextException;
  
  void setVariable(String name, CallerController caller, Object... value) throws ContextException;
  
  void setVariable(String name, DataTable value) throws ContextException;
  
  void setVariable(String name, Object... value) throws ContextException;
  
  boolean setVariableField(String variable, String field, Object value, CallerController caller) throws ContextException;
  
  boolean setVariableField(String variable, String field, int record, Object value, CallerController caller) throws ContextException;
  
  void setVariableField(String variable, String field, Object value, String compareField, Object compareValue, CallerController caller) throws ContextException;
  
  // Functions
  
  void addFunctionDefinition(FunctionDefinition def);
  
  void removeFunctionDefinition(String name);
  
  FunctionData getFunctionData(String name);
  
  FunctionDefinition getFunctionDefinition(String name);
  
  FunctionDefinition getFunctionDefinition(String name, CallerController caller);
  
  List<FunctionDefinition> getFunctionDefinitions(CallerController caller);
  
  List<FunctionDefinition> getFunctionDefinitions();
  
  List<FunctionDefinition> getFunctionDefinitions(CallerController caller, String group);
  
  List<FunctionDefinition> getFunctionDefinitions(String group);
  
  /**
   * The fullest call form; the others leave out the request, the caller or the parameters, or pass
   * the parameters as loose Object values.
   */
  DataTable callFunction(String name, CallerController caller, RequestController request, DataTable parameters) throws ContextException;
  
  DataTable callFunction(String name, CallerController caller, DataTable parameters) throws ContextException;
  
  DataTable callFunction(String name, CallerController caller, Object... parameters) throws ContextException;
  
  DataTable callFunction(String name, CallerController caller) throws ContextException;
  
  DataTable callFunction(String name, DataTable parameters) throws ContextException;
  
  DataTable callFunction(String name, Object... parameters) throws ContextException;
  
  DataTable callFunction(String name) throws ContextException;
  
  // Events
  
  void addEventDefinition(EventDefinition def);
  
  void removeEventDefinition(String name);
  
  EventData getEventData(String name);
  
  EventDefinition getEventDefinition(String name);
  
  EventDefinition getEventDefinition(String name, CallerController caller);
  
  List<EventDefinition> getEventDefinitions(CallerController caller);
  
  List<EventDefinition> getEventDefinitions();
  
  List<EventDefinition> getEventDefinitions(CallerController caller, String group);
  
  List<EventDefinition> getEventDefinitions(String group);
  
  /**
   * The fullest firing form; the shorter ones leave out the id, creation time, listener code and
   * request, and some also leave out the level or the caller. All of them return an Event.
   */
  Event fireEvent(String name, DataTable data, int level, Long id, Date creationtime, Integer listener, CallerController caller, FireEventRequestController request);
  
  Event fireEvent(String name, DataTable data);
  
  Event fireEvent(String name, int level, DataTable data);
  
  Event fireEvent(String name, int level, CallerController caller, DataTable data);
  
  Event fireEvent(String name, int level, Object... data);
  
  Event fireEvent(String name, CallerController caller, Object... data);
  
  Event fireEvent(String name, Object... data);
  
  boolean addEventListener(String name, ContextEventListener listener);
  
  boolean addEventListener(String name, ContextEventListener listener, boolean weak);
  
  boolean removeEventListener(String name, ContextEventListener listener);
  
  List<Event> getEventHistory(String name);
  
  // Actions
  
  void addActionDefinition(ActionDefinition def);
  
  void removeActionDefinition(String name);
  
  ActionDefinition getActionDefinition(String name);
  
  ActionDefinition getActionDefinition(String name, CallerController caller);
  
  List<ActionDefinition> getActionDefinitions();
  
  /**
   * ContextUtils.getDefaultActionDefinition scans this list in order and takes the first default,
   * so the list's order decides between several defaults.
   */
  List<ActionDefinition> getActionDefinitions(CallerController caller);
}
