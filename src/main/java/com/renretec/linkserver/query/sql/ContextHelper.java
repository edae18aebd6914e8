/*
 * Static helpers the SQL layer uses to learn the shape of context members named in a query. A
 * context mask is expanded to the matching contexts, and in each one the named variable or
 * function is looked up. Its declared format is used; when that format is null, the member is read
 * or called to take the format from real data, and the data is kept in the DataCache. Missing
 * members, failing getters and unknown formats become SQLWarnings when a collector is given, and
 * such contexts are skipped. Other helpers find descriptors, members and variable definitions by
 * case-insensitive name, and call functions with parameters built from a list.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.query.sql.model.ContextDescriptor;
import com.renretec.linkserver.query.sql.model.ContextMemberReference;
import com.renretec.linkserver.query.sql.model.FunctionMemberReference;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

abstract class ContextHelper
{
  private static Logger logger = Logger.getLogger(ContextHelper.class);

  /**
   * Returns false as soon as one matched context has a format other than exactly one record (min
   * and max both 1). Contexts with no usable format are skipped, so a mask matching nothing, or
   * only such contexts, gives true.
   */
  public static boolean isSingleRecFormat(String contextMask, ContextMemberReference member, DataCache dataCache, SQLWarnings warnings, CallerController callerController) throws ContextException
  {
    if (contextMask == null)
    {
      throw new IllegalArgumentException("contextMask is null");
    }
    
    if (member == null)
    {
      throw new IllegalArgumentException("member is null");
    }
    
    List<Context> contexts = ContextUtils.expandMaskToContexts(contextMask, Server.getContextManager(), callerController);

    for (Context context : contexts)
    {
      TableFormat rf = extractTableFormat(context, member, dataCache, warnings, callerController);
      if (rf == null)
      {
        continue;
      }
      if (!(rf.getMaxRecords() == 1 && rf.getMinRecords() == 1))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Merges the fields of every matched context's format into a map from field name to formats,
   * kept in the order names are first met. Example: if two contexts both have field city but of
   * two different types, city maps to a set of two formats.
   */
  public static Map<String, Set<FieldFormat>> getFieldDefinitions(String contextMask, ContextMemberReference member, DataCache dataCache, SQLWarnings warnings, CallerController callerController) throws ContextException
  {
    if (contextMask == null)
    {
      throw new IllegalArgumentException("contextMask is null");
    }
    
    if (member == null)
    {
      throw new IllegalArgumentException("member is null");
    }
    
    List<Context> contexts = ContextUtils.expandMaskToContexts(contextMask, Server.getContextManager(), callerController);
    LinkedHashMap<String, Set<FieldFormat>> varDefs = new LinkedHashMap<String, Set<FieldFormat>>();

    for (Context context : contexts)
    {
      TableFormat rf = extractTableFormat(context, member, dataCache, warnings, callerController);
      if (rf == null)
      {
        continue;
      }

      extractFieldFormats(varDefs, rf);
    }
    return varDefs;
  }

  /**
   * The reference's class decides the kind: a FunctionMemberReference uses the function's output
   * format, anything else the variable's format. A missing definition yields a warning and null.
   */
  private static TableFormat extractTableFormat(Context context, ContextMemberReference member, DataCache dataCache,
      SQLWarnings warnings, CallerController callerController)
  {
    TableFormat rf;
    boolean isFunction = member instanceof FunctionMemberReference;
    if (isFunction)
    {
      FunctionDefinition fDef = context.getFunctionDefinition(member.getName());
      if (fDef == null)
      {
        if (warnings != null)
        {
          SQLWarning warning = new SQLWarning(Cres.get().getString("conFuncNotAvail") + member.getName(), SQLWarning.Type.MISSING_CONTEXT_MEMBER, context.getPath());
          warnings.addWarning(warning);
        }
        return null;
      }
      rf = fDef.getOutputFormat();
    }
    else
    {
      VariableDefinition varDef = context.getVariableDefinition(member.getName());
      if (varDef == null)
      {
        if (warnings != null)
        {
          SQLWarning warning = new SQLWarning(Cres.get().getString("conVarNotAvail") + member.getName(), SQLWarning.Type.MISSING_CONTEXT_MEMBER, context.getPath());
          warnings.addWarning(warning);
        }
        return null;
      }
      rf = varDef.getFormat();
    }
    // A declared null format means the shape is known only from data, so the member is fetched.
    if (rf == null)
    {
      rf = getDynamicFormat(member, dataCache, warnings, callerController, isFunction, context);
    }
    return rf;
  }

  /**
   * A format found in the cache is taken first, but the member is still read afterwards. If that
   * read succeeds, its format replaces the cached one and the cache entry is overwritten.
   */
  private static TableFormat getDynamicFormat(ContextMemberReference member, DataCache dataCache, SQLWarnings warnings, CallerController callerController,
      boolean isFunction, Context context)
  {
    TableFormat rf = null;

    if (dataCache.get(context.getPath(), member) != null)
    {
      rf = dataCache.get(context.getPath(), member).getFormat();
    }

    DataTable data = null;
    try
    {
      if (isFunction)
      {
        FunctionMemberReference fRef = (FunctionMemberReference) member;
        data = ContextHelper.callFunction(context, member.getName(), fRef.getParameters(), callerController);
      }
      else if (context.getVariableDefinition(member.getName()) != null)
      {
        data = context.getVariable(member.getName(), callerController);
      }
    }
    catch (Exception ex)
    {

      // The exception is not rethrown; it becomes a warning carrying the cause. Because data then
      // stays null, a second warning about the missing format is also added below.
      if (warnings != null)
      {
        SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnGetterException") + member.getName(), SQLWarning.Type.GETTER_EXCEPTION, context.getPath());
        warning.setCause(ex);
        warnings.addWarning(warning);
      }

    }

    if (data != null)
    {
      rf = data.getFormat();
      dataCache.put(context.getPath(), member, data);
    }
    else if (warnings != null)
    {
      SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnFormatNotAvail") + member.getName(), SQLWarning.Type.CONTEXT_STATE, context.getPath());
      warnings.addWarning(warning);
    }
    return rf;
  }

  /**
   * A field's format is added only if no format of the same type is already stored under that
   * name, so each set holds at most one format per type.
   */
  private static void extractFieldFormats(LinkedHashMap<String, Set<FieldFormat>> varDefs, TableFormat rf)
  {
    if (rf == null)
    {
      logger.debug("Found dynamic table format - skipping now");
      return;
    }

    List<FieldFormat> fieldFormats = rf.getFields();

    for (FieldFormat ff : fieldFormats)
    {
      Set<FieldFormat> ffs;
      if (varDefs.containsKey(ff.getName()))
      {
        ffs = varDefs.get(ff.getName());
      }
      else
      {
        ffs = new HashSet<FieldFormat>();
        varDefs.put(ff.getName(), ffs);
      }

      boolean isNewFormat = true;
      for (FieldFormat existingFieldFormat : ffs)
      {
        if (existingFieldFormat.getType() == ff.getType())
        {
          isNewFormat = false;
          break;
        }
      }

      if (isNewFormat)
      {
        ffs.add(ff);
      }
    }
  }

  /**
   * Alias match ignores case, and the first matching descriptor wins; null if none matches.
   */
  public static ContextDescriptor getContextDescriptorByAlias(String alias, List<ContextDescriptor> descriptors)
  {
    for (ContextDescriptor cd : descriptors)
    {
      if (alias.equalsIgnoreCase(cd.getAlias()))
      {
        return cd;
      }
    }

    return null;
  }

  /**
   * Same case-insensitive first-match rule as for aliases, over the descriptor's member
   * references.
   */
  public static ContextMemberReference getMemberByName(String memberName, ContextDescriptor cd)
  {
    for (ContextMemberReference member : cd.getMembers())
    {
      if (memberName.equalsIgnoreCase(member.getName()))
      {
        return member;
      }
    }

    return null;
  }

  /**
   * Scans the definitions visible to the given caller with a case-insensitive name match, unlike
   * the direct getVariableDefinition lookups above. Returns null when none matches.
   */
  public static VariableDefinition getVariableDefByName(CallerController callerController, String memberName, Context context)
  {
    VariableDefinition varDef = null;
    List<VariableDefinition> varDefs = context.getVariableDefinitions(callerController);
    for (VariableDefinition currVarDef : varDefs)
    {
      if (memberName.equalsIgnoreCase(currVarDef.getName()))
      {
        varDef = currVarDef;
        break;
      }
    }
    return varDef;
  }

  /**
   * Returns null with no warning when the function is not defined. Otherwise the input table is
   * built from params against the function's input format, using an Evaluator bound to the
   * server's context manager and this caller. Construction errors are rewrapped as
   * ContextException.
   */
  public static DataTable callFunction(Context context, String name, List params, CallerController cc) throws ContextException
  {
    DataTable data = null;
    FunctionDefinition fd = context.getFunctionDefinition(name);
    if (fd != null)
    {
      DataTable fp;
      try
      {
        fp = ContextUtils.constructTable(params, fd.getInputFormat(), new Evaluator(Server.getContextManager(), cc), null);
      }
      catch (Exception ex)
      {
        throw new ContextException(ex.getMessage(), ex);
      }
      data = context.callFunction(name, cc, fp);
    }
    return data;
  }

  /**
   * True when the declared output or variable format is null, i.e. the shape must come from data.
   */
  public static boolean isNullFormat(Context context, String memberName, boolean isFunction)
  {
    if (isFunction)
    {
      FunctionDefinition fDef = context.getFunctionDefinition(memberName);
      if (fDef.getOutputFormat() == null)
      {
        return true;
      }
      return false;
    }
    else
    {
      VariableDefinition vDef = context.getVariableDefinition(memberName);
      if (vDef.getFormat() == null)
      {
        return true;
      }
      return false;
    }
  }
}
