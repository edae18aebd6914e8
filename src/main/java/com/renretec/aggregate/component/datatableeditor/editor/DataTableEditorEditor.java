/*
 * Edits a cell holding a nested DataTable: the cell shows a button, and clicking it opens a modal
 * dialog around a second DataTableEditor loaded with the cell's table. getTableCellEditorComponent
 * picks the table and the dialog title for the cell, and actionPerformed runs the dialog later on
 * the event queue. An OK result swaps in the nested editor's table before editing is stopped. The
 * dataTable field is the state these steps share, and getCellEditorValue hands it back to the
 * table.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.apache.log4j.Logger;

public class DataTableEditorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private static final String EDIT = "edit";
    private final DataTableEditor parent;
    private final JButton button;
    /**
     * Replaced on each getTableCellEditorComponent call and left unchanged when the dialog is not
     * confirmed, so the table then receives the earlier value.
     */
    private DataTable dataTable = new DataTable();
    private String description;
    /**
     * Created on the first click and reused afterwards; later clicks only replace its table.
     */
    private DataTableEditor dte;

    public DataTableEditorEditor(DataTableEditor parent)
    {
        this.parent = parent;
        button = new JButton();
        button.setActionCommand(EDIT);
        button.addActionListener(this);
        button.setBorderPainted(false);
        button.setText(Pres.get().getString("mClickToOpen"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final String action = e.getActionCommand();

        if (!EDIT.equals(action)) return;

        // Deferred with invokeLater so the modal dialog opens after the button's click has
        // finished processing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (dte == null) {
                    dte = new DataTableEditor(
                            parent.getOwner(),
                            dataTable,
                            parent.getUserSettings(),
                            false, true, false, true);
                    // Gives the nested editor the same context manager as the parent's model.
                    dte.getModel().setContextManager(parent.getModel().getContextManager());
                } else {
                    dte.setDataTable(dataTable);
                }
                DataTableEditorDialog ed =
                        new DataTableEditorDialog(parent.getOwner(), description, true, false, dte);
                // An OK result is taken as confirmation; any other result keeps the previous
                // table but still ends editing.
                if (ed.run() == DataTableEditorDialog.OK_OPTION) {
                    getTableFromDte();
                }
                // Runs for every dialog result, so the table always leaves editing mode and reads
                // getCellEditorValue.
                fireEditingStopped();
            }
        });
    }

    private void getTableFromDte() throws IllegalStateException {
        // Commits any cell still being edited in the nested editor first, so its pending change is
        // part of the table read next.
        dte.stopEditing();
        dataTable = dte.getDataTable();
    }

    public Object getCellEditorValue() {
        return dataTable;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        boolean usingCustomText = false;

        if (value != null) {
            dataTable = (DataTable)value;

            // With a naming expression, the button shows the table's description, cut to 100
            // characters with "..." appended; otherwise the open prompt is set below.
            if (dataTable.getFormat().getNamingExpression() != null) {
                button.setText(StringUtils.truncate(dataTable.getDescription(), 100, "..."));
                usingCustomText = true;
            }
        } else {
            try {
                // A null cell falls back to a copy of the field format's default value, and to an
                // empty table when that is null or the lookup throws.
                dataTable = (DataTable)parent.getDataTable().getFormat(
                        parent.convertTableToDataTableField(row, column)).getDefaultValueCopy();

                if (dataTable == null) {
                    dataTable = new DataTable();
                }
            } catch (Exception ex) {
                Logger.getLogger("ag.data_table_editor").warn("Error getting default data table from format", ex);
                dataTable = new DataTable();
            }
        }

        if (!usingCustomText) {
            button.setText(Pres.get().getString("mClickToOpen"));
        }

        // The field's text form becomes the dialog title in actionPerformed.
        description = parent.getDataTable().getFormat().getField(parent.convertTableToDataTableField(row, column)).
                toString();

        return button;
    }

}
