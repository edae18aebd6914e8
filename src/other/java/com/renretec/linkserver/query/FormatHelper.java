/*
 * Builds field formats for query output. mergeFormats combines several field formats into one in
 * two passes. The first pass settles a common type. The second folds flags, selection values,
 * defaults, descriptions, help, validators and editor from each format whose name matches the
 * first one. createOutputFormat turns a query's output format string into a TableFormat, or null
 * when there is none.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.datatable.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class FormatHelper
{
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
    // Fresh String objects are compared with ==, so these sentinels mark a conflict without
    // equalling any real value by reference.
    Object NO_DEFAULT_VALUE = new String();
    
    Set<String> descriptions = new LinkedHashSet<String>();
    Set<String> helps = new LinkedHashSet<String>();
    
    List<FieldValidator> validators = null;
    
    String editor = null;
    String NO_EDITOR = new String();
    
    // Any type mismatch makes the merged type 'S'. For example, types I, I, F give I, then I, then
    // 'S'; once the type is 'S', later types keep it 'S'.
    for (FieldFormat ff : ffs)
    {
      if (type == null)
      {
        type = ff.getType();
      }
      else
      {
        if (!type.equals(ff.getType()))
        {
          type = 'S';
          
        }
      }
    }
    
    // The first format fixes the name. Formats whose name differs, ignoring case, are skipped in
    // this pass, although they already took part in the type pass.
    for (FieldFormat ff : ffs)
    {
      if (name == null)
      {
        name = ff.getName();
      }
      else if (!name.equalsIgnoreCase(ff.getName()))
      {
        continue;
      }
      
      // The merged field is nullable only if every matching format is, and readonly or hidden if
      // any one is.
      nullable &= ff.isNullable();
      readonly |= ff.isReadonly();
      hidden |= ff.isHidden();
      extendableSelectionValues &= ff.isExtendableSelectionValues();
      
      if (selectionValues == null)
      {
        selectionValues = ff.getSelectionValues();
      }
      else if (!selectionValues.equals(ff.getSelectionValues()))
      {
        // Differing selection values are merged into one map, and the merged field becomes
        // readonly.
        if (ff.getSelectionValues() != null)
        {
          selectionValues.putAll(ff.getSelectionValues());
        }
        readonly = true;
      }
      
      // A null default, like a null editor or validator list below, counts as not yet set, so a
      // later format's value is taken instead of being treated as a conflict.
      if (defaultValue == null)
      {
        defaultValue = ff.getDefaultValueCopy();
      }
      else if (!defaultValue.equals(ff.getDefaultValue()))
      {
        defaultValue = NO_DEFAULT_VALUE;
      }
      
      
      // The sets keep first-seen order and drop duplicates, so a description shared by two formats
      // appears once.
      descriptions.add(ff.getDescription());
      helps.add(ff.getHelp());
      
      if (validators == null)
      {
        validators = ff.getValidators();
      }
      else if (!validators.equals(ff.getValidators()))
      {
        validators = Collections.emptyList();
      }
      
      if (editor == null)
      {
        editor = ff.getEditor();
      }
      else if (!editor.equals(ff.getEditor()))
      {
        editor = NO_EDITOR;
      }
    }
    
    if (name == null)
      return null;
    
    String description = StringUtils.print(descriptions, ", ", true);
    String help = StringUtils.print(helps, ", ", true);
    
    if (targetName == null)
      targetName = name;
    
    FieldFormat ff = FieldFormat.create(targetName, type);
    ff.setNullable(nullable);
    ff.setReadonly(readonly);
    ff.setHidden(hidden);
    
    ff.setExtendableSelectionValues(extendableSelectionValues);
    
    try
    {
      // Conflicting defaults become null when the field is nullable, and otherwise the new
      // format's own default copy. For example, defaults 5 and 7 with nullable true give null.
      ff.setDefault(defaultValue == NO_DEFAULT_VALUE ? nullable ? null : ff.getDefaultValueCopy() : defaultValue);
    }
    catch (Exception ex)
    {
      // A default whose type differs from the merged type can fail here; the failure is logged and
      // the merge continues.
      Logger.getLogger("ag.queries").warn("Field " + ff.toString() + " seems to have different types, conflict during merge", ex);
    }
    
    ff.setSelectionValues(selectionValues);
    
    // Falls back to the source name when the joined descriptions are empty.
    if (description == null || description.length() == 0)
    {
      ff.setDescription(name);
    }
    else
    {
      ff.setDescription(description);
    }
    
    ff.setHelp(help);
    
    ff.setValidators(validators);
    
    // When editors conflicted, no editor is set.
    if (editor != NO_EDITOR)
    {
      ff.setEditor(editor);
    }
    
    return ff;
  }



  static TableFormat createOutputFormat(String source)
  {
    // Null or empty input means there is no output format.
    if (source == null || source.length() == 0)
    {
      return null;
    }

    return new TableFormat(source, new ClassicEncodingSettings(true));
  }
}
