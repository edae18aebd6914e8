/*
 * Describes one event storage table and converts it to and from records of FORMAT. A dedicated
 * storage is built from a context and an event definition: its table is named after them and it
 * copies the definition's persistence options. The record constructor restores the names and
 * persist flags, treating a missing or non-false flag as true. created and deleted are run-time
 * marks kept outside FORMAT. Two storages are equal when their table names are, so collections of
 * storages are keyed by table.
 */
package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.PersistenceBinding;
import com.renretec.aggregate.common.event.PersistenceOptions;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.aggregate.common.util.Util;

import java.util.LinkedList;
import java.util.List;

/**
 * A table events are stored in: the main table, or one dedicated to an event of one context (or
 * of all contexts when the context is null), storing the parts of the event its persistence
 * options name and the key columns of its bindings.
 */
public class EventStorage
{
  public static final String TABLE_PREFIX = "ag_";
  
  /**
   * Longest base name kept before the unique-name step; longer bases are cut to this length.
   */
  private static final int MAX_TABLE_NAME_LENGTH = 27;
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    // Column titles come from the Cres resource strings for table, context and event.
    FORMAT.addField("<table><S><F=R><D=" + Cres.get().getString("table") + ">");
    FORMAT.addField("<context><S><F=NR><D=" + Cres.get().getString("context") + ">");
    FORMAT.addField("<event><S><F=NR><D=" + Cres.get().getString("event") + ">");
    FORMAT.addField("<persistContext><B><A=1>");
    FORMAT.addField("<persistName><B><A=1>");
    FORMAT.addField("<persistCreationtime><B><A=1>");
    FORMAT.addField("<persistExpirationtime><B><A=1>");
    FORMAT.addField("<persistLevel><B><A=1>");
    FORMAT.addField("<persistPermissions><B><A=1>");
    FORMAT.addField("<persistCount><B><A=1>");
    FORMAT.addField("<persistAcknowledgements><B><A=1>");
    FORMAT.addField("<persistEnrichments><B><A=1>");
    FORMAT.addField("<persistFormat><B><A=1>");
    FORMAT.addField("<persistData><B><A=1>");
  }
  
  private String table;
  private String context;
  private String event;
  
  /**
   * Every part of an event is stored unless the options or a record say otherwise.
   */
  private boolean persistContext = true;
  private boolean persistName = true;
  private boolean persistCreationtime = true;
  private boolean persistExpirationtime = true;
  private boolean persistLevel = true;
  private boolean persistPermissions = true;
  private boolean persistCount = true;
  private boolean persistAcknowledgements = true;
  private boolean persistEnrichments = true;
  private boolean persistFormat = true;
  private boolean persistData = true;
  
  /**
   * Bindings are not part of FORMAT, so a storage read from a record starts with an empty list.
   */
  private List<PersistenceBinding> bindings = new LinkedList<PersistenceBinding>();
  
  // Run-time state, not stored in FORMAT: the table exists; the storage is to be dropped
  private boolean created;
  private boolean deleted;
  
  public EventStorage()
  {
  }
  
  /**
   * Sets only the names; every persist flag stays true and the binding list stays empty.
   */
  public EventStorage(String table, String context, String event)
  {
    this.table = table;
    this.context = context;
    this.event = event;
  }
  
  /**
   * A dedicated storage for the event of the context (of all contexts when null), named after
   * them, with the event's persistence options.
   */
  public EventStorage(Context context, EventDefinition def, UniqueNameMaker nameMaker)
  {
    // A null context stores a null path, which toString shows as "*".
    this.context = context != null ? context.getPath() : null;
    this.event = def.getName();
    
    // Example: with no context and event alarmRaised, the base is ag_alarmRaised, and
    // ag_alarmraised after lowering. With a context, its name and an underscore come between the
    // prefix and the event name.
    String base = TABLE_PREFIX + (context != null ? ContextUtils.contextPathToContextName(context.getPath()) + "_" : "") + def.getName();
    base = base.toLowerCase();
    // The base is lowered first, then cut: a 35-character base keeps only its first 27 characters,
    // and two long names sharing that start become equal before nameMaker is applied. Without a
    // name maker, the cut base is used as the table name.
    if (base.length() > MAX_TABLE_NAME_LENGTH)
    {
      base = base.substring(0, MAX_TABLE_NAME_LENGTH);
    }
    this.table = nameMaker != null ? nameMaker.makeUniqueName(base) : base;
    
    // po is used without a null check, so the definition must carry persistence options.
    PersistenceOptions po = def.getPersistenceOptions();
    persistContext = po.isPersistContext();
    persistName = po.isPersistName();
    persistCreationtime = po.isPersistCreationtime();
    persistExpirationtime = po.isPersistExpirationtime();
    persistLevel = po.isPersistLevel();
    persistPermissions = po.isPersistPermissions();
    persistCount = po.isPersistCount();
    persistAcknowledgements = po.isPersistAcknowledgements();
    persistEnrichments = po.isPersistEnrichments();
    persistFormat = po.isPersistFormat();
    persistData = po.isPersistData();
    // Copied into a new list, so later changes to this storage's bindings do not touch the
    // definition's list.
    bindings = new LinkedList<PersistenceBinding>(po.getPersistenceBindings());
  }
  
  /**
   * A storage read from a record of FORMAT.
   */
  public EventStorage(DataRecord rec)
  {
    table = rec.getString("table");
    context = rec.getString("context");
    event = rec.getString("event");
    // flag defaults to true, so a record whose format lacks a persist field restores a storage
    // that stores that part.
    persistContext = flag(rec, "persistContext");
    persistName = flag(rec, "persistName");
    persistCreationtime = flag(rec, "persistCreationtime");
    persistExpirationtime = flag(rec, "persistExpirationtime");
    persistLevel = flag(rec, "persistLevel");
    persistPermissions = flag(rec, "persistPermissions");
    persistCount = flag(rec, "persistCount");
    persistAcknowledgements = flag(rec, "persistAcknowledgements");
    persistEnrichments = flag(rec, "persistEnrichments");
    persistFormat = flag(rec, "persistFormat");
    persistData = flag(rec, "persistData");
  }
  
  /**
   * Writes this storage into a new record of FORMAT.
   */
  public DataRecord toDataRecord()
  {
    // Writes names and flags only; bindings, created and deleted are not written.
    DataRecord rec = new DataRecord(FORMAT);
    rec.setValue("table", table);
    rec.setValue("context", context);
    rec.setValue("event", event);
    rec.setValue("persistContext", persistContext);
    rec.setValue("persistName", persistName);
    rec.setValue("persistCreationtime", persistCreationtime);
    rec.setValue("persistExpirationtime", persistExpirationtime);
    rec.setValue("persistLevel", persistLevel);
    rec.setValue("persistPermissions", persistPermissions);
    rec.setValue("persistCount", persistCount);
    rec.setValue("persistAcknowledgements", persistAcknowledgements);
    rec.setValue("persistEnrichments", persistEnrichments);
    rec.setValue("persistFormat", persistFormat);
    rec.setValue("persistData", persistData);
    return rec;
  }
  
  /**
   * A one-record table of FORMAT describing this storage.
   */
  public DataTable toDataTable()
  {
    SimpleDataTable res = new SimpleDataTable(FORMAT);
    res.addRecord(toDataRecord());
    return res;
  }
  
  /**
   * True unless the format has the field and its value is Boolean.FALSE: a missing field, a null
   * value or TRUE all give true.
   */
  private static boolean flag(DataRecord rec, String field)
  {
    return !rec.getFormat().hasField(field) || !Boolean.FALSE.equals(rec.getValue(field));
  }
  
  public String getTable()
  {
    return table;
  }
  
  public void setTable(String table)
  {
    this.table = table;
  }
  
  public String getContext()
  {
    return context;
  }
  
  public void setContext(String context)
  {
    this.context = context;
  }
  
  public String getEvent()
  {
    return event;
  }
  
  public void setEvent(String event)
  {
    this.event = event;
  }
  
  public List<PersistenceBinding> getBindings()
  {
    // Returns the live list, not a copy, so changes made through it change this storage.
    return bindings;
  }
  
  public void setBindings(List<PersistenceBinding> bindings)
  {
    this.bindings = bindings;
  }
  
  public boolean isCreated()
  {
    return created;
  }
  
  /**
   * Run-time only: nothing in this class sets it, and it is lost when the storage goes through a
   * record.
   */
  public void setCreated(boolean created)
  {
    this.created = created;
  }
  
  public boolean isDeleted()
  {
    return deleted;
  }
  
  public void setDeleted(boolean deleted)
  {
    this.deleted = deleted;
  }
  
  public boolean isPersistContext()
  {
    return persistContext;
  }
  
  public void setPersistContext(boolean persistContext)
  {
    this.persistContext = persistContext;
  }
  
  public boolean isPersistName()
  {
    return persistName;
  }
  
  public void setPersistName(boolean persistName)
  {
    this.persistName = persistName;
  }
  
  public boolean isPersistCreationtime()
  {
    return persistCreationtime;
  }
  
  public void setPersistCreationtime(boolean persistCreationtime)
  {
    this.persistCreationtime = persistCreationtime;
  }
  
  public boolean isPersistExpirationtime()
  {
    return persistExpirationtime;
  }
  
  public void setPersistExpirationtime(boolean persistExpirationtime)
  {
    this.persistExpirationtime = persistExpirationtime;
  }
  
  public boolean isPersistLevel()
  {
    return persistLevel;
  }
  
  public void setPersistLevel(boolean persistLevel)
  {
    this.persistLevel = persistLevel;
  }
  
  public boolean isPersistPermissions()
  {
    return persistPermissions;
  }
  
  public void setPersistPermissions(boolean persistPermissions)
  {
    this.persistPermissions = persistPermissions;
  }
  
  public boolean isPersistCount()
  {
    return persistCount;
  }
  
  public void setPersistCount(boolean persistCount)
  {
    this.persistCount = persistCount;
  }
  
  public boolean isPersistAcknowledgements()
  {
    return persistAcknowledgements;
  }
  
  public void setPersistAcknowledgements(boolean persistAcknowledgements)
  {
    this.persistAcknowledgements = persistAcknowledgements;
  }
  
  public boolean isPersistEnrichments()
  {
    return persistEnrichments;
  }
  
  public void setPersistEnrichments(boolean persistEnrichments)
  {
    this.persistEnrichments = persistEnrichments;
  }
  
  public boolean isPersistFormat()
  {
    return persistFormat;
  }
  
  public void setPersistFormat(boolean persistFormat)
  {
    this.persistFormat = persistFormat;
  }
  
  public boolean isPersistData()
  {
    return persistData;
  }
  
  public void setPersistData(boolean persistData)
  {
    this.persistData = persistData;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof EventStorage))
    {
      return false;
    }
    // Only the table name counts; context, event, flags and bindings are ignored.
    return Util.equals(table, ((EventStorage) obj).table);
  }
  
  @Override
  public int hashCode()
  {
    // Lowers the name before hashing, so names that differ only in case get the same hash.
    return table != null ? table.toLowerCase().hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    // Example: table ag_alarm, context null and event alarm give "ag_alarm (*:alarm)"; with
    // neither context nor event set, only the table name is shown.
    return table + (context != null || event != null ? " (" + (context != null ? context : "*") + ":" + (event != null ? event : "*") + ")" : "");
  }
}
