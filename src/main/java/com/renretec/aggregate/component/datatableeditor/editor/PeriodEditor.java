/*
 * Edits a time period as a count spinner next to a unit combo box whose units come from the editor
 * options. getTableCellEditorComponent splits the stored number into a unit and a count, and
 * getCellEditorValue joins them back through TimeHelper.convertToMillis. stopCellEditing commits
 * the spinner text and checks the result against the field format before editing may end.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.util.TimeUnit;
import com.renretec.aggregate.common.util.TimeUnitsManager;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableCellEditor;

public class PeriodEditor extends AbstractCellEditor implements TableCellEditor {
    private final DataTableEditor editor;
    private TimeUnitsManager timeUnitsManager;
    private JPanel panel = new JPanel();
    /**
     * Counts range from 0 to Integer.MAX_VALUE in steps of 1.
     */
    private JSpinner count = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    private JComboBox unitsCombo = new JComboBox();
    private int row;
    private int column;

    public PeriodEditor(DataTableEditor editor, boolean renderer, String editorOptions)
    {
        this.editor = editor;
        panel.setLayout(new BorderLayout());
        panel.add(count, BorderLayout.CENTER);
        panel.add(unitsCombo, BorderLayout.EAST);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Forwards focus from the panel to the spinner.
                count.requestFocusInWindow();
            }
        });
        count.setPreferredSize(new Dimension(70, count.getPreferredSize().height));

        if (renderer) {
            // Used as a renderer, the spinner is drawn without its own background.
            count.setOpaque(false);
        }

        // The units offered come from the editor options string given at construction.
        timeUnitsManager = new TimeUnitsManager(editorOptions);

        for (TimeUnit unit : timeUnitsManager.getUnits()) {
            unitsCombo.addItem(unit);
        }
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        this.row = row;
        this.column = column;

        // A null cell is read as a period of 0.
        long newPeriod = (value != null ? Long.parseLong(value.toString()) : 0);

        TimeUnit selectedUnit = timeUnitsManager.selectUnitByPeriod(newPeriod);
        // The count is the period divided by the chosen unit's length and truncated: if a unit of
        // length 60000 is chosen for 150000, the count is 2.
        int period = new Long(newPeriod / selectedUnit.getLength()).intValue();

        count.setValue(period);
        unitsCombo.setSelectedItem(selectedUnit);

        // Pins the minimum size to the preferred size so the spinner and combo box keep their
        // laid-out space.
        panel.setMinimumSize(panel.getPreferredSize());

        return panel;
    }

    @Override
    public boolean stopCellEditing() {
        try {
            // Committing the spinner's current edit, so that the value checked against the field's format is current.

            count.commitEdit();

            Object value = getCellEditorValue();
            FieldFormat ff = editor.getOriginalTableModel().getFieldFormat(row, column);

            if (ff != null) {
                value = ff.checkAndConvertValue(value, true);
            }
        } catch (Exception e) {
            // Any failure, from the spinner commit or the format check, is shown at the cell and
            // keeps the editor open by returning false.
            EditorUtils.showCellError(row, column, e.getMessage(), panel, editor);

            return false;
        }

        return super.stopCellEditing();
    }

    public Object getCellEditorValue() {
        TimeUnit unit = (TimeUnit)unitsCombo.getSelectedItem();

        // Reads the spinner and the selected unit at call time, so the result reflects the last
        // committed spinner value.
        return TimeHelper.convertToMillis(
                Long.parseLong(count.getValue().toString()), unit.getUnit());
    }

}
