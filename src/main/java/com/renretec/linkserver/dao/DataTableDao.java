/*
 * Stores data tables as rows of the Hibernate entity "ag_properties", each keyed by an
 * EntityReference. Fields of type 'A' that are not inline are held as separate Data blocks through
 * the factory's data DAO. A save collects the new table's blocks and, if the format has 'A'
 * fields, deletes stored blocks the new table no longer references. It then writes the remaining
 * blocks, and only then the row. Removal goes the other way: blocks first, because they are found
 * by reading the table, then the row. Context-wide moves and renames are bulk HQL updates on the
 * ag_context and ag_property columns.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.PersistentDataTable;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class DataTableDao extends HibernateDao
{
  public static final String DATABASE_TABLE_NAME = "ag_properties";

  //////////////////
  // Constructors //
  //////////////////

  public DataTableDao(final DaoFactory factory)
  {
    super(factory);
  }

  ///////////////////////////////
  // Interface: Public methods //
  ///////////////////////////////

  public void saveDataTable(final EntityReference key, final DataTable value) throws DaoException
  {
    // Collected before the old table is read, so the id comparison below checks stored blocks
    // against the Data objects of the new value.
    List<Data> blockData = getAttachedDataBlocks(value);

    // Pruning runs only when the format passes hasFields('A'), the same type code
    // getAttachedDataBlocks collects; otherwise old blocks are left as they are.
    if (value.getFormat().hasFields('A'))
    {
      // Remove blocks removed from data table
      try
      {
        DataTable oldValue = getDataTable(key);
        if (oldValue != null)
        {
          List<Data> attGroups = getAttachedDataBlocks(oldValue);

          for (Data d : attGroups)
          {
            // A block without an id was never stored, so there is nothing to delete for it.
            if (d.getId() == null)
            {
              continue;
            }

            boolean found = false;

            // Linear search by id. For example, with stored ids {5, 7} and new ids {5}, block 7
            // gets no match and is deleted, while 5 is kept.
            for (Data d1 : blockData)
            {
              if (d.getId().equals(d1.getId()))
              {
                found = Boolean.TRUE;

                break;
              }
            }

            if (!found)
            {
              Logger.getLogger("ag.database").debug("Data block #" + d.getId() + " not found in new data table (existing blocks: " + StringUtils.print(blockData) + "), deleting");

              getFactory().getDataDao().deleteData(d);
            }
          }
        }
      } catch (Exception ex)
      {
        // Any pruning failure, including one from loading the old table, is only logged, and the
        // save still goes ahead.
        Logger.getLogger("ag.database").error("Error removing old data blocks", ex);
      }
    }

    // Update properties table only if all data blocks have been added successfully.
    saveDataBlocks(blockData);

    PersistentDataTable pp = new PersistentDataTable(key, value);

    this.saveOrUpdate("ag_properties", pp);
  }

  public DataTable getDataTable(final EntityReference key) throws DaoException, ContextException
  {
    // Filters on the key property. When several rows match, only the first is used; when none
    // match, the method returns null.
    List r = this.executeCriteriaSelectQuery(DetachedCriteria.forEntityName("ag_properties").add(Restrictions.eq("key", key)), null);

    if (r.size() < 1)
    {
      Logger.getLogger("ag.database").debug("Data table with key '" + key + "' not found in entity '" + "ag_properties" + "'");

      return null;
    }

    DataTable result = ((PersistentDataTable) r.get(0)).toDataTable();

    return result;
  }

  public void deleteDataTables(final String context) throws DaoException, ContextException
  {
    // Hibernate replaces {alias} with the table alias, so the filter applies to the raw ag_context
    // column and the context is bound as a string parameter.
    List<PersistentDataTable> tables = this.executeCriteriaSelectQuery(DetachedCriteria.forEntityName("ag_properties").add(Restrictions.sqlRestriction("{alias}.ag_context = ?", context, StandardBasicTypes.STRING)), null);

    for (PersistentDataTable t : tables)
    {
      try
      {
        // A table whose blocks cannot be removed is logged and skipped, so its row is still
        // deleted by the bulk delete below.
        DataTable pt = t.toDataTable();
        removeDataBlocks(getAttachedDataBlocks(pt));

      } catch (Exception e)
      {
        Logger.getLogger("ag.database").info("Error removing data blocks associated with data table", e);
      }
    }

    // Runs after the loop, because the blocks can only be found through the rows this statement
    // deletes.
    this.executeHqlUpdateQuery("delete " + "ag_properties" + " where ag_context = ?", context);
  }

  public void removeDataTable(final EntityReference key, final DataTable value) throws DaoException
  {
    try
    {
      try
      {
        // When no value is passed, the stored table is loaded so its blocks can still be found. A
        // failure here is logged and does not stop the row delete.
        DataTable valueToDelete = value != null ? value : getDataTable(key);

        if (valueToDelete != null)
        {
          removeDataBlocks(getAttachedDataBlocks(valueToDelete));
        }

      } catch (Exception e)
      {
        Logger.getLogger("ag.data_table").error("Error removing attached data blocks", e);
      }

      // The row to delete is built from the key and the value passed in, not from the table loaded
      // above.
      PersistentDataTable p = new PersistentDataTable(key, value);

      this.deleteObject("ag_properties", p);
    } catch (Exception e)
    {
      // Every failure in this method reaches the caller as a DaoException whose message is the
      // localized prefix followed by the cause's message.
      throw new DaoException(Lsres.get().getString("daoErrRemovingDataTable") + e.getMessage(), e);
    }
  }

  public void moveDataTables(final String oldContext, final String newContext) throws DaoException
  {
    // Only the rows' context changes. Data blocks are not updated here.
    this.executeHqlUpdateQuery("update " + "ag_properties" + " set ag_context = ? where ag_context = ?", newContext, oldContext);
  }
  
  public void renameDataTables(final String context, final String oldName, final String newName) throws DaoException
  {
    // Renames one property within one context. Rows in other contexts with the same name are not
    // changed.
    this.executeHqlUpdateQuery("update " + "ag_properties" + " set ag_property = ? where ag_context = ? and ag_property = ?", newName, context, oldName);
  }

  /**
   * Walks every record, then every field of that record, and keeps the Data of each non-inline 'A'
   * field in that order. Null values are skipped, so an empty table gives an empty list.
   */
  List<Data> getAttachedDataBlocks(final DataTable t) throws DaoException
  {
    List<Data> result = new LinkedList();

    for (DataRecord rec : t)
    {
      for (FieldFormat ff : rec.getFormat())
      {
        if (ff.getType() == 'A' && !ff.isInlineData())
        {
          Data data = rec.getData(ff.getName());

          if (data != null)
          {
            result.add(data);
          }
        }
      }
    }

    return result;
  }

  private void saveDataBlocks(final List<Data> blocks) throws DaoException
  {
    for (Data b : blocks)
    {
      // Only blocks that carry a payload are written. Clearing the payload afterwards means a
      // second call with the same objects skips them.
      if (b.getData() != null)
      {
        getFactory().getDataDao().saveOrUpdateData(b);

        b.setData(null);
      }
    }
  }

  private void removeDataBlocks(final List<Data> blocks) throws DaoException
  {
    for (Data b : blocks)
    {
      // Only blocks with an id exist in storage; the others have nothing to delete.
      if (b.getId() != null)
      {
        getFactory().getDataDao().deleteData(b);
      }
    }
  }

  public List<DataTable> getAllDataTables() throws DaoException, ContextException
  {
    List<DataTable> result = new LinkedList();

    // Loads every row at once and converts each one to a DataTable.
    List<PersistentDataTable> dataTables = this.executeHqlSelectQuery("select table from " + "ag_properties" + " as table");

    for (PersistentDataTable table : dataTables)
    {
      result.add(table.toDataTable());
    }

    return result;
  }
}
