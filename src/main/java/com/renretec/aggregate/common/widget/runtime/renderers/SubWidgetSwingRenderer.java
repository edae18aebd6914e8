/*
 * Renders a sub-widget by running a nested widget engine inside its own panel. getMainPanel
 * creates the panel lazily and starts the engine. startEngine takes its template from one of three
 * sources: the referenced server context (re-importing the template and keeping custom property
 * values whose format is unchanged), the template the component already carries, or an empty white
 * placeholder that gets a not-found label when a reference is set. Two listeners link the engines:
 * events from the embedded engine are re-fired on the parent's root context with a source path,
 * and "updated" events for custom properties are forwarded to this component's context. A change
 * to "reference" restarts the embedded engine.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WSubWidget;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WSubWidgetContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.EmbeddedSwingWidgetEngine;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;

import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class SubWidgetSwingRenderer
        extends DefaultSwingComponentRenderer<WSubWidget, WSubWidgetContext, JPanel, SwingRendererSupport> {
    /**
     * This field is added to re-fired events and holds a slash-separated path of sub-widget names.
     */
    public static final String F_SOURCE = "source";

    /**
     * Null until getMainPanel first runs. It is replaced each time startEngine runs.
     */
    private WidgetEngine embeddedEngine;
    private JPanel mainPanel;

    /**
     * Reads the "template" string from the record of the context's "childInfo" variable. A
     * ContextException from the lookup propagates to the caller.
     */
    public static String templateStringOf(Context context, CallerController caller) throws ContextException {
        DataRecord childInfo = context.getVariable("childInfo", caller).rec();
        return childInfo.getString("template");
    }

    /**
     * Both listeners are created once and attached again to each new embedded engine.
     */
    private final DefaultContextEventListener subWidgetEventListener = new SubWidgetEventListener();
    private final DefaultContextEventListener popCustomPropertiesUpdatesListener = new PopCustomPropertiesUpdatesListener();

    public SubWidgetSwingRenderer(WSubWidgetContext component, AbstractSwingWidgetEngine engine) {
        super(component, engine);
    }

    @Override
    public JPanel createRender() {
        return getMainPanel();
    }

    @Override
    public void stop() {
        super.stop();
        // This relies on getMainPanel having started the embedded engine, because embeddedEngine
        // is null before that.
        embeddedEngine.stop();
    }

    @Override
    public void componentPropertyChanged(String property) {
        if ("reference".equals(property)) {
            // If no engine has started yet, there is nothing to restart; the new reference is used
            // when getMainPanel first runs.
            if (embeddedEngine != null) {
                embeddedEngine.stop();
                startEngine();
            }
        } else {
            super.componentPropertyChanged(property);
        }
    }

    public JPanel getMainPanel() {

        // The first call creates the panel and starts the engine. Later calls return the same
        // panel without restarting anything.
        if (mainPanel == null) {
            mainPanel = new JPanel(new GridBagLayout());

            startEngine();
        }

        return mainPanel;
    }

    protected void startEngine() {
        WidgetTemplate wt;
        CallerController callerController = getEngine().getCallerController();
        // Returns null when the reference does not resolve to a server context, which selects one
        // of the two fallback branches below.
        Context subWidgetContext = getEngine().getServerContextManager().get(getComponent().getReference(), callerController);

        if (subWidgetContext != null) {

            try {
                // The values are copied before the template is replaced, so that values held
                // before recreateCustomProperties runs can be restored afterwards.
                DataTable actualInnerProperties = getComponent().getCustomProperties().clone();

                String templateString = templateStringOf(subWidgetContext, callerController);
                WidgetTemplate widgetTemplate = WidgetExport.importWidget(templateString);

                getComponent().setWidget(widgetTemplate);
                getComponentContext().recreateCustomProperties();
                restoreInnerPropertyValues(actualInnerProperties);
            } catch (Exception e) {
                // Any failure to read or import the template becomes an unchecked exception, which
                // aborts the start before an embedded engine is created.
                throw new IllegalStateException(e.getMessage(), e);
            }

            wt = getComponent().getWidget();
        } else if (getComponent().getWidget() != null) {
            // a sub-widget that carries its template and references none shows that template
            wt = getComponent().getWidget();
        } else {
            wt = WidgetTemplate.createEmptyWidget();
            wt.getRootPanel().setBackground(Color.WHITE);

            // With an empty reference the placeholder stays blank; the not-found label appears
            // only when a reference was given but not resolved.
            if (!StringUtils.isEmpty(getComponent().getReference())) {
                WGridConstraints constraints = wt.getDefaultGridConstrains();
                constraints.setFill(GridBagConstraints.BOTH);

                WLabel label = new WLabel("errorMessage");
                label.setText(MessageFormat.format(Res.get().getString("wWidgetNotFound"), getComponent().getReference()));

                wt.getRootPanel().add(label, constraints);
            }
        }

        AbstractSwingWidgetEngine parentEngine = super.getEngine();
        String parentEngineTitle = parentEngine == null ? "" : parentEngine.getTitle();
        // For example, parent title "Main" and context name "child" give "Main/child". With
        // neither a parent engine nor a context, the title is just "/".
        String title = parentEngineTitle + "/" + (subWidgetContext == null ? "" : subWidgetContext.getName());
        // The prefix comes from the referenced server context when there is one, and otherwise
        // from this component's own context.
        String scriptPrefix = WidgetUtils.uniqueScriptPrefixFor(subWidgetContext != null ? subWidgetContext : getComponentContext());

        embeddedEngine = createEmbeddedEngine(title, parentEngine, wt, scriptPrefix);

        // Listeners are attached before start, so events fired while the engine starts also reach
        // them.
        embeddedEngine.getViewer().getComponentContextManager().addMaskEventListener("", "*", subWidgetEventListener);
        embeddedEngine.getViewer().getComponentContextManager().getRoot().addEventListener("updated", popCustomPropertiesUpdatesListener);

        embeddedEngine.start();
    }

    /**
     * For each saved property, the old value is put back only when the newly loaded property
     * exists and has an equal format. Properties that vanished or changed format keep what the new
     * template gives them. The saved value is the table in the field "format".
     */
    private void restoreInnerPropertyValues(DataTable previousInnerProperties) {
        for (DataRecord previousInnerProperty: previousInnerProperties) {
            String previousInnerPropertyName = previousInnerProperty.getString("name");
            DataTable previousInnerPropertyValue = previousInnerProperty.getDataTable("format");

            DataTable loadedPropertyValue = getComponent().getCustomProperty(previousInnerPropertyName);

            if (loadedPropertyValue != null && loadedPropertyValue.getFormat() != null && loadedPropertyValue.getFormat().equals(previousInnerPropertyValue.getFormat())) {
                getComponent().setCustomProperty(previousInnerPropertyName, previousInnerPropertyValue);
            }
        }
    }

    /**
     * Null until the engine has been started through getMainPanel.
     */
    public WidgetEngine getEmbeddedEngine() {
        return embeddedEngine;
    }

    /**
     * An overridable factory, so subclasses can supply a different embedded engine type.
     */
    protected EmbeddedSwingWidgetEngine createEmbeddedEngine(String title, AbstractSwingWidgetEngine parentEngine, WidgetTemplate wt, String scriptPrefix) {
        return new EmbeddedSwingWidgetEngine(title, this, parentEngine, wt, scriptPrefix);
    }

    private class SubWidgetEventListener extends DefaultContextEventListener {
        @Override
        public void handle(Event event) throws EventHandlingException {
            TableFormat subWidgetEventFormat = createSubWidgetEventFormat(event);
            DataTable subWidgetEventData = createSubWidgetEventData(event, subWidgetEventFormat);

            // The event keeps its original name but is re-fired on the parent engine's root
            // context with the extended data.
            getEngine().getViewer().getRootContext().fireEvent(event.getName(), subWidgetEventData);
        }

        private DataTable createSubWidgetEventData(Event event, TableFormat subwidgetEventFormat) {
            DataRecord eventDataRecord = new DataRecord(subwidgetEventFormat);
            // The event's record is copied into a record of the widened format, so the source
            // field can be set even when the original data lacks it.
            DataTableReplication.copyRecord(event.getData().rec(), eventDataRecord);

            String oldSource = eventDataRecord.getString(F_SOURCE);
            // For component "sw1", an empty old source gives "sw1", and old source "inner/btn"
            // gives "sw1/inner/btn". Nested sub-widgets therefore build the path from the
            // outermost name inward as the event passes up.
            eventDataRecord.setValue(F_SOURCE, StringUtils.isEmpty(oldSource) ? getComponent().getName() : getComponent().getName() + "/" + oldSource);

            return eventDataRecord.wrap();
        }

        private TableFormat createSubWidgetEventFormat(Event event) {
            DataTable sourceEventData = event.getData();
            // The format is cloned so that adding the source field does not change the original
            // event's format.
            TableFormat subwidgetEventFormat = sourceEventData.getFormat().clone();

            if (!subwidgetEventFormat.hasField(F_SOURCE)) {
                subwidgetEventFormat.addField('S', F_SOURCE, Res.get().getString("wSource"));
            }

            return subwidgetEventFormat;
        }
    }

    private class PopCustomPropertiesUpdatesListener extends DefaultContextEventListener<CallerController> {
        @Override
        public void handle(Event event) throws EventHandlingException {
            DataRecord rec = event.getData().rec();
            String variable = rec.getString("variable");

            // Updates to variables that are not custom properties stay inside the embedded engine.
            boolean variableIsCustomProperty = getComponent().hasCustomProperty(variable);

            if (!variableIsCustomProperty) {
                return;
            }

            // The event is re-fired with its name and data unchanged, under this renderer's caller
            // controller.
            getComponentContext().fireEvent(event.getName(), getCallerController(), event.getData());
        }
    }
}
