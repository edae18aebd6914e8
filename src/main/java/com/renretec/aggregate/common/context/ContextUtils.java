/*
 * Static helpers for the string forms of the tree and for lookups over it, with no state of their
 * own. createName and splitPath build and take apart dot-joined paths, and every matcher and
 * builder below relies on them. Mask helpers split a space-separated list into single masks, then
 * compare each one part by part or expand it against a ContextManager by walking children from the
 * root under a caller's rights. Group and type helpers cut names at the first separator. The
 * remaining methods build the fixed paths of the standard per-user tree, such as
 * users.<name>.devices.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Paths, masks, groups and types of contexts. A path is the context names from the root down
 * joined by dots; a mask is a path where "*" stands for any name, and several masks may be given
 * separated by spaces. Groups and types are dot-free names where "|" and "." separate a base
 * from its subgroup or subtype.
 */
public class ContextUtils
{
  /**
   * Names and types use the same separator character, so paths and types split alike;
   * isValidContextType must escape it for String.split, which takes a regular expression.
   */
  public static final String CONTEXT_NAME_SEPARATOR = ".";
  public static final String CONTEXT_GROUP_SEPARATOR = "|";
  public static final String CONTEXT_TYPE_SEPARATOR = ".";
  public static final String CONTEXT_NAME_WILDCARD = "*";
  /**
   * Splitting on a single space means runs of spaces leave empty pieces, which splitMasks drops.
   */
  public static final String MASK_LIST_SEPARATOR = " ";
  public static final String ENTITY_SEPARATOR = ":";
  
  /**
   * Container names: users and the global plugins and common contexts sit at the root, and the
   * path builders below place the others under users.<name>.
   */
  public static final String USERS_CONTEXT_NAME = "users";
  public static final String PLUGINS_CONTEXT_NAME = "plugins";
  public static final String DEVICES_CONTEXT_NAME = "devices";
  public static final String DEVICE_GROUPS_CONTEXT_NAME = "devgroups";
  public static final String DEVICE_SERVERS_CONTEXT_NAME = "deviceservers";
  public static final String ALERTS_CONTEXT_NAME = "alerts";
  public static final String EVENT_FILTERS_CONTEXT_NAME = "filters";
  public static final String QUERIES_CONTEXT_NAME = "queries";
  public static final String REPORTS_CONTEXT_NAME = "reports";
  public static final String WIDGETS_CONTEXT_NAME = "widgets";
  public static final String DASHBOARDS_CONTEXT_NAME = "dashboards";
  public static final String JOBS_CONTEXT_NAME = "jobs";
  public static final String TRACKERS_CONTEXT_NAME = "trackers";
  public static final String SCRIPTS_CONTEXT_NAME = "scripts";
  public static final String FAVOURITES_CONTEXT_NAME = "favourites";
  public static final String AUTORUN_CONTEXT_NAME = "autorun";
  public static final String COMMON_DATA_CONTEXT_NAME = "common";
  public static final String MODELS_CONTEXT_NAME = "models";
  public static final String COMPLIANCE_POLICIES_CONTEXT_NAME = "compliance_policies";
  
  /**
   * Appended to a container name to form the name of its groups context, except for devices, which
   * use DEVICE_GROUPS_CONTEXT_NAME.
   */
  private static final String GROUPS_CONTEXT_SUFFIX = "_groups";
  /**
   * Marks an entity reference that names a group; see groupNameOf and groupReference.
   */
  private static final String GROUP_NAME_PREFIX = "#";
  /**
   * getTypeForClass strips these when they start or end a class's simple name.
   */
  private static final String CONTEXT_CLASS_SUFFIX = "Context";
  private static final String DEFAULT_CLASS_PREFIX = "Default";
  
  // Names and paths
  
  /**
   * Joins path parts with dots, skipping null and empty parts.
   */
  public static String createName(String... parts)
  {
    // createName("users", null, "", "admin") gives "users.admin"; with no parts, or only null or
    // empty ones, the result is the root's empty path.
    StringBuilder sb = new StringBuilder();
    for (String part : parts)
    {
      if (part == null || part.length() == 0)
      {
        continue;
      }
      // A separator is added only once something has been written, so skipped parts never leave
      // doubled or leading dots.
      if (sb.length() > 0)
      {
        sb.append(CONTEXT_NAME_SEPARATOR);
      }
      sb.append(part);
    }
    return sb.toString();
  }
  
