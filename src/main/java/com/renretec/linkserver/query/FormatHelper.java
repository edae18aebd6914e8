/*
 * Merges several field formats into a single field format, and builds table formats either from an
 * encoded string or from an existing data table. Both methods are static and keep no state.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FormatHelper
{
  
  /**
   * Makes two passes. The first fixes the type over all formats. The second merges the other
   * attributes, using only formats whose name matches the first one, ignoring case.
   */
  public static FieldFormat mergeFormats(String targetName, Collection<FieldFormat> ffs)
  {
    String name = null;
    Character type = null;
    
    boolean nullable = true;
    boolean readonly = false;
    boolean hidden = false;
    boolean extendableSelectionValues = true;
    Map<Object, String> selectionValues = null;
    Object defaultValue = null;
    // Sentinels are fresh objects, so they are told apart from real values by identity (==) rather
    // than by equals.
    Object NO_DEFAULT_VALUE = new String();
    
    Set<String> descriptions = new LinkedHashSet<String>();
    Set<String> groups = new LinkedHashSet<String>();
    Set<String> helps = new LinkedHashSet<String>();
    List<FieldValidator> validators = new LinkedList<FieldValidator>();
    
    String editor = null;
    String NO_EDITOR = new String();
    
    for (FieldFormat ff : ffs)
    {
      if (type == null)
      {
        type = ff.getType();
      }
      else if (!type.equals(ff.getType()))
      {
        // Any disagreement falls back to 'S'; for example, types I, I, L give S. Formats with a
        // different name still count here.
        type = 'S';
      }
    }
    
    for (FieldFormat ff : ffs)
    {
      if (name == null)
      {
        name = ff.getName(); // Inheriting name of first format
      }
      else if (!name.equalsIgnoreCase(ff.getName()))
      {
        // A format with a different name contributes nothing to the merged attributes.
        continue;
      }
      
      // The merged field is nullable only if every matching format is nullable, and it is readonly
      // or hidden if any matching format is.
      nullable &= ff.isNullable();
      readonly |= ff.isReadonly();
      hidden |= ff.isHidden();
      extendableSelectionValues &= ff.isExtendableSelectionValues();
      
      if (ff.hasSelectionValues())
      {
        // Selection values survive only when ffs holds exactly one format; with more, the field is
        // made readonly instead. The size counts all formats, not only the ones whose names match.
        if (ffs.size() > 1)
        {
          readonly = true;
        }
        else
        {
          selectionValues = ff.getSelectionValues();
        }
      }
      
      if (defaultValue == null)
      {
        defaultValue = ff.getDefaultValueCopy();
      }
      else if (!defaultValue.equals(ff.getDefaultValue()))
      {
        // Any default that differs from the first one marks the default as conflicting; the
        // conflict is resolved below when the field is built.
        defaultValue = NO_DEFAULT_VALUE;
      }
      
      descriptions.add(ff.getDescription());
      groups.add(ff.getGroup());
      helps.add(ff.getHelp());
      
      if (ff.getValidators().size() > 0)
      {
        // Validators follow the same rule as selection values: they are kept for a single format
        // and emptied when there are several.
        if (ffs.size() > 1)
        {
          validators = Collections.emptyList();
        }
        else
        {
          validators = ff.getValidators();
        }
      }
      
      if (editor == null)
      {
        editor = ff.getEditor();
      }
      else if (!editor.equals(ff.getEditor()))
      {
        // When editors disagree, no editor is set on the merged field.
        editor = NO_EDITOR;
      }
    }
    
    if (name == null)
    {
      // Name is null here when ffs is empty. Returning now also avoids unboxing a null type below.
      return null; // Name is mandatory
    }
    
    // Duplicates are already removed by the sets, so descriptions "Temp", "Temp" and "Level" join
    // as "Temp, Level". The group is taken from the first format that was merged.
    String description = StringUtils.print(descriptions, ", ", true);
    String help = StringUtils.print(helps, ", ", true);
    String group = groups.isEmpty() ? "" : groups.iterator().next();
    
    if (targetName == null)
    {
      // Without a target name, the merged field takes the first format's name.
      targetName = name;
    }
    
    FieldFormat ff = FieldFormat.create(targetName, type.charValue());
    ff.setNullable(nullable);
    ff.setReadonly(readonly);
    ff.setHidden(hidden);
    ff.setExtendableSelectionValues(extendableSelectionValues);
    
    try
    {
      // On a conflict, a nullable field gets a null default, and a non-nullable one keeps a copy
      // of the default of the freshly created field. If setting the default fails, it is logged
      // and the created default stays.
      ff.setDefault(defaultValue == NO_DEFAULT_VALUE ? nullable ? null : ff.getDefaultValueCopy() : defaultValue);
    }
    catch (Exception ex)
    {
      Log.QUERIES.warn("Field " + ff.toString() + " seems to have different types, conflict during merge", ex);
    }
    
    ff.setSelectionValues(selectionValues);
    
    if (description == null || description.length() == 0)
    {
      // An empty joined description falls back to the field name.
      ff.setDescription(name);
    }
    else
    {
      ff.setDescription(description);
    }
    
    ff.setHelp(help);
    
    ff.setValidators(validators);
    
    if (!(editor == NO_EDITOR))
    {
      ff.setEditor(editor);
    }
    
    ff.setGroup(group);
    
    return ff;
  }
  
  public static TableFormat createOutputFormat(String source)
  {
    // A null or empty string gives null; otherwise the string is parsed with classic encoding
    // settings.
    return source == null || source.length() == 0 ? null : new TableFormat(source, new ClassicEncodingSettings(true));
  }
  
  public static TableFormat createOutputFormat(DataTable source) throws ContextException
  {
    // A null table gives null; otherwise the format is built from the table's contents.
    return source == null ? null : DataTableBuilding.createTableFormat(source);
  }
}
