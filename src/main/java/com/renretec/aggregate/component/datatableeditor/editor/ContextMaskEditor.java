/*
 * Table cell editor for a context path or mask: a ContextMaskSelector text field with a "..."
 * button beside it. The button opens an entity selector dialog; OK copies the chosen context into
 * the field and commits, and any other result cancels. When editing starts on a cell, the editor
 * saves the cell's position, loads its value and reads the allowed context types from the field's
 * editor options. If masks are not allowed, a commit needs the text to resolve to an existing
 * context. When types are listed, that context's type must also derive from one of them.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.gui.dialog.EntitySelectorDialog;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorUtils;
import com.renretec.aggregate.component.entityselector.EntitySelector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

public class ContextMaskEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

  private static final String EDIT = "edit";
  private final DataTableEditor editor;
  private final ContextManager contextManager;
  private final Context defaultContext;
  /**
   * Read from the field's editor options when editing starts on a cell that maps to a field; while
   * null, a commit checks no types.
   */
  private List<String> contextTypes;
  private final JPanel panel = new JPanel();
  private final JButton button = new JButton();
  private final ContextMaskSelector selector;
  
  /**
   * The cell position is saved at editing start, so validation errors are shown against the right
   * cell.
   */
  private int row;
  private int column;
  private final boolean allowMasks;

  public ContextMaskEditor(DataTableEditor parent, String mask, boolean allowMasks, ContextManager cm, CallerController cc) {
    editor = parent;
    this.allowMasks = allowMasks;
    // The context manager and default context come from the parent's model; the cm and cc
    // parameters go only to the selector.
    contextManager = parent.getModel().getContextManager();
    defaultContext = parent.getModel().getContext();
    panel.setLayout(new BorderLayout());
    selector = new ContextMaskSelector(mask, allowMasks, cm, cc);
    panel.add(selector, BorderLayout.CENTER);
    panel.add(button, BorderLayout.EAST);
    button.setActionCommand(EDIT);
    button.addActionListener(this);
    button.setBorderPainted(false);
    button.setText("...");
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (!EDIT.equals(e.getActionCommand())) {
      return;
    }
    
    // Deferred to a later event-queue turn; the dialog result there decides whether editing
    // commits or cancels.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        Context expandedContext = null;
        // A non-empty mask opens the dialog at the context it resolves to, or at none if it
        // doesn't resolve; an empty mask opens it at the default context.
        if (selector.getMaskText() != null && selector.getMaskText().length() > 0) {
          Context con = getSelectedContext();
          expandedContext = con != null ? con : null;
        } else {
          expandedContext = defaultContext != null ? defaultContext : null;
        }

        EntitySelector es = new EntitySelector(editor.getOwner(), contextManager, contextTypes, contextManager.getRoot(), defaultContext, expandedContext,
            true, true, false, false, false, false, true);

        EntitySelectorDialog dial = new EntitySelectorDialog(editor.getOwner(), Cres.get().getString("dteMakeSelection"), false, es);
        // An OK result writes the chosen context path and commits. Any other result cancels
        // editing.
        if (dial.run() == EntitySelectorDialog.OK_OPTION) {
          selector.setMaskText(es.getSelectedReference().getContext());
          stopCellEditing();
        } else {
          cancelCellEditing();
        }
      }
    });
  }
  
  /**
   * Looks the text up from the default context when there is one, and otherwise through the
   * context manager.
   */
  private Context getSelectedContext() {
    if (defaultContext != null) { 
      return defaultContext.get(selector.getMaskText());
    }
    return contextManager.get(selector.getMaskText());
  }
  
  @Override
  public boolean stopCellEditing() {
    // With masks allowed, any text commits without checks.
    if (!allowMasks) {
      Context con = getSelectedContext();
      if (con == null) {
        EditorUtils.showCellError(row, column, Cres.get().getString("conNotAvail") + selector.getMaskText(), panel, editor);
        return false;
      }
      
      if (contextTypes != null) {
        boolean found = false;
        for (String cur : contextTypes) {
          // One listed type from which the context's type derives is enough to pass.
          if (ContextUtils.isDerivedFrom(con.getType(), cur)) {
            found = true;
          }
        }
  
        if (!found) {
          EditorUtils.showCellError(row, column, Cres.get().getString("conIllegalType") + con.getType(), panel, editor);
          return false;
        }
      }
    }
    
    // Only after validation passes does the base class end editing and notify the listeners.
    return super.stopCellEditing();
  }

  @Override
  public Object getCellEditorValue() {
    // The value written back is the selector's text with trailing dots trimmed.
    return selector.getMaskText();
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    this.row = row;
    this.column = column;
    
    // The panel is reused for every cell, so its border is reset each time editing starts.
    panel.setBorder(null);
    setupContextMaskSelector(value != null ? value.toString() : null);
    
    int field = editor.convertTableToDataTableField(row, column);
    // -1 means the cell has no data-table field; contextTypes then keeps its earlier value.
    if (field != -1) {
      FieldFormat ff = editor.getDataTable().getFormat().getField(field);
      contextTypes = StringFieldFormat.decodeMaskEditorOptions(ff.getEditorOptions());
    }
    
    return panel;
  }

  private void setupContextMaskSelector(String mask) {
    selector.setMaskText(mask);
  }
}