  /**
   * The names of a path, none for the root's empty path.
   */
  public static List<String> splitPath(String path)
  {
    List<String> res = new ArrayList<String>();
    // Null is treated like the root's empty path.
    if (path == null || path.length() == 0)
    {
      return res;
    }
    int start = 0;
    int pos;
    // Each dot ends one name, and the empty names between doubled dots are kept: "a..b" gives "a",
    // "", "b", and a trailing dot gives a final empty name.
    while ((pos = path.indexOf(CONTEXT_NAME_SEPARATOR, start)) != -1)
    {
      res.add(path.substring(start, pos));
      start = pos + 1;
    }
    // The text after the last dot, or the whole path when there is no dot, is always added, so a
    // non-empty path yields at least one name.
    res.add(path.substring(start));
    return res;
  }
  
  /**
   * The last name of a path.
   */
  public static String getContextName(String path)
  {
    if (path == null)
    {
      return null;
    }
    int pos = path.lastIndexOf(CONTEXT_NAME_SEPARATOR);
    // getContextName("users.admin") gives "admin"; a path without a dot, including the empty root
    // path, comes back unchanged.
    return pos == -1 ? path : path.substring(pos + 1);
  }
  
  /**
   * A path turned into one valid context name, dots becoming underscores.
   */
  public static String contextPathToContextName(String path)
  {
    // contextPathToContextName("users.admin") gives "users_admin"; the result has no dots, so it
    // fits as a single name.
    return path != null ? path.replace(CONTEXT_NAME_SEPARATOR, "_") : null;
  }
  
  public static String pluginIdToContextName(String pluginId)
  {
    // Plugin ids are given the same dot-to-underscore rewrite so that each can serve as a single
    // child name.
    return contextPathToContextName(pluginId);
  }
  
  public static boolean isValidContextNameChar(char c)
  {
    // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII ones; dots,
    // spaces, hyphens and "*" are all rejected.
    return Character.isLetterOrDigit(c) || c == '_';
  }
  
