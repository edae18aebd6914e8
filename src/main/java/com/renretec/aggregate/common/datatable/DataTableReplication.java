/*
 * Replicates records from one table into another. copy decides which target record receives each
 * source record, either by equal key values or by row position, then adds or removes target
 * records within the target's limits and hands each pair to copyRecord. copyRecord walks the
 * target's fields and calls back into copy for nested tables whose target format differs. Every
 * overload funnels into the eight-argument copy, with the omitted options switched on and no field
 * filter. Value failures are gathered into one ordered set of messages rather than thrown.
 */
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Copies the values of one table into another of a possibly different format: fields are matched
 * by name and values converted to the target field's class. Records are matched by the target's
 * key fields where it has them, else by position. Values that don't fit are skipped and reported.
 */
public class DataTableReplication
{
  /**
   * All options are on: read-only and not replicated fields are copied, unmatched target records
   * are removed, missing ones are added, and records are matched by key fields.
   */
  public static Set<String> copy(DataTable source, DataTable target)
  {
    return copy(source, target, true, true, true, true, true);
  }
  
  public static Set<String> copy(DataTable source, DataTable target, boolean copyReadOnlyFields)
  {
    return copy(source, target, copyReadOnlyFields, true, true, true, true);
  }
  
  public static Set<String> copy(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatableFields)
  {
    return copy(source, target, copyReadOnlyFields, copyNonReplicatableFields, true, true, true);
  }
  
  public static Set<String> copy(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatableFields, boolean removeRecordsFromTarget)
  {
    return copy(source, target, copyReadOnlyFields, copyNonReplicatableFields, removeRecordsFromTarget, true, true);
  }
  
  public static Set<String> copy(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatableFields, boolean removeRecordsFromTarget, boolean addRecordsToTarget)
  {
    return copy(source, target, copyReadOnlyFields, copyNonReplicatableFields, removeRecordsFromTarget, addRecordsToTarget, true);
  }
  
  public static Set<String> copy(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatableFields, boolean removeRecordsFromTarget, boolean addRecordsToTarget,
      boolean useKeyFields)
  {
    return copy(source, target, copyReadOnlyFields, copyNonReplicatableFields, removeRecordsFromTarget, addRecordsToTarget, useKeyFields, null);
  }
  
  /**
   * Copies only the named fields.
   */
  public static Set<String> copy(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatableFields, boolean removeRecordsFromTarget, boolean addRecordsToTarget,
      Collection<String> fields)
  {
    return copy(source, target, copyReadOnlyFields, copyNonReplicatableFields, removeRecordsFromTarget, addRecordsToTarget, true, fields);
  }
  
  /**
   * Unresizable targets neither gain nor lose records; added records stop at the target's maximum
   * and removal at its minimum.
   */
  public static Set<String> copy(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatableFields, boolean removeRecordsFromTarget, boolean addRecordsToTarget,
      boolean useKeyFields, Collection<String> fields)
  {
    // The linked set keeps messages in the order they first occurred and drops repeated ones.
    Set<String> errors = new LinkedHashSet<String>();
    // A null source or target copies nothing and returns an empty set.
    if (source == null || target == null)
    {
      return errors;
    }
    TableFormat tf = target.getFormat();
    boolean resizable = !tf.isUnresizable();
    List<String> keys = tf.getKeyFields();
    // Key matching needs the target to have key fields and the source to have every one of them.
    // For example, with keys [id, name] and a source lacking name, records are matched by
    // position.
    boolean byKeys = useKeyFields && !keys.isEmpty();
    for (String key : keys)
    {
      if (!source.getFormat().hasField(key))
      {
        byKeys = false;
      }
    }
    
    if (byKeys)
    {
      // Target records already paired with a source record. Membership is by identity, so each
      // target record receives at most one source record, even when two target records hold equal
      // keys.
      List<DataRecord> matched = new ArrayList<DataRecord>();
      for (DataRecord src : source)
      {
        DataRecord tgt = findByKeys(target, src, keys, matched);
        if (tgt == null)
        {
          // An unmatched source record is dropped when adding is off, the target is unresizable,
          // or the target is full. For example, with a maximum of 10 and 10 records present, the
          // record is dropped.
          if (!addRecordsToTarget || !resizable || target.getRecordCount() >= tf.getMaxRecords())
          {
            continue;
          }
          tgt = target.addRecord();
        }
        // A newly added record is marked as matched too, so the removal pass keeps it and later
        // source records cannot pair with it.
        matched.add(tgt);
        errors.addAll(copyRecord(src, tgt, copyReadOnlyFields, copyNonReplicatableFields, fields));
      }
      if (removeRecordsFromTarget && resizable)
      {
        // Walks from the last row so that removing a row does not shift the rows still to be
        // checked, and stops once the minimum is reached. Example: 5 records, minimum 3, unmatched
        // rows 0, 1 and 4. Row 4 is removed, then row 1, leaving 3, so row 0 stays.
        for (int i = target.getRecordCount() - 1; i >= 0 && target.getRecordCount() > tf.getMinRecords(); i--)
        {
          if (!containsSame(matched, target.getRecord(i)))
          {
            target.removeRecord(i);
          }
        }
      }
      return errors;
    }
    
    // Trims the tail down to the source's size, but not below the minimum. Example: a target of 6,
    // a source of 2 and a minimum of 4 leave 4 records; rows 2 and 3 keep their old values.
    if (removeRecordsFromTarget && resizable)
    {
      while (target.getRecordCount() > source.getRecordCount() && target.getRecordCount() > tf.getMinRecords())
      {
        target.removeRecord(target.getRecordCount() - 1);
      }
    }
    // Existing rows are overwritten in order, and rows beyond the target's size are added while
    // allowed. The first row that can be neither reused nor added ends the copy, so the rest of
    // the source is not copied.
    for (int i = 0; i < source.getRecordCount(); i++)
    {
      DataRecord tgt;
      if (i < target.getRecordCount())
      {
        tgt = target.getRecord(i);
      }
      else if (addRecordsToTarget && resizable && target.getRecordCount() < tf.getMaxRecords())
      {
        tgt = target.addRecord();
      }
      else
      {
        break;
      }
      errors.addAll(copyRecord(source.getRecord(i), tgt, copyReadOnlyFields, copyNonReplicatableFields, fields));
    }
    return errors;
  }
  
