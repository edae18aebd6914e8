/*
 * Keeps an ordered list of entity references that converts to and from a two-field table of
 * strings, with context first and entity second. Building from a table reads those fields from
 * each record. toDataTable writes one record per reference in list order, so the two convert back
 * and forth. clone copies each reference as well as the list.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A list of entity references; as a table, one record per reference with the context path (or
 * mask) and the entity name.
 */
public class EntityList extends LinkedList<EntityReference>
{
  public static final String FIELD_CONTEXT = "context";
  public static final String FIELD_ENTITY = "entity";
  
  /**
   * Shared by every list and filled once by the static block.
   */
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField("<" + FIELD_CONTEXT + "><S>");
    FORMAT.addField("<" + FIELD_ENTITY + "><S>");
  }
  
  public EntityList()
  {
  }
  
  public EntityList(String context, String entity)
  {
    // Starts with exactly one reference.
    add(new EntityReference(context, entity));
  }
  
  public EntityList(EntityReference reference)
  {
    add(reference);
  }
  
  public EntityList(Collection<EntityReference> references)
  {
    super(references);
  }
  
  /**
   * Reads the references from a table with the context and entity fields; a null table gives an
   * empty list.
   */
  public EntityList(DataTable table)
  {
    if (table == null)
    {
      return;
    }
    for (DataRecord rec : table)
    {
      add(new EntityReference(rec.getString(FIELD_CONTEXT), rec.getString(FIELD_ENTITY)));
    }
  }
  
  public boolean add(String context, String entity)
  {
    return add(new EntityReference(context, entity));
  }
  
  /**
   * Returns this list itself, so changes to the result change the list.
   */
  public List<EntityReference> getEntities()
  {
    return this;
  }
  
  public DataTable toDataTable()
  {
    DataTable table = new SimpleDataTable(FORMAT);
    for (EntityReference ref : this)
    {
      DataRecord rec = table.addRecord();
      rec.setValue(FIELD_CONTEXT, ref.getContext());
      rec.setValue(FIELD_ENTITY, ref.getEntity());
    }
    return table;
  }
  
  /**
   * A copy holding copies of the references.
   */
  @Override
  public EntityList clone()
  {
    // Built fresh rather than with the inherited LinkedList clone, so each reference is copied
    // instead of shared.
    EntityList res = new EntityList();
    for (EntityReference ref : this)
    {
      res.add(ref.clone());
    }
    return res;
  }
}
