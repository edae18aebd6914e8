/*
 * Edits a target or activator reference in a table cell, using a text field plus a "..." button.
 * The button opens a dialog around a TargetBuilder or ActivatorBuilder, seeded with the field's
 * current text, default context and default table. On OK, the builder's reference image is written
 * back into the field. getTableCellEditorComponent must run before the button is used, because it
 * loads the cell value and refreshes the default context and table from the cell's editor options.
 * getCellEditorValue then simply returns whatever the text field holds.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.expressionbuilder.ActivatorBuilder;
import com.renretec.aggregate.component.expressionbuilder.TargetBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

import org.apache.log4j.Logger;

public class TargetActivatorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
  private static final int PREFERRED_WIDTH = 200;

  /**
   * Action command of the "..." button. actionPerformed compares against the same literal.
   */
  private static final String EDIT = "edit";
  private final DataTableEditor editor;
  private final Mode mode;
  private final ContextManager contextManager;
  /**
   * Starts as the model's context. It is replaced per cell from the "context" editor option and
   * may become null.
   */
  private Context defaultContext;
  /**
   * Stays null until a cell's editor options supply a "table" value.
   */
  private DataTable defaultTable;

  /**
   * Chooses which builder the dialog hosts: ActivatorBuilder for ACTIVATOR, TargetBuilder
   * otherwise.
   */
  public enum Mode {
    TARGET, ACTIVATOR
  }

  /**
   * One shared panel serves as the editor component for every cell.
   */
  private final JPanel panel = new JPanel();
  private final JTextField expressionTextField = new JTextField();

  private int row;
  private int column;

  /**
   * The expression only seeds the text field. Each call to getTableCellEditorComponent overwrites
   * it with the cell's value.
   */
  public TargetActivatorEditor(DataTableEditor parent, String expression, Mode mode) {
    this.editor = parent;
    this.mode = mode;
    this.contextManager = editor.getModel().getContextManager();
    this.defaultContext = parent.getModel().getContext();
    expressionTextField.setText(expression);
    panel.setLayout(new BorderLayout());
    panel.add(expressionTextField, BorderLayout.CENTER);
    JButton button = new JButton();
    panel.add(button, BorderLayout.EAST);

    button.setActionCommand(EDIT);
    button.addActionListener(this);
    button.setBorderPainted(false);
    button.setText("...");

    Dimension d = panel.getPreferredSize();
    // Fixes the width at 200 pixels while keeping the layout's natural height.
    panel.setPreferredSize(new Dimension(PREFERRED_WIDTH, d.height));

    // Focus given to the panel is passed on to the text field, so keystrokes land in the
    // expression.
    panel.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        expressionTextField.requestFocusInWindow();
      }
    });
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only the button's own command opens the builder.
    if (!"edit".equals(e.getActionCommand())) {
      return;
    }

    // Building and showing the dialog is deferred to a later event-dispatch pass, after the click
    // has been handled.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        TargetBuilder builder;
        // Both builders get identical arguments, including the default context and table last set
        // by getTableCellEditorComponent.
        if (Mode.ACTIVATOR.equals(mode)) {
          builder = new ActivatorBuilder(editor.getOwner(), new Reference(expressionTextField.getText()), contextManager, defaultContext, defaultTable, editor.getUserSettings(), editor.getModel().getReferenceResolvers());
        } else {
          builder = new TargetBuilder(editor.getOwner(), new Reference(expressionTextField.getText()), contextManager, defaultContext, defaultTable, editor.getUserSettings(), editor.getModel().getReferenceResolvers());
        }
        OkCancelDialog dial = new TargetActivatorDialog(editor.getOwner(), builder);

        // On cancel the text field keeps its previous expression.
        if (dial.run() == OkCancelDialog.OK_OPTION) {
          expressionTextField.setText(builder.getReference().getImage());
        }
      }
    });
  }

  /**
   * Returns the text as it stands, whether typed directly or filled in from the builder dialog.
   */
  @Override
  public Object getCellEditorValue() {
    return expressionTextField.getText();
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    this.row = row;
    this.column = column;
    panel.setBorder(new LineBorder(Color.BLACK));
    // A null cell value appears as an empty field.
    expressionTextField.setText((value != null) ? value.toString() : "");

    try {
      // The editor options are parsed as a DataTable, and its first record supplies "context" and
      // "table". With a path and a context manager, defaultContext becomes
      // contextManager.get(path); a missing path makes it null. When the format or its options are
      // null, both defaults keep the values from the previous cell.
      FieldFormat ff = editor.getOriginalTableModel().getFieldFormat(row, column);
      if (ff != null && ff.getEditorOptions() != null) {
        DataRecord options = new DataTable(ff.getEditorOptions()).rec();
        String defaultContextPath = options.getString("context");
        defaultContext = defaultContextPath != null && contextManager != null ? contextManager.get(defaultContextPath) : null;
        defaultTable = options.getDataTable("table");
      }
    } catch (Exception ex) {
      // Any failure is only logged. The panel is still returned, and the defaults may be partly
      // updated.
      Logger.getLogger("ag.data_table_editor").warn("Error getting list of additional references", ex);
    }

    expressionTextField.requestFocusInWindow();

    return panel;
  }


  /**
   * OK-cancel dialog hosting a builder, with its title and help topic chosen by whether the
   * builder is an ActivatorBuilder. It closes on OK only when the builder's current
   * DataTableEditor exists and its own onOk returns true; otherwise the dialog stays open.
   */
  public class TargetActivatorDialog extends OkCancelDialog {

    private TargetBuilder targetActivatorBuilder;

    public TargetActivatorDialog(Window owner, TargetBuilder targetActivatorBuilder) throws HeadlessException {
      super(owner, null, true, true);
      this.targetActivatorBuilder = targetActivatorBuilder;
      boolean isActivator = targetActivatorBuilder instanceof ActivatorBuilder;
      String titleKey = isActivator ? "dteActivatorBuilder" : "dteTargetBuilder";
      this.setTitle(Pres.get().getString(titleKey));
      String helpId = isActivator ? "ls_widgets_bindings_activator" : "ls_widgets_bindings_target";
      this.addHelpButton(helpId);
      this.setIconImage(ResourceManager.getImageIcon("fr_expression_builder").getImage());
      this.setMainComponent(targetActivatorBuilder);
    }

    @Override
    public void onOk() {
      DataTableEditor dte = targetActivatorBuilder.getCurrentDataTableEditor();
      if (dte != null && dte.onOk()) {
        super.onOk();
      }
    }
  }

}
