/*
 * Edits an expression cell as a text field with a "..." button that opens an expression builder
 * dialog. getTableCellEditorComponent loads the cell text and reads the field's editor options for
 * a default context, a default table and extra references. actionPerformed passes these, with the
 * model's context manager and reference resolvers, to the builder, and an OK result writes the
 * built expression back into the text field. Opening the builder does not end editing: the text is
 * committed only through stopCellEditing, which rejects text whose syntax fails to validate.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.gui.dialog.ExpressionBuilderDialog;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorUtils;
import com.renretec.aggregate.component.expressionbuilder.ExpressionBuilder;
import com.renretec.aggregate.component.expressionbuilder.ReferenceListElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.apache.log4j.Logger;

public class ExpressionEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private static final int PREFERRED_WIDTH = 200;
    private static final String EDIT = "edit";
    private final DataTableEditor editor;
    private final ContextManager contextManager;
    /**
     * Starts as the model's context and is overwritten from a cell's editor options; when a cell's
     * format has no editor options, this and defaultTable keep whatever the previous call left.
     */
    private Context defaultContext;
    private DataTable defaultTable;
    private final Map<String, ReferenceResolver> resolvers;
    private final JPanel panel = new JPanel();
    private final JTextField expressionTextField = new JTextField();
    /**
     * Extra references from the current cell's editor options, cleared and refilled on every
     * getTableCellEditorComponent call.
     */
    private final List<ReferenceListElement> editorOptionsReferences = new LinkedList<ReferenceListElement>();
    /**
     * Kept so stopCellEditing can place its error message at the edited cell.
     */
    private int row;
    private int column;

    public ExpressionEditor(DataTableEditor parent, String expression)
    {
        editor = parent;
        contextManager = parent.getModel().getContextManager();
        defaultContext = parent.getModel().getContext();
        resolvers = parent.getModel().getReferenceResolvers();

        expressionTextField.setText(expression);

        panel.setLayout(new BorderLayout());
        panel.add(expressionTextField, BorderLayout.CENTER);

        final JButton button = new JButton();
        panel.add(button, BorderLayout.EAST);
        button.setActionCommand(EDIT);
        button.addActionListener(this);
        button.setBorderPainted(false);
        button.setText("...");

        Dimension d = panel.getPreferredSize();
        // Fixes the width at 200 pixels while keeping the height the layout computed.
        panel.setPreferredSize(new Dimension(PREFERRED_WIDTH, (int) d.getHeight()));
        panel.addFocusListener(new FocusAdapter() {
            // Forwards focus from the panel to the text field so typing goes straight into the
            // expression.
            public void focusGained(FocusEvent e) {
                expressionTextField.requestFocusInWindow();
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        final String action = e.getActionCommand();

        if (!EDIT.equals(action)) return;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                List<ReferenceListElement> references = new LinkedList<ReferenceListElement>();
                // Gives the builder a fresh list filled from the references rather than the field
                // itself.
                references.addAll(editorOptionsReferences);

                OkCancelDialog dial = new ExpressionBuilderDialog(editor.getOwner());

                ExpressionBuilder eb = new ExpressionBuilder(editor.getOwner(),
                        new Expression(expressionTextField.getText()), contextManager, defaultContext, defaultTable,
                        references, resolvers, editor.getUserSettings());
                dial.setMainComponent(eb);

                // Only OK replaces the text; the cell still needs stopCellEditing to commit it.
                if (dial.run() == OkCancelDialog.OK_OPTION) {
                    expressionTextField.setText(eb.getExpression().getText());
                }
            }
        });
    }

    @Override
    public boolean stopCellEditing() {
        Expression expression = new Expression(expressionTextField.getText());

        try {
            // A syntax error shows a message at the cell and returns false, so the table keeps the
            // editor open.
            ExpressionUtils.validateSyntax(expression, false);
        } catch (SyntaxErrorException ex) {
            EditorUtils.showCellError(row, column, ex.getMessage(), panel, editor);

            return false;
        }

        return super.stopCellEditing();
    }

    public Object getCellEditorValue() {
        // The value handed to the table is the raw text, not an Expression object.
        return expressionTextField.getText();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
            int column)
    {
        this.row = row;
        this.column = column;

        expressionTextField.setText(value != null ? value.toString() : "");

        // All this is used in ExpressionBuilder...

        try {
            // Cleared first so references from an earlier cell are not carried over, even when
            // reading the options fails below.
            editorOptionsReferences.clear();

            FieldFormat ff = editor.getOriginalTableModel().getFieldFormat(row, column);
            if (ff != null) {
                if (ff.getEditorOptions() != null) {
                    // The editor options string is turned into a DataTable whose first record
                    // supplies the "context", "table" and "references" fields.
                    DataRecord options = new DataTable(ff.getEditorOptions()).rec();

                    String defaultContextPath = options.getString("context");
                    // A missing path or no context manager sets the default context to null rather
                    // than keeping the model's context.
                    defaultContext = defaultContextPath != null && contextManager != null ?
                            contextManager.get(defaultContextPath) : null;

                    defaultTable = options.getDataTable("table");

                    for (DataRecord rec : options.getDataTable("references")) {
                        String desc = rec.getString("description");

                        // Each record of the "references" table becomes a list entry pairing its
                        // "reference" text with its "description".
                        editorOptionsReferences.add(new ReferenceListElement(
                                new Reference(rec.getString("reference")), desc));
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are only logged; the editor still opens with whatever references were read
            // before the error.
            Logger.getLogger("ag.data_table_editor").warn("Error getting list of additional references", ex);
        }

        expressionTextField.requestFocusInWindow();

        return panel;
    }

}
