/*
 * JSF DataModel over a java.util.List with a current row index: setRowIndex and setWrappedData
 * tell the registered DataModelListeners which row is selected and its entry. The wrapped list is
 * used directly, not copied, so changes made through the caller's list show up here, and
 * getEntries returns a read-only view of it.
 */
package com.renretec.web.model;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.faces.model.DataModel;
import javax.faces.model.DataModelEvent;
import javax.faces.model.DataModelListener;

public class DefaultDataModel<T> extends DataModel
{
   private List<T> entries = new LinkedList<T>();
   /**
    * Starts at 0 and can be -1 for no row; values past the end are allowed but make isRowAvailable
    * false.
    */
   private int rowIndex;
   
   public DefaultDataModel()
   {
      super();
   }
   
   public DefaultDataModel(List<T> entries)
   {
      super();
      setWrappedData(entries);
   }

   public void addEntry(T entry)
   {
      // Null entries are rejected; adding or removing neither moves the row index nor fires an
      // event.
      if (entry == null) throw new NullPointerException();
      entries.add(entry);
   }
   
   public boolean removeEntry(T entry)
   {
      if (entry == null) throw new NullPointerException();
      // Removes only the first equal entry and reports whether one was found.
      return entries.remove(entry);
   }
   
   public void clear()
   {
      entries.clear();
   }
   
   public List<T> getEntries()
   {
      return Collections.unmodifiableList(entries);
   }
   @Override
   public int getRowCount()
   {
      return entries.size();
   }

   @Override
   public Object getRowData()
   {
      // Asking for data on a missing row, e.g. index -1, or index 5 with five entries, throws
      // rather than returning null.
      if (!isRowAvailable())
         throw new IllegalArgumentException("Row isn't availible, index = " + rowIndex);
      return entries.get(rowIndex);
   }

   @Override
   public int getRowIndex()
   {
      return rowIndex;
   }

   @Override
   public List<T> getWrappedData()
   {
      return entries;
   }

   @Override
   public boolean isRowAvailable()
   {
      if (rowIndex >= 0 && rowIndex < entries.size()) return true;
      return false;
   }

   @Override
   public void setRowIndex(int index)
   {
      // Any index from -1 up is stored, even past the end, and listeners are told each time, with
      // a null entry when no row is there.
      if (index < -1) throw new IllegalArgumentException("rowIndex < -1, index = " + index);
      rowIndex = index;
      fireRowSelected();
   }

   @SuppressWarnings("unchecked")
   @Override
   public void setWrappedData(Object obj)
   {
      // The old list is dropped first, so null leaves an empty model; in that case the row index
      // is kept and no event is fired.
      entries = new LinkedList<T>();

      if (obj == null){
         return;
      }

      if (obj instanceof List)
      {
         List<T> ents = (List) obj;
         if (ents.size()>0)
         {
            try
            {
               // Reads the first element into the fresh list as a probe; an exception from that
               // read becomes an IllegalArgumentException, and the probe copy is then cleared and
               // discarded.
               entries.add(ents.get(0));
            }
            catch (Exception ex)
            {
               throw new IllegalArgumentException("DefaultDataModel can not wrap " + obj.getClass() + " object");
            }
            entries.clear();
         }
         // Wraps the caller's list itself and resets the row to 0, the first entry, before telling
         // listeners.
         entries = ents;
         rowIndex = 0;
         fireRowSelected();
      }
      else
         throw new IllegalArgumentException("DefaultDataModel can not wrap " + obj.getClass() + " object");
   }

   protected void fireRowSelected()
   {
      T entry = null;
      if (isRowAvailable())
      {
         entry = entries.size() > 0 ? entries.get(rowIndex) : null;
      }
      DataModelEvent e = new DataModelEvent(this, rowIndex, entry);
      // Listeners are those registered through the inherited DataModel methods; with none, the
      // event is built and nothing else happens.
      DataModelListener[] lst = getDataModelListeners();
      for (int i = 0; i < lst.length; i++)
      {
         DataModelListener l = lst[i];
         l.rowSelected(e);
      }
   }

}
