/*
 * Edits a binary cell: the cell shows a length field beside a button, and clicking the button
 * opens a modal hex editor over a byte array of that length. getTableCellEditorComponent keeps a
 * clone of the cell's Data and fills the length field. actionPerformed resizes the bytes to the
 * requested length, and an OK result stores the edited bytes in the clone, which
 * getCellEditorValue returns once editing stops.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import at.HexLib.library.HexLib;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class HexEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    /**
     * Used when the cell holds no bytes or the typed length cannot be read as a number.
     */
    private static final int DEFAULT_LENGTH = 10;
    private static final String EDIT = "edit";
    private Data data;
    private final JPanel panel;
    private final JTextField length;
    private final JButton button;
    private String description;
    private final DataTableEditor dataTableEditor;
    /**
     * One hex editor component is reused for every dialog this editor opens.
     */
    private final HexLib hexEditor = new HexLib();

    public HexEditor(DataTableEditor dataTableEditor)
    {
        this.dataTableEditor = dataTableEditor;

        hexEditor.setPreferredSize(new Dimension(hexEditor.getPreferredSize().width, 400));

        button = new JButton();
        button.setActionCommand(EDIT);
        button.addActionListener(this);
        button.setBorderPainted(false);
        button.setText(Pres.get().getString("mClickToOpen"));

        length = new JTextField(5);
        JLabel label = new JLabel(Cres.get().getString("length") + ":");
        label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(label, BorderLayout.WEST);
        panel.add(length, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!EDIT.equals(e.getActionCommand())) {
            data.setData(hexEditor.getByteContent());
        } else {
            // The typed length sets the size of the edited array; text that cannot be read as a
            // number falls back to 10.
            Number len = Util.convertToNumber(length.getText(), false, true);

            if (len == null) {
                len = DEFAULT_LENGTH;
            }

            if (data == null) {
                // A null cell gets a zero-filled array of the requested length.
                updateData(new Data(new byte[len.intValue()]));
            } else if (data.getData() == null) {
                data.setData(new byte[len.intValue()]);
            }

            byte[] newData = new byte[len.intValue()];

            // Copies only the overlap, so the array is cut or padded with zeros: 4 bytes with
            // length 10 keep all 4 followed by 6 zeros, while length 2 keeps only the first 2.
            System.arraycopy(data.getData(), 0, newData, 0, Math.min(data.getData().length, newData.length));

            hexEditor.setByteContent(newData);

            OkCancelDialog dialog = new OkCancelDialog(dataTableEditor.getOwner(), description, true, true);
            dialog.setMainComponent(hexEditor);

            if (dialog.run() == OkCancelDialog.OK_OPTION) {
                data.setData(hexEditor.getByteContent());
            }

            // Editing ends whatever the dialog result; after a cancel the stored bytes are left as
            // they were.
            fireEditingStopped();
        }
    }

    @Override
    public Object getCellEditorValue() {
        return data;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        updateData((Data)value);

        description = dataTableEditor.getDataTable().getFormat().getField(
                dataTableEditor.convertTableToDataTableField(row, column)).toString();

        return panel;
    }

    private void updateData(Data data)
    {
        // Stores the result of clone() rather than the passed object; the length field shows the
        // byte count, or 10 when there are no bytes.
        this.data = data != null ? data.clone() : null;

        length.setText(String.valueOf((data != null && data.getData() != null) ? data.getData().length : DEFAULT_LENGTH));
    }

}
