/*
 * Renders a WDataTableEditor widget as a Swing DataTableEditor and keeps the two in step.
 * createRender builds the editor and connects it to the engine's connector and server context. It
 * also attaches listeners that copy edited data back to the component and forward row selection to
 * the component context; stop detaches them. The context's processChanges function runs a
 * processing expression for each modified record and drops a record from the modified set once its
 * expression succeeds without returning false. Reference cells get a renderer that reports each
 * reference as a referenceClicked event before the default handling.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.RendererWrapper;
import com.renretec.aggregate.component.datatableeditor.TableEditorAdapter;
import com.renretec.aggregate.component.datatableeditor.TableEditorEvent;
import com.renretec.aggregate.component.datatableeditor.renderer.ReferenceRenderer;

import java.awt.Window;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public class DataTableEditorSwingRenderer extends DefaultSwingComponentRenderer<WDataTableEditor, WDataTableEditorContext,
        DataTableEditor, SwingRendererSupport> {
    public static final boolean Iterator = false;

    /**
     * Editor built by the latest createRender; it is kept so the listeners can be detached from it
     * on re-render and in stop.
     */
    private DataTableEditor dte;


    /**
     * Registered only in interactive mode. On a data change it first ends any in-progress cell
     * edit, then pushes the editor's table back into the widget component.
     */
    private final TableEditorAdapter listener = new TableEditorAdapter() {

        public void dataChanged(TableEditorEvent e) {
            dte.stopEditing();

            getComponent().setDataTable(dte.getDataTable(), false);
        }

    };

    /**
     * Forwards each selection change of the table, together with the current render, to the
     * component context as a row selection event.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            getComponentContext().fireRowSelectionEvent(e, getRender());
        }

    };

    /**
     * The parameter named dte is the widget context, not the editor field. Binding
     * ProcessChangesFunction here makes the context's processChanges function run the
     * modified-record processing below.
     */
    public DataTableEditorSwingRenderer(WDataTableEditorContext dte, AbstractSwingWidgetEngine engine) {
        super(dte, engine);

        dte.getFunctionDefinition("processChanges").setImplementation(new ProcessChangesFunction());

    }

    @Override
    public DataTableEditor createRender() {
        // On re-render, detach the listener from the previous editor so that editor no longer
        // writes its data back into the component.
        if (getRendererSupport().isInteractive() && dte != null) {
            dte.removeListener(listener);
        }

        WDataTableEditor component = getComponent();

        // Either non-interactive rendering or a disabled component gives a read-only editor; for
        // example, an enabled component under non-interactive support is still read-only.
        boolean readOnly = !getRendererSupport().isInteractive() || !component.isEnabled();

        // Vertical mode is disabled unless the component allows it; full mode and showing
        // non-replicated fields are always on here.
        dte = new WidgetDataTableEditor(getEngine().getMainFrame(), component.getDataTable(),
                getEngine().getConnector().getSettings(), readOnly, true, !component.isAllowVerticalMode(), true);

        if (getRendererSupport().isInteractive()) {
            dte.addListener(listener);
        }

        // Initialize settings and connect data source

        dte.setToolbarVisible(component.isToolbar());
        dte.setColumnPreferredWidthIncrease(0);
        // The model gets the engine's connector, context manager and default server context before
        // start, which runs after all configuration.
        dte.getModel().setConnector(getEngine().getConnector());
        dte.getModel().setContextManager(getEngine().getServerContextManager());
        dte.getModel().setContext(getEngine().getDefaultServerContext());

        // All set. Let's wire it up and make it live!

        dte.start();

        // The selection listener is added after start, and only when a selection model exists and
        // the support is interactive, matching the checks in stop.
        ListSelectionModel selectionModel = dte.getTable().getSelectionModel();

        if (selectionModel != null && getRendererSupport().isInteractive())
            selectionModel.addListSelectionListener(selectionListener);

        return dte;
    }

    @Override
    public void componentPropertyChanged(String prop) {
        super.componentPropertyChanged(prop);

        DataTableEditorHelper.dataTableEditorPropertyChanged(getComponentContext(), prop, getRender());
    }

    @Override
    public void stop() {
        // Mirrors createRender: listeners were only added in interactive mode, so only then are
        // they removed.
        if (getRendererSupport().isInteractive() && dte != null) {
            dte.removeListener(listener);
            ListSelectionModel selectionModel = dte.getTable().getSelectionModel();

            if (selectionModel != null)
                selectionModel.removeListSelectionListener(selectionListener);
        }

        super.stop();
    }

    /**
     * Implementation bound to the context's processChanges function; it produces no output table.
     */
    private final class ProcessChangesFunction implements FunctionImplementation {
        @SuppressWarnings("unchecked")
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller,
                                 RequestController request, DataTable parameters)
                throws ContextException {
            // Ends any cell edit still open before the modified records are read.
            getRender().stopEditing();

            // One evaluator serves all records; only its default table changes from record to
            // record.
            Evaluator evaluator = new Evaluator(getEngine().getServerContextManager(),
                    getEngine().getDefaultServerContext(), null, getEngine().getCallerController());

            // Each expression is compiled from the component on the first record of its kind and
            // reused for later ones, so a kind with no modified records never has its expression
            // built.
            Expression addExp = null;
            Expression chnExp = null;
            Expression remExp = null;

            Iterator<Map.Entry<DataRecord, Integer>> iter = getRender().getModel().getModifiedRecords().entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<DataRecord, Integer> entry = iter.next();

                // Points the evaluator's default table at the current record, so references in the
                // expression resolve against this record's fields.
                evaluator.getDefaultResolver().setDefaultTable(entry.getKey().wrap());

                // 0 - added, 1 - changed, 2 - removed
                switch (entry.getValue()) {
                    // Codes outside 0 to 2 match no case, so such entries stay in the modified set
                    // untouched.
                    case 0:
                        if (addExp == null) {
                            addExp = new Expression(getComponent().getAdditionProcessingExpression());
                        }

                        processRecord(entry.getKey(), evaluator, addExp, iter);
                        break;
                    case 1:
                        if (chnExp == null) {
                            chnExp = new Expression(getComponent().getChangeProcessingExpression());
                        }

                        processRecord(entry.getKey(), evaluator, chnExp, iter);
                        break;
                    case 2:
                        if (remExp == null) {
                            remExp = new Expression(getComponent().getRemovalProcessingExpression());
                        }

                        processRecord(entry.getKey(), evaluator, remExp, iter);
                        break;
                }
            }

            // The UI refresh is queued onto the Swing event dispatch thread after all records are
            // processed; firing table data changed makes the table reread its model.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getRender().revalidate();
                    getRender().repaint();
                    getRender().getLowLevelTableModel().fireTableDataChanged();
                }
            });

            return null;
        }

        /**
         * Evaluates the expression for one record and, on success, removes the record's entry
         * through the iterator, which lets the caller's loop continue. Only a Boolean false result
         * keeps the entry: null, true or any non-Boolean value removes it. For example, a result
         * of 5 removes the entry, while false leaves it modified for a later call.
         */
        protected void processRecord(DataRecord rec, Evaluator evaluator, Expression expression,
                Iterator<Map.Entry<DataRecord, Integer>> iter) {
            try {
                Object result = evaluator.evaluate(expression);

                boolean shouldRemove = true;

                if (result != null && result instanceof Boolean) {
                    Boolean br = (Boolean) result;

                    if (!br) {
                        shouldRemove = false;
                    }
                }

                if (shouldRemove) {
                    iter.remove();
                }
            } catch (Exception ex) {
                // On failure the entry stays in the modified set; the formatted message, with the
                // exception's message appended, is sent as an info event and logged with the
                // exception.
                String msg = MessageFormat.format(Res.get().getString("wErrProcessingRecord"), rec) + ex.getMessage();

                getComponentContext().fireEvent("info", new Object[]{msg});

                Log.WIDGETS.error(msg, ex);
            }
        }
    }

    /**
     * Reference cell renderer that reports each processed reference to the component context as a
     * referenceClicked event carrying its image, field name, record index and record data, then
     * applies the default handling and returns its result.
     */
    private class WidgetReferenceRenderer extends ReferenceRenderer {
        public WidgetReferenceRenderer(DataTableEditor editor) {
            super(editor);
        }

        public WidgetReferenceRenderer(DataTableEditor editor, ReferredActionExecutor executor) {
            super(editor, executor);
        }

        @Override
        protected boolean processReference(Reference ref, String field, int record, DataTable recordData) {
            getComponentContext().fireEvent("referenceClicked",
                    new Object[]{ref.getImage(), field, Integer.valueOf(record),
                    recordData});

            return super.processReference(ref, field, record, recordData);
        }
    }

    private class WidgetDataTableEditor extends DataTableEditor {
        public WidgetDataTableEditor(Window owner, DataTable dataTable, UserSettings userSettings, boolean readOnly, boolean fullMode,
                                     boolean disableVerticalModel, boolean showNonReplicatedFields) {
            super(owner, dataTable, userSettings, readOnly, fullMode, disableVerticalModel, showNonReplicatedFields);
        }

        @Override
        protected TableCellRenderer createCustomCellRenderer(FieldFormat ff) {
            // Only fields whose editor is reference get the widget renderer, which uses the
            // engine's action executor; all other fields keep the default renderer.
            if (ff.getEditor() != null && ff.getEditor().equals("reference")) {

                return new RendererWrapper(this, new WidgetReferenceRenderer(this, getEngine().getActionExecutor()));
            } else {
                return super.createCustomCellRenderer(ff);
            }
        }
    }
}
