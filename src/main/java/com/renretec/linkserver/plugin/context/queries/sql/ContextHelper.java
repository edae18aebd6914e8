/*
 * Static helpers that resolve the table format of a context variable or function across all
 * contexts matched by a descriptor, and that look up descriptors, members and definitions by name
 * ignoring case. When a member's declared format is null, its value is fetched through DataPump
 * and stored in the shared DataCache, so the format can be read from the data and the value need
 * not be fetched again. Missing members and unavailable formats become SQLWarnings when a warnings
 * collector is passed, and that context is skipped.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConstruction;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextEntityReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextFunctionReference;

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
   * Returns false as soon as one matched context has a format that does not fix both minimum and
   * maximum records at 1. Contexts whose format cannot be resolved are skipped, so an empty
   * context list, or one with no resolvable formats, yields true.
   */
  public static boolean isSingleRecFormat(ContextDescriptor cd, ContextEntityReference member, DataCache dataCache, SQLWarnings warnings,
      ContextManager contextManager, CallerController callerController) throws ContextException
  {
    if (member == null) { throw new IllegalArgumentException("member is null"); }

    List<Context> contexts = cd.getContexts(contextManager, callerController);
    for (Context context : contexts)
    {
      TableFormat rf = extractTableFormat(context, member, dataCache, warnings, callerController);
      if ((rf == null) || ((rf.getMaxRecords() == 1) && (rf.getMinRecords() == 1)))
      {
        continue;
      }
      else
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Merges the fields of every resolvable format into a map keyed by field name in first-seen
   * order, each entry holding one FieldFormat per distinct type. A field typed differently in two
   * contexts maps to two formats, while a third context repeating either type adds nothing.
   */
  public static Map<String, Set<FieldFormat>> getFieldDefinitions(ContextDescriptor cd, ContextEntityReference member, DataCache dataCache,
      SQLWarnings warnings, ContextManager contextManager, CallerController callerController) throws ContextException
  {
    if (member == null) { throw new IllegalArgumentException("member is null"); }

    List<Context> contexts = cd.getContexts(contextManager, callerController);
    LinkedHashMap<String, Set<FieldFormat>> varDefs = new LinkedHashMap<>();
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

  private static TableFormat extractTableFormat(Context context, ContextEntityReference member, DataCache dataCache, SQLWarnings warnings,
      CallerController callerController)
  {
    TableFormat rf;
    // Functions are described by their output format and variables by their own format. A member
    // absent from this context yields null, with a warning only when warnings is non-null.
    if (member instanceof ContextFunctionReference)
    {
      FunctionDefinition fDef = context.getFunctionDefinition(member.getName());
      if (fDef == null)
      {
        if (warnings != null)
        {
          SQLWarning warning = new SQLWarning(Cres.get().getString("conFuncNotAvail") + member.getName(), SQLWarning.Type.MISSING_CONTEXT_MEMBER,
              context.getPath());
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
          SQLWarning warning = new SQLWarning(Cres.get().getString("conVarNotAvail") + member.getName(), SQLWarning.Type.MISSING_CONTEXT_MEMBER,
              context.getPath());
          warnings.addWarning(warning);
        }
        return null;
      }
      rf = varDef.getFormat();
    }
    // A null declared format is not the end: the value is fetched to learn its format, and
    // dataCache must be non-null on this path.
    if (rf == null)
    {
      // Dynamic format
      rf = getDynamicFormat(context, member, callerController, dataCache, warnings);
    }
    return rf;
  }

  private static TableFormat getDynamicFormat(Context context, ContextEntityReference member, CallerController callerController, DataCache dataCache,
      SQLWarnings warnings)
  {
    DataTable data;
    // has is checked instead of testing get for null because a fetch that returned null is cached
    // too. That way a failed fetch is not repeated for the same context and member.
    if (dataCache.has(context.getPath(), member))
    {
      data = dataCache.get(context.getPath(), member);
    }
    else
    {
      data = DataPump.fetchValue(context, member, callerController, warnings);
      dataCache.put(context.getPath(), member, data); // Cache value - it may be useful later
    }
    
    if (data != null) { return data.getFormat(); }
    
    if (warnings != null)
    {
      SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnFormatNotAvail") + member.getName(), SQLWarning.Type.CONTEXT_STATE,
          context.getPath());
      warnings.addWarning(warning);
    }
    return null;
  }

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
        ffs = new HashSet<>();
        varDefs.put(ff.getName(), ffs);
      }
      //figuring if we have it already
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
   * Returns the first descriptor whose alias matches ignoring case, or null. alias must not be
   * null.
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
   * Returns the descriptor's first member whose name matches ignoring case, or null when none
   * does.
   */
  public static ContextEntityReference getMemberByName(String memberName, ContextDescriptor cd)
  {
    for (ContextEntityReference member : cd.getMembers())
    {
      if (memberName.equalsIgnoreCase(member.getName()))
      {
        return member;
      }
    }
    return null;
  }

  /**
   * Scans the definitions visible through callerController and returns the first whose name
   * matches ignoring case, or null.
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
   * Returns null without calling anything when the context has no function of that name. Otherwise
   * params are built into a table of the function's input format, evaluated with the server's
   * context manager and the given controller. Any construction failure is rethrown as a
   * ContextException keeping the original as its cause.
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
        fp = DataTableConstruction.constructTable(params, fd.getInputFormat(), new Evaluator(Server.getContextManager(), cc), null);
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
   * True when the member's declared format is null, which extractTableFormat treats as a format to
   * be learned from the value. The member must exist in the context.
   */
  public static boolean isNullFormat(Context context, String memberName, boolean isFunction)
  {
    if (isFunction)
    {
      FunctionDefinition fDef = context.getFunctionDefinition(memberName);
      return fDef.getOutputFormat() == null;
    }
    else
    {
      VariableDefinition vDef = context.getVariableDefinition(memberName);
      return vDef.getFormat() == null;
    }
  }

}