  private static boolean containsSame(List<DataRecord> records, DataRecord rec)
  {
    for (DataRecord r : records)
    {
      if (r == rec)
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Linear scan of the target for each source record, skipping records already taken. The source
   * key value is passed through QueryCondition.convert with the target key field's format, then
   * compared with equals; a null key matches only a null key.
   */
  private static DataRecord findByKeys(DataTable target, DataRecord src, List<String> keys, List<DataRecord> taken)
  {
    for (DataRecord tgt : target)
    {
      if (containsSame(taken, tgt))
      {
        continue;
      }
      boolean match = true;
      for (String key : keys)
      {
        Object value = QueryCondition.convert(tgt.getFormat(key), src.getValue(key));
        Object existing = tgt.getValue(key);
        if (existing == null ? value != null : !existing.equals(value))
        {
          match = false;
          break;
        }
      }
      if (match)
      {
        return tgt;
      }
    }
    return null;
  }
  
  /**
   * All fields, read-only and not replicated ones included.
   */
  public static Set<String> copyRecord(DataRecord source, DataRecord target)
  {
    return copyRecord(source, target, true, true, null);
  }
  
  public static Set<String> copyRecord(DataRecord source, DataRecord target, boolean copyReadOnlyFields, boolean copyNonReplicatableFields)
  {
    return copyRecord(source, target, copyReadOnlyFields, copyNonReplicatableFields, null);
  }
  
  /**
   * Copies field values by name; read-only and not replicated (F=C) fields only when asked.
   * Nested tables are copied into the target's own nested format.
   */
  public static Set<String> copyRecord(DataRecord source, DataRecord target, boolean copyReadOnlyFields, boolean copyNonReplicatableFields, Collection<String> fields)
  {
    // Only fields of the target's format are visited, so source fields the target lacks are
    // ignored. A field missing from the source leaves the target's value as it was.
    Set<String> errors = new LinkedHashSet<String>();
    for (FieldFormat tff : target.getFormat())
    {
      String name = tff.getName();
      if (fields != null && !fields.contains(name))
      {
        continue;
      }
      if (!source.hasField(name))
      {
        continue;
      }
      if ((tff.isReadonly() && !copyReadOnlyFields) || (tff.isNotReplicated() && !copyNonReplicatableFields))
      {
        continue;
      }
      Object value = source.getValue(name);
      try
      {
        // A nested table is replicated into the target's existing nested format when that format
        // has fields and differs from the source's. The copy runs with removal, adding and key
        // matching on, and its errors are merged into this set. Otherwise a clone is stored, so
        // that the two records don't share one table.
        if (value instanceof DataTable && tff.getType() == FieldFormat.DATATABLE_FIELD)
        {
          DataTable nested = (DataTable) value;
          DataTable existing = target.getDataTable(name);
          if (existing != null && existing.getFormat().getFieldCount() > 0 && !existing.getFormat().equals(nested.getFormat()))
          {
            DataTable copy = new DataTable(existing.getFormat());
            errors.addAll(copy(nested, copy, copyReadOnlyFields, copyNonReplicatableFields, true, true, true, null));
            target.setValue(name, copy);
          }
          else
          {
            target.setValue(name, nested.clone());
          }
        }
        else
        {
          target.setValue(name, value);
        }
      }
      catch (RuntimeException ex)
      {
        // The message starts with the field's description, or its name when there is none. It uses
        // the cause's message when there is a cause, and the remaining fields are still copied.
        errors.add(tff.toString() + ": " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
      }
    }
    return errors;
  }
}