  public static boolean isValidContextName(String name)
  {
    // Null and empty names are rejected here, which lets isValidIdentifier read charAt(0) right
    // after this check.
    if (name == null || name.length() == 0)
    {
      return false;
    }
    for (int i = 0; i < name.length(); i++)
    {
      if (!isValidContextNameChar(name.charAt(i)))
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * A name that may start an identifier: valid characters and no leading digit.
   */
  public static boolean isValidIdentifier(String name)
  {
    // "_1" and "a1" pass; "1a" fails.
    return isValidContextName(name) && !Character.isDigit(name.charAt(0));
  }
  
  /**
   * True for the root's empty mask and for masks whose every part is a valid name or "*".
   */
  public static boolean isValidContextMask(String mask)
  {
    if (mask == null)
    {
      return false;
    }
    // The empty mask splits into one empty mask and then into no parts, so it passes as the root's
    // mask; "users.*" passes, while "users.a-b" fails on the hyphen.
    for (String single : splitMasks(mask))
    {
      for (String part : splitPath(single))
      {
        if (!CONTEXT_NAME_WILDCARD.equals(part) && !isValidContextName(part))
        {
          return false;
        }
      }
    }
    return true;
  }
  
  public static boolean isMask(String name)
  {
    // The trim keeps leading or trailing spaces from making a single path count as a list of
    // masks.
    return name != null && (name.contains(CONTEXT_NAME_WILDCARD) || name.trim().contains(MASK_LIST_SEPARATOR));
  }
  
  private static List<String> splitMasks(String masks)
  {
    List<String> res = new ArrayList<String>();
    // A blank string becomes one empty mask, which stands for the root, rather than no masks at
    // all, so matching and expansion still try it.
    if (masks.trim().length() == 0)
    {
      res.add("");
      return res;
    }
    for (String mask : masks.trim().split(MASK_LIST_SEPARATOR))
    {
      // Skips the empty pieces that runs of spaces leave, so "a  b" gives "a" and "b".
      if (mask.length() > 0)
      {
        res.add(mask);
      }
    }
    return res;
  }
  
  public static boolean matchesToMask(String mask, String name)
  {
    // Matches on exact length: "users.*" fits "users.admin", but neither "users" nor
    // "users.admin.devices".
    return matchesToMask(mask, name, false, false);
  }
  
  /**
   * True when the path fits the mask part by part. A longer path still fits when
   * contextMayExtendMask is set (the mask then covers a whole subtree), a longer mask when
   * maskMayExtendContext is set (the path then leads to what the mask covers).
   */
  public static boolean matchesToMask(String mask, String name, boolean contextMayExtendMask, boolean maskMayExtendContext)
  {
    if (mask == null || name == null)
    {
      return false;
    }
    
    // A list fits when any one of its masks fits; the masks are tried in order and the first match
    // ends the search.
    for (String single : splitMasks(mask))
    {
      if (matchesSingleMask(single, name, contextMayExtendMask, maskMayExtendContext))
      {
        return true;
      }
    }
    
    return false;
  }
  
  private static boolean matchesSingleMask(String mask, String name, boolean contextMayExtendMask, boolean maskMayExtendContext)
  {
    List<String> maskParts = splitPath(mask);
    List<String> nameParts = splitPath(name);
    
    // Length is checked before content: a longer mask fails unless maskMayExtendContext is set,
    // and a longer path fails unless contextMayExtendMask is set.
    if (maskParts.size() > nameParts.size() && !maskMayExtendContext)
    {
      return false;
    }
    
    if (nameParts.size() > maskParts.size() && !contextMayExtendMask)
    {
      return false;
    }
    
    // Only the shared prefix is compared, and parts beyond it pass unchecked once the length rules
    // have allowed them. With contextMayExtendMask set, "users.*" fits "users.admin.devices":
    // "users" equals "users", "*" takes "admin", and "devices" lies beyond the mask. The empty
    // mask fits every path in the same way.
    int common = Math.min(maskParts.size(), nameParts.size());
    for (int i = 0; i < common; i++)
    {
      String m = maskParts.get(i);
      // Names are compared with equals, so case matters, and a wildcard stands for exactly one
      // name.
      if (!CONTEXT_NAME_WILDCARD.equals(m) && !m.equals(nameParts.get(i)))
      {
        return false;
      }
    }
    
    return true;
  }
  
  // Resolving
  
  /**
   * Walks from the root down the path, each step checked against the caller's rights.
   */
  static Context resolve(Context root, String path, CallerController caller)
  {
    // The empty path returns root itself, and a null root gives null for any path.
    Context con = root;
    for (String name : splitPath(path))
    {
      // A missing or hidden child ends the walk with null before the next getChild call.
      if (con == null)
      {
        return null;
      }
      con = con.getChild(name, caller);
    }
    return con;
  }
  
  public static List<String> expandMaskToPaths(String mask, ContextManager contextManager, CallerController caller, boolean useVisibleChildren)
  {
    List<String> res = new ArrayList<String>();
    // Paths come out in the order of the expansion, one for each distinct context.
    for (Context con : ContextUtils.<Context> expandMaskToContexts(mask, contextManager, caller, useVisibleChildren))
    {
      res.add(con.getPath());
    }
    return res;
  }
  
  public static List<String> expandMaskToPaths(String mask, ContextManager contextManager, CallerController caller)
  {
    // Here wildcards follow mapped children, not visible ones.
    return expandMaskToPaths(mask, contextManager, caller, false);
  }
  
  public static <T extends Context> List<T> expandMaskToContexts(String mask, ContextManager contextManager)
  {
    // Passes a null caller; what that allows is left to the manager's get and to each context's
    // child lookups.
    return expandMaskToContexts(mask, contextManager, null, false);
  }
  
  public static <T extends Context> List<T> expandMaskToContexts(String mask, ContextManager contextManager, CallerController caller)
  {
    return expandMaskToContexts(mask, contextManager, caller, false);
  }
  
  /**
   * The contexts the caller may see whose paths fit the mask, in tree order, each once. A wildcard
   * follows the mapped children (a group's members, the real children elsewhere), or with
   * useVisibleChildren the visible children.
   */
  public static <T extends Context> List<T> expandMaskToContexts(String mask, ContextManager contextManager, CallerController caller, boolean useVisibleChildren)
  {
    // LinkedHashSet keeps the order in which contexts are first found and drops one that is
    // reached by two masks or two routes, as with "a.* a.b".
    Set<T> res = new LinkedHashSet<T>();
    
    // A null mask or a null manager gives an empty list, never null.
    if (mask == null || contextManager == null)
    {
      return new ArrayList<T>(res);
    }
    
    for (String single : splitMasks(mask))
    {
      // A plain path skips the tree walk and is looked up directly; a path that does not exist, or
      // that the caller cannot see, adds nothing.
      if (!isMask(single))
      {
        // The cast is unchecked, so if T does not match what the manager returns, the
        // ClassCastException appears later, where an element is used.
        T con = (T) contextManager.get(single, caller);
        if (con != null)
        {
          res.add(con);
        }
        continue;
      }
      
      // Each wildcard mask starts again from the root as fetched for this caller; if the manager
      // returns no root, the mask adds nothing.
      Context root = contextManager.get("", caller);
      if (root != null)
      {
        // the root's empty path joined with a mask (".*") starts at the root
        expand(root, splitPath(single.startsWith(CONTEXT_NAME_SEPARATOR) ? single.substring(1) : single), 0, caller, useVisibleChildren, (Set) res);
      }
    }
    
    return new ArrayList<T>(res);
  }
  
  private static void expand(Context con, List<String> parts, int index, CallerController caller, boolean useVisibleChildren, Set<Context> res)
  {
    // Once every part is consumed, the current node is a match; with "users.*.devices", users is
    // taken by name, each user by the wildcard, and then devices by name.
    if (index == parts.size())
    {
      res.add(con);
      return;
    }
    
    String part = parts.get(index);
    
    if (CONTEXT_NAME_WILDCARD.equals(part))
    {
      // Both lists come from the caller's view of the node, so a wildcard never passes through
      // children that these calls leave out for that caller.
      List<Context> children = useVisibleChildren ? con.getVisibleChildren(caller) : con.getMappedChildren(caller);
      for (Context child : children)
      {
        // Null entries in the list are skipped rather than expanded.
        if (child != null)
        {
          expand(child, parts, index + 1, caller, useVisibleChildren, res);
        }
      }
    }
    else
    {
      // A named part uses getChild, not the mapped list, so only wildcards follow mappings.
      Context child = con.getChild(part, caller);
      if (child != null)
      {
        expand(child, parts, index + 1, caller, useVisibleChildren, res);
      }
    }
  }
  
  /**
   * The contexts of the class among those fitting the mask and, when recursive, among their
   * descendants.
   */
  public static <T extends Context> List<T> findChildren(String mask, Class type, ContextManager contextManager, CallerController caller, boolean recursive)
  {
    Set<Context> res = new LinkedHashSet<Context>();
    // Mask expansion follows mapped children, but the recursion in collect uses getChildren, so
    // the descendants gathered are the real subtree.
    for (Context con : ContextUtils.<Context> expandMaskToContexts(mask, contextManager, caller))
    {
      collect(con, type, caller, recursive, res);
    }
    // The raw cast turns the set into a List<T> without checking the elements against T.
    return new ArrayList<T>((Set) res);
  }
  
  private static void collect(Context con, Class type, CallerController caller, boolean recursive, Set<Context> res)
  {
    // A null class takes every context; otherwise isInstance also accepts subclasses.
    if (type == null || type.isInstance(con))
    {
      res.add(con);
    }
    if (recursive)
    {
      // Each node is tested before its children, which gives a pre-order list; a node found both
      // by the mask and as a descendant of another match appears once, where it was first met.
      for (Object child : con.getChildren(caller))
      {
        collect((Context) child, type, caller, true, res);
      }
    }
  }
  
  /**
   * The action run when the context is opened: the default one the caller may run, if any.
   */
  public static ActionDefinition getDefaultActionDefinition(Context context, CallerController caller)
  {
    // The list is iterated without a null check, and when several actions are marked default, the
    // first one in its order wins.
    List<ActionDefinition> actions = context.getActionDefinitions(caller);
    for (ActionDefinition def : actions)
    {
      if (def.isDefault())
      {
        return def;
      }
    }
    // Null when no action in the list is marked default.
    return null;
  }
  
  // Groups and types
  
  public static String createGroup(String... parts)
  {
    StringBuilder sb = new StringBuilder();
    for (String part : parts)
    {
      // Unlike createName, this skips only null parts and joins empty ones, so createGroup("a",
      // "", "b") gives "a||b"; a leading empty part adds nothing and no separator follows it, so
      // createGroup("", "b") gives "b".
      if (part == null)
      {
        continue;
      }
      if (sb.length() > 0)
      {
        sb.append(CONTEXT_GROUP_SEPARATOR);
      }
      sb.append(part);
    }
    return sb.toString();
  }
  
  /**
   * The first part of a group, or null for no group.
   */
  public static String getBaseGroup(String group)
  {
    if (group == null)
    {
      return null;
    }
    int pos = group.indexOf(CONTEXT_GROUP_SEPARATOR);
    // getBaseGroup("remote|local") gives "remote"; a group without "|" is its own base.
    return pos == -1 ? group : group.substring(0, pos);
  }
  
  /**
   * The context type of a class: its simple name without a "Default" prefix and a "Context"
   * suffix, starting lower case; DefaultDeviceContext gives "device".
   */
  public static String getTypeForClass(Class clazz)
  {
    String name = clazz.getSimpleName();
    
    // An anonymous class has an empty simple name, so the type of its superclass is used instead.
    if (name.length() == 0 && clazz.getSuperclass() != null)
    {
      return getTypeForClass(clazz.getSuperclass());
    }
    
    // The length checks keep a class named exactly "Default" or "Context" whole; DefaultContext
    // loses only "Default" and gives "context".
    if (name.startsWith(DEFAULT_CLASS_PREFIX) && name.length() > DEFAULT_CLASS_PREFIX.length())
    {
      name = name.substring(DEFAULT_CLASS_PREFIX.length());
    }
    
    if (name.endsWith(CONTEXT_CLASS_SUFFIX) && name.length() > CONTEXT_CLASS_SUFFIX.length())
    {
      name = name.substring(0, name.length() - CONTEXT_CLASS_SUFFIX.length());
    }
    
    // Only the first character is lowered, so DefaultDeviceServerContext gives "deviceServer".
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }
  
  /**
   * A subtype of the class's type, for example "shift.regular".
   */
  public static String constructType(Class clazz, String subtype)
  {
    // getBaseType of the result gives getTypeForClass(clazz) back, because a class type contains
    // no dot.
    return getTypeForClass(clazz) + CONTEXT_TYPE_SEPARATOR + subtype;
  }
  
  public static String createType(Class clazz, String subtype)
  {
    // Gives the same result as constructType.
    return constructType(clazz, subtype);
  }
  
  /**
   * True when the type is the base type or one of its subtypes.
   */
  public static boolean isDerivedFrom(String type, String baseType)
  {
    if (type == null || baseType == null)
    {
      return false;
    }
    // Requiring the separator after the base keeps "devices" from counting as derived from
    // "device", while "device.remote" does count.
    return type.equals(baseType) || type.startsWith(baseType + CONTEXT_TYPE_SEPARATOR);
  }
  
  /**
   * The group an entity is shown in: the group without its base part, or null when it has one
   * part only.
   */
  public static String getVisualGroup(String group)
  {
    if (group == null)
    {
      return null;
    }
    int pos = group.indexOf(CONTEXT_GROUP_SEPARATOR);
    // getVisualGroup("remote|local") gives "local", and "a|b|c" gives "b|c": everything after the
    // first "|", where getBaseGroup keeps what comes before it.
    return pos == -1 ? null : group.substring(pos + 1);
  }
  
  public static String getChildFullName(String parentPath, String childName)
  {
    // An empty parent path gives the bare child name, so children of the root get root-level
    // paths.
    return createName(parentPath, childName);
  }
  
  /**
   * A one-record table of the format built from call parameters: expressions are evaluated, other
   * values taken as they are, in field order.
   */
  public static DataTable constructTable(List<Object> parameters, TableFormat format, Evaluator evaluator, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
  {
    // With a null format, an empty table is still built when there are no parameters, but values
    // go through wrapToTable instead.
    TableFormat tf = format != null ? format : TableFormat.EMPTY_FORMAT;
    
    if (parameters == null || parameters.isEmpty())
    {
      return new SimpleDataTable(tf, true);
    }
    
    Object[] values = new Object[parameters.size()];
    int i = 0;
    for (Object param : parameters)
    {
      // Only Expression parameters reach the evaluator, so evaluator and environment may be null
      // when no parameter is an Expression; parameters are evaluated in list order.
      values[i++] = param instanceof Expression ? evaluator.evaluate((Expression) param, environment) : param;
    }
    
    // A single table, whether given directly or produced by an expression, is returned as it is,
    // without applying or checking the format.
    if (values.length == 1 && values[0] instanceof DataTable)
    {
      return (DataTable) values[0];
    }
    
    if (format == null)
    {
      // a function that takes any table (a script's execute, a model's rule set) gets its values in
      // one record, each typed by itself: fields "value", "value1"... (see DataTableUtils.wrapToTable)
      return DataTableUtils.wrapToTable(Arrays.asList(values));
    }
    
    // Values fill the format's fields by position.
    return new SimpleDataTable(tf, values);
  }
  
  public static String getBaseType(String type)
  {
    if (type == null)
    {
      return null;
    }
    int pos = type.indexOf(CONTEXT_TYPE_SEPARATOR);
    // getBaseType("shift.regular") gives "shift"; only the first dot counts, so "a.b.c" gives "a".
    return pos == -1 ? type : type.substring(0, pos);
  }
  
  public static boolean isValidContextType(String type)
  {
    if (type == null || type.length() == 0)
    {
      return false;
    }
    // The dot is escaped because split takes a regular expression, and the limit -1 keeps trailing
    // empty parts, so "shift." fails on its empty last part instead of passing as "shift".
    for (String part : type.split("\\" + CONTEXT_TYPE_SEPARATOR, -1))
    {
      // Every part must be an identifier: "shift.regular" passes, while "shift.2nd" fails on the
      // leading digit.
      if (!isValidIdentifier(part))
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * True when no types are given or the type, or its base type, is among them.
   */
  public static boolean matchesToType(String type, Collection<String> types)
  {
    // A null or empty list means no restriction.
    if (types == null || types.isEmpty())
    {
      return true;
    }
    if (type == null)
    {
      return false;
    }
    // Only the exact type and its base before the first dot are looked up: with types ["shift"],
    // "shift.regular" matches, but with ["a.b"], "a.b.c" does not.
    return types.contains(type) || types.contains(getBaseType(type));
  }
  
  // The standard tree
  
  public static String usersContextPath()
  {
    // The users container sits at the root, so its path is its name.
    return USERS_CONTEXT_NAME;
  }
  
  public static String userContextPath(String username)
  {
    // createName would drop an empty name, giving the users context itself
    return USERS_CONTEXT_NAME + CONTEXT_NAME_SEPARATOR + username;
  }
  
  public static String userContextName(String username)
  {
    // Each *ContextName method returns the same full path as its *ContextPath twin, not only the
    // last name.
    return userContextPath(username);
  }
  
  private static String userChild(String username, String child)
  {
    // userChild("admin", "devices") gives "users.admin.devices"; a null or empty child gives the
    // path of the user context itself.
    return createName(userContextPath(username), child);
  }
  
  public static String devicesContextPath(String username)
  {
    return userChild(username, DEVICES_CONTEXT_NAME);
  }
  
  public static String devicesContextName(String username)
  {
    return devicesContextPath(username);
  }
  
  public static String deviceContextPath(String username, String device)
  {
    // A null or empty device name gives the path of the devices container, because createName
    // drops it.
    return createName(devicesContextPath(username), device);
  }
  
  public static String deviceContextName(String username, String device)
  {
    return deviceContextPath(username, device);
  }
  
  public static String deviceGroupsContextPath(String username)
  {
    return userChild(username, DEVICE_GROUPS_CONTEXT_NAME);
  }
  
  public static String devGroupsContextName(String username)
  {
    return deviceGroupsContextPath(username);
  }
  
  /**
   * The name of the context holding the groups of a container's children.
   */
  public static String groupsContextName(String containerName)
  {
    // groupsContextName("devices") gives "devgroups", the only special case, while "alerts" gives
    // "alerts_groups".
    return DEVICES_CONTEXT_NAME.equals(containerName) ? DEVICE_GROUPS_CONTEXT_NAME : containerName + GROUPS_CONTEXT_SUFFIX;
  }
  
  public static String groupsContextPath(String username, String containerName)
  {
    // The groups context is a sibling of its container under the user: groupsContextPath("admin",
    // "alerts") gives "users.admin.alerts_groups".
    return userChild(username, groupsContextName(containerName));
  }
  
  /**
   * The root-level context aggregating the containers of all users named like the given one.
   */
  public static String getAggregationContainer(String containerPath)
  {
    // getAggregationContainer("users.admin.devices") gives "devices", the last name of the
    // container's path.
    return getContextName(containerPath);
  }
  
  public static String deviceServersContextPath(String username)
  {
    return userChild(username, DEVICE_SERVERS_CONTEXT_NAME);
  }
  
  public static String deviceServersContextName(String username)
  {
    return deviceServersContextPath(username);
  }
  
  public static String deviceServerContextPath(String username, String deviceServer)
  {
    return createName(deviceServersContextPath(username), deviceServer);
  }
  
  public static String deviceServerContextName(String username, String deviceServer)
  {
    return deviceServerContextPath(username, deviceServer);
  }
  
  public static String alertsContextPath(String username)
  {
    return userChild(username, ALERTS_CONTEXT_NAME);
  }
  
  public static String alertsContextName(String username)
  {
    return alertsContextPath(username);
  }
  
  public static String alertContextPath(String username, String alert)
  {
    return createName(alertsContextPath(username), alert);
  }
  
  public static String alertContextName(String username, String alert)
  {
    return alertContextPath(username, alert);
  }
  
  public static String eventFiltersContextPath(String username)
  {
    return userChild(username, EVENT_FILTERS_CONTEXT_NAME);
  }
  
  public static String eventFiltersContextName(String username)
  {
    return eventFiltersContextPath(username);
  }
  
  public static String eventFilterContextPath(String username, String filter)
  {
    return createName(eventFiltersContextPath(username), filter);
  }
  
  public static String eventFilterContextName(String username, String filter)
  {
    return eventFilterContextPath(username, filter);
  }
  
  public static String queriesContextPath(String username)
  {
    return userChild(username, QUERIES_CONTEXT_NAME);
  }
  
  public static String queriesContextName(String username)
  {
    return queriesContextPath(username);
  }
  
  public static String queryContextPath(String username, String query)
  {
    return createName(queriesContextPath(username), query);
  }
  
  public static String queryContextName(String username, String query)
  {
    return queryContextPath(username, query);
  }
  
  public static String reportsContextPath(String username)
  {
    return userChild(username, REPORTS_CONTEXT_NAME);
  }
  
  public static String reportsContextName(String username)
  {
    return reportsContextPath(username);
  }
  
  public static String reportContextPath(String username, String report)
  {
    return createName(reportsContextPath(username), report);
  }
  
  public static String reportContextName(String username, String report)
  {
    return reportContextPath(username, report);
  }
  
  public static String widgetsContextPath(String username)
  {
    return userChild(username, WIDGETS_CONTEXT_NAME);
  }
  
  public static String widgetsContextName(String username)
  {
    return widgetsContextPath(username);
  }
  
  public static String widgetContextPath(String username, String widget)
  {
    return createName(widgetsContextPath(username), widget);
  }
  
  public static String widgetContextName(String username, String widget)
  {
    return widgetContextPath(username, widget);
  }
  
  public static String dashboardsContextPath(String username)
  {
    return userChild(username, DASHBOARDS_CONTEXT_NAME);
  }
  
  public static String dashboardsContextName(String username)
  {
    return dashboardsContextPath(username);
  }
  
  public static String dashboardContextPath(String username, String dashboard)
  {
    return createName(dashboardsContextPath(username), dashboard);
  }
  
  public static String dashboardContextName(String username, String dashboard)
  {
    return dashboardContextPath(username, dashboard);
  }
  
  public static String jobsContextPath(String username)
  {
    return userChild(username, JOBS_CONTEXT_NAME);
  }
  
  public static String jobsContextName(String username)
  {
    return jobsContextPath(username);
  }
  
  public static String jobContextPath(String username, String job)
  {
    return createName(jobsContextPath(username), job);
  }
  
  public static String jobContextName(String username, String job)
  {
    return jobContextPath(username, job);
  }
  
  public static String trackersContextPath(String username)
  {
    return userChild(username, TRACKERS_CONTEXT_NAME);
  }
  
  public static String trackersContextName(String username)
  {
    return trackersContextPath(username);
  }
  
  public static String trackerContextPath(String username, String tracker)
  {
    return createName(trackersContextPath(username), tracker);
  }
  
  public static String trackerContextName(String username, String tracker)
  {
    return trackerContextPath(username, tracker);
  }
  
  public static String scriptsContextPath(String username)
  {
    return userChild(username, SCRIPTS_CONTEXT_NAME);
  }
  
  public static String scriptsContextName(String username)
  {
    return scriptsContextPath(username);
  }
  
  public static String scriptContextPath(String username, String script)
  {
    return createName(scriptsContextPath(username), script);
  }
  
  public static String scriptContextName(String username, String script)
  {
    return scriptContextPath(username, script);
  }
  
  public static String favouritesContextPath(String username)
  {
    return userChild(username, FAVOURITES_CONTEXT_NAME);
  }
  
  public static String favouritesContextName(String username)
  {
    return favouritesContextPath(username);
  }
  
  public static String favouriteContextPath(String username, String favourite)
  {
    return createName(favouritesContextPath(username), favourite);
  }
  
  public static String favouriteContextName(String username, String favourite)
  {
    return favouriteContextPath(username, favourite);
  }
  
  public static String autorunActionsContextPath(String username)
  {
    return userChild(username, AUTORUN_CONTEXT_NAME);
  }
  
  public static String autorunActionsContextName(String username)
  {
    return autorunActionsContextPath(username);
  }
  
  public static String autorunActionContextPath(String username, String action)
  {
    return createName(autorunActionsContextPath(username), action);
  }
  
  public static String autorunActionContextName(String username, String action)
  {
    return autorunActionContextPath(username, action);
  }
  
  public static String commonDataContextPath(String username)
  {
    return userChild(username, COMMON_DATA_CONTEXT_NAME);
  }
  
  public static String commonDataContextName(String username)
  {
    return commonDataContextPath(username);
  }
  
  public static String commonTableContextPath(String username, String table)
  {
    return createName(commonDataContextPath(username), table);
  }
  
  public static String commonTableContextName(String username, String table)
  {
    return commonTableContextPath(username, table);
  }
  
  /**
   * A common table of the server rather than of a user.
   */
  public static String globalCommonTableContextName(String table)
  {
    // No user part is added: globalCommonTableContextName("t") gives "common.t", directly under
    // the root.
    return createName(COMMON_DATA_CONTEXT_NAME, table);
  }
  
  public static String modelsContextPath(String username)
  {
    return userChild(username, MODELS_CONTEXT_NAME);
  }
  
  public static String compliancePoliciesContextPath(String username)
  {
    return userChild(username, COMPLIANCE_POLICIES_CONTEXT_NAME);
  }
  
  public static String pluginGlobalConfigContextPath(String pluginId)
  {
    // The plugin id is flattened into one name first, so a dotted id stays one level below
    // plugins: "x.y" gives "plugins.x_y".
    return createName(PLUGINS_CONTEXT_NAME, pluginIdToContextName(pluginId));
  }
  
  public static String pluginGlobalConfigContextName(String pluginId)
  {
    return pluginGlobalConfigContextPath(pluginId);
  }
  
  public static String pluginsUserConfigContextPath(String username)
  {
    return userChild(username, PLUGINS_CONTEXT_NAME);
  }
  
  public static String pluginUserConfigContextPath(String username, String pluginId)
  {
    // The same flattening happens under the user's own plugins context: ("admin", "x.y") gives
    // "users.admin.plugins.x_y".
    return createName(pluginsUserConfigContextPath(username), pluginIdToContextName(pluginId));
  }
  
  // Entity references
  
  /**
   * The group named by an entity reference written as a group name, or null.
   */
  static String groupNameOf(String reference)
  {
    // groupNameOf("#ops") gives "ops"; null or a reference without the prefix gives null, and "#"
    // alone gives an empty group name.
    return reference != null && reference.startsWith(GROUP_NAME_PREFIX) ? reference.substring(GROUP_NAME_PREFIX.length()) : null;
  }
  
  static String groupReference(String group)
  {
    // The inverse of groupNameOf: for any non-null g, groupNameOf(groupReference(g)) gives g back.
    return GROUP_NAME_PREFIX + group;
  }
  
  public static List<String> getParentPaths(String path)
  {
    // Lists ancestors only, root first, without the path itself: "users.admin.devices" gives "",
    // "users", "users.admin", and the root's empty path gives none.
    List<String> res = new LinkedList<String>();
    List<String> parts = splitPath(path);
    for (int i = 0; i < parts.size(); i++)
    {
      // subList(0, i) holds the first i names; at i = 0 it is empty and createName returns the
      // root's empty path.
      res.add(createName(parts.subList(0, i).toArray(new String[i])));
    }
    return res;
  }
}
