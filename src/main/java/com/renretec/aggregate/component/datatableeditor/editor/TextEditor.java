/*
 * Edits text cells in a jEdit StandaloneTextArea opened in an OK-cancel dialog from a button in
 * the cell. getTableCellEditorComponent stores the cell text, the field description, and the
 * field's editor options as the editor mode. The text area is created on the first click and
 * reused afterwards. OK copies its text back, and editing is then stopped so the table reads
 * getCellEditorValue.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.util.AncestorAdapter;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.table.TableCellEditor;

import org.gjt.sp.jedit.textarea.StandaloneTextArea;

public class TextEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
  private static final String EDIT = "edit";

  private String text;
  private String mode;
  private final JButton button;
  /**
   * Null until the first click. It is created once and then reused for every cell this editor
   * handles.
   */
  private StandaloneTextArea editor;
  private String description;
  private final DataTableEditor dataTableEditor;

  public TextEditor(DataTableEditor dataTableEditor) {
    this.dataTableEditor = dataTableEditor;
    button = new JButton();
    button.setActionCommand(EDIT);
    button.addActionListener(this);
    button.setBorderPainted(false);
    button.setText(Pres.get().getString("mClickToOpen"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (!"edit".equals(e.getActionCommand())) {
      return;
    }

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The mode only takes effect when the area is created. Later clicks replace just the text,
        // so a different mode from another cell is not applied.
        if (editor == null) {
          editor = com.renretec.aggregate.component.texteditor.TextEditor.createEditor(text, mode);
          editor.setPreferredSize(new Dimension(900, 500));
        } else {
          editor.setText(text);
        }

        // Once the area is in the dialog, focus moves into it.
        editor.addAncestorListener(ancestorAdapter);
        OkCancelDialog dialog = new OkCancelDialog(dataTableEditor.getOwner(), description, true, true);
        dialog.setMainComponent(editor);

        if (dialog.run() == OkCancelDialog.OK_OPTION) {
          text = editor.getText();
        }

        // Also runs on cancel, which commits the unchanged starting text.
        fireEditingStopped(); //Make the renderer reappear.
      }
    });
  }

  @Override
  public Object getCellEditorValue() {
    return text;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    // The cast assumes string cell values.
    text = (String) value;
    FieldFormat ff = dataTableEditor.getDataTable().getFormat().getField(dataTableEditor.convertTableToDataTableField(row, column));
    description = ff.toString();
    // The field's editor options string serves as the mode passed to createEditor.
    mode = ff.getEditorOptions();

    return button;
  }

  AncestorAdapter ancestorAdapter = new AncestorAdapter() {
    @Override
    public void ancestorAdded(AncestorEvent e) {
      // The listener is registered only after the area exists, so editor is non-null here.
      editor.requestFocusInWindow();
    }

  };

}
