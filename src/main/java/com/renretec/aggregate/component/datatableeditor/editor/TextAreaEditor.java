/*
 * Edits long text cells through a button that opens an OK-cancel dialog holding a wrapping 20x100
 * text area in a scroll pane. getTableCellEditorComponent stores the cell text and the field
 * description, and the button handler later reads both. The text is replaced only on OK, then
 * editing is stopped, so the table fetches the result through getCellEditorValue.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.util.AncestorAdapter;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.table.TableCellEditor;

public class TextAreaEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
  private static final int ROWS = 20;
  private static final int COLUMNS = 100;
  private static final String EDIT = "edit";

  /**
   * Holds the cell's value from the start of editing. It changes only when the dialog returns OK.
   */
  private String text;
  private final JButton button;
  private final JTextArea textArea = new JTextArea(ROWS, COLUMNS);
  private String description;

  private final JScrollPane scrollPane = new JScrollPane(textArea);
  private final DataTableEditor dataTableEditor;

  public TextAreaEditor(DataTableEditor dataTableEditor) {
    this.dataTableEditor = dataTableEditor;
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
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
        textArea.setText(text);
        // The listener moves focus into the text area once the area is placed inside the dialog.
        textArea.addAncestorListener(ancestorAdapter);
        // On cancel, text keeps the value the cell had when editing
        // started.
        if (OkCancelDialog.run(dataTableEditor.getOwner(), description, scrollPane, true, true) == OkCancelDialog.OK_OPTION) {
          text = textArea.getText();
        }

        // This runs after cancel too. The table then receives the unchanged starting text.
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
    // The cast assumes cell values are strings. A null value is kept as null.
    text = (String) value;
    // The description comes from the field format of the data-table field mapped from this table
    // cell, and it is passed to the dialog.
    description = dataTableEditor.getDataTable().getFormat().getField(dataTableEditor.convertTableToDataTableField(row, column)).toString();

    return button;
  }

  /**
   * As an instance field initializer, this is set before the constructor body runs.
   */
  AncestorAdapter ancestorAdapter = new AncestorAdapter() {
    @Override
    public void ancestorAdded(AncestorEvent e) {
      textArea.requestFocusInWindow();
    }

  };
}
