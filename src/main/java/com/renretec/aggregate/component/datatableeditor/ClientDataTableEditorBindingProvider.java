/*
 * Connects a DataTableEditor to the binding logic of its base class: a Swing table-model listener
 * turns edited and inserted cells into processBindings calls, and the protected methods carry
 * binding results back into the editor. The listener sits on the editor's original table model
 * only while at least one reference listener is registered. Most writes to the editor are queued
 * with SwingUtilities.invokeLater, so they run on the event dispatch thread whatever thread calls
 * them.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.common.binding.BindingException;
import com.renretec.aggregate.common.binding.ReferenceListener;
import com.renretec.aggregate.common.binding.ReferenceWriter;
import com.renretec.aggregate.common.datatable.AbstractDataTableEditorBindingProvider;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;

import java.awt.Cursor;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ClientDataTableEditorBindingProvider extends AbstractDataTableEditorBindingProvider implements ReferenceWriter {
  
  public DataTableEditor editor;
  
  /**
   * A single listener instance, so the object that was added is the same one later removed from
   * the table model.
   */
  private final TableModelListener tableModelListener = new BindingModelListener();
  
  public ClientDataTableEditorBindingProvider(DataTableEditor editor) {
    super(editor.getModel());
    this.editor = editor;
  }
  
  protected void packEditor() {
    editor.pack();
  }
  
  protected void updateEditor() {
    editor.updateState();
  }
  
  protected void fireCellUpdated(final int mcol, final int mrow) {
    // Only the model notification is deferred to the event thread, and the arguments are swapped
    // into the row-then-column order fireTableCellUpdated expects.
    SwingUtilities.invokeLater(new Runnable() {
      
      @Override
      public void run() {
        editor.getOriginalTableModel().fireTableCellUpdated(mrow, mcol);
      }
    });
    editor.stopEditing();
  }
  
  protected void fireTableUpdated() {
    SwingUtilities.invokeLater(new Runnable() {
      
      @Override
      public void run() {
        // The visible field mapping is rebuilt before the structure event, because the table model
        // derives its row and column counts from that mapping.
        editor.getModel().updateVisibleFieldMapping();
        editor.getOriginalTableModel().fireTableStructureChanged();
        editor.pack();
      }
    });
  }
  
  protected void setValue(Object value, int mcol, int mrow) {
    // Passing false hides error dialogs: failures are logged and the write simply returns false.
    // Unlike the other writes, this one is not queued and runs on the calling thread.
    editor.getOriginalTableModel().setValueAt(value, mrow, mcol, false);
  }
  
  protected void setEditorEnabled(final boolean enabled) {
    SwingUtilities.invokeLater(new Runnable() {
      
      @Override
      public void run() {
        editor.setReadOnly(!enabled);
      }
    });
  }
  
  protected void setTable(final DataTable table) {
    SwingUtilities.invokeLater(new Runnable() {
      
      @Override
      public void run() {
        editor.setDataTable(table);
      }
    });
  }
  
  @Override
  public void addReferenceListener(Reference ref, ReferenceListener listener) throws BindingException {
    // Checked before delegating, so the table listener is added once, when the first reference
    // listener arrives; removal below mirrors this after the last one leaves.
    if (getListeners().size() == 0) {
      editor.getOriginalTableModel().addTableModelListener(tableModelListener);
    }
    
    super.addReferenceListener(ref, listener);
  }
  
  @Override
  public void removeReferenceListener(ReferenceListener listener) {
    super.removeReferenceListener(listener);
    
    if (getListeners().size() == 0) {
      editor.getOriginalTableModel().removeTableModelListener(tableModelListener);
    }
  }
  
  /**
   * Shows a wait cursor and flags the model as processing bindings; stopBindingsProcessing undoes
   * the same steps in reverse order, so the two are meant to be paired.
   */
  protected void startBindingsProcessing() {
    editor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    editor.getModel().setProcessingBindings(true);
    editor.updateState();
  }
  
  protected void stopBindingsProcessing() {
    editor.getModel().setProcessingBindings(false);
    editor.updateState();
    editor.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
  
  private class BindingModelListener implements TableModelListener {
    
    @Override
    public void tableChanged(TableModelEvent e) {
      // Only update and insert events run bindings; deletions are ignored. The inserted flag is
      // passed through to processBindings.
      boolean updated = e.getType() == TableModelEvent.UPDATE;
      boolean inserted = e.getType() == TableModelEvent.INSERT;
      
      if (updated || inserted) {
        for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
          final int record = editor.getModel().convertModelToDataTableRecord(i, e.getColumn());
          
          // A whole-row event reports column -1, the value shared by HEADER_ROW and ALL_COLUMNS;
          // such events run bindings for every field of the record, while a single-cell event runs
          // them only for its mapped field.
          if (e.getColumn() != TableModelEvent.HEADER_ROW) {
            final int field = editor.getModel().convertModelToDataTableField(i, e.getColumn());
            
            if (field != -1) {
              processBindings(field, record, inserted);
            }
          } else if (record != -1) {
            for (int j = 0; j < editor.getDataTable().getFieldCount(); j++) {
              processBindings(j, record, inserted);
            }
          }
        }
      }
    }
  }
}
