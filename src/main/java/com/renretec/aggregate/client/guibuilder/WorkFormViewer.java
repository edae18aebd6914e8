/*
 * Builds and manages the editor-mode renderers of a widget form in the GUI builder, and keeps each
 * component property's bound or empty status in line with the widget's bindings. Component keys
 * are looked up in two static tables. A key in the renderer table gets a dedicated editor
 * renderer; any other key gets a plain Swing renderer from a delegate viewer, wrapped in an editor
 * wrapper. The support table supplies the editing support attached in either case. Listeners on
 * the root context (the one whose name is the empty string) react to changes of the widget's
 * scripts and bindings, and a per-context event listener marks newly added variables as bound. Two
 * layout helpers, chosen by container layout, handle drag, placement and z-order, while the align
 * and equalize operations move or resize the selected components and record one change step.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractTextFieldEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.ButtonGroupElementEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.ComboBoxEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerAbsoluteEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.DataTableEditorEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.DefaultEditorComponentRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.DependentContainerEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.DeviceEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.GaugeEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.ImageEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.LayeredPanelEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.LayeredPanelEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.ListEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.MapEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.SliderEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.SplitPanelEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.SplitPanelEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TabbedPanelEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.TabbedPanelEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TextAreaEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TextComponentEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.VectorDrawingEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.WrapperEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.charts.BaseChartEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.charts.CompositeChartEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.charts.PolarChartEditorRenderer;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingViewer;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Every renderer this viewer creates is an AbstractEditorRenderer, either a class from RENDERERS
 * or a WrapperEditorRenderer around a delegate Swing renderer; realViewMode decides whether their
 * editor decorations are shown.
 */
public class WorkFormViewer extends AbstractSwingViewer<AbstractEditorRenderer<?, ?, ?, ?>> {
    /**
     * Shared by every component that installs it. On each drag gesture it asks the source's own
     * TransferHandler to start a drag with the COPY action. The source is cast to JComponent, so
     * it must only be attached to Swing JComponents, and a component without a transfer handler
     * ignores the drag.
     */
    public static MouseAdapter dragMouseCopyAdapter = new MouseAdapter() {
        @Override
        public void mouseDragged(MouseEvent e) {
            JComponent component = (JComponent) e.getSource();
            if (component != null && component.getTransferHandler() != null) {
                component.getTransferHandler().exportAsDrag(component, e, TransferHandler.COPY);
            }
        }
    };
    
    /**
     * Maps a component key to an editor renderer class that is constructed with the engine and the
     * component context. A key present here takes the dedicated path in
     * createComponentContextRenderer. For example, "tabbedPanel" gets TabbedPanelEditorRenderer
     * and, because it is also in SUPPORTS, TabbedPanelEditorRendererSupport attached to it. Keys
     * absent here, such as "label", are rendered by the delegate Swing viewer instead.
     */
    private static Map<String, Class> RENDERERS = new LinkedHashMap<>();
    static {
        RENDERERS.put("vectorDrawing", VectorDrawingEditorRenderer.class);
        
        // Charts
        RENDERERS.put("pieChart", BaseChartEditorRenderer.class);
        RENDERERS.put("ringChart", BaseChartEditorRenderer.class);
        RENDERERS.put("polarChart", PolarChartEditorRenderer.class);
        RENDERERS.put("spiderChart", BaseChartEditorRenderer.class);
        RENDERERS.put("blockChart", BaseChartEditorRenderer.class);
        RENDERERS.put("bubbleChart", BaseChartEditorRenderer.class);
        RENDERERS.put("vectorChart", BaseChartEditorRenderer.class);
        RENDERERS.put("financialChart", BaseChartEditorRenderer.class);
        RENDERERS.put("deviationChart", BaseChartEditorRenderer.class);
        RENDERERS.put("xyErrorChart", BaseChartEditorRenderer.class);
        RENDERERS.put("intervalChart", BaseChartEditorRenderer.class);
        RENDERERS.put("xyBarChart", BaseChartEditorRenderer.class);
        RENDERERS.put("xyAreaChart", BaseChartEditorRenderer.class);
        RENDERERS.put("xyLineChart", BaseChartEditorRenderer.class);
        RENDERERS.put("ganttChart", BaseChartEditorRenderer.class);

        RENDERERS.put("lineChart", BaseChartEditorRenderer.class);
        RENDERERS.put("areaChart", BaseChartEditorRenderer.class);
        RENDERERS.put("barChart", BaseChartEditorRenderer.class);
        RENDERERS.put("statisticalChart", BaseChartEditorRenderer.class);
        RENDERERS.put("intervalBarChart", BaseChartEditorRenderer.class);

        // Container components
        RENDERERS.put("root", ContainerEditorRenderer.class);
        RENDERERS.put("panel", ContainerEditorRenderer.class);
        
        RENDERERS.put("layeredPanel", LayeredPanelEditorRenderer.class);
        RENDERERS.put("layer", ContainerEditorRenderer.class);

        RENDERERS.put("tabbedPanel", TabbedPanelEditorRenderer.class);
        RENDERERS.put("tab", ContainerEditorRenderer.class);
        
        RENDERERS.put("splitPanel", SplitPanelEditorRenderer.class);
        RENDERERS.put("frame", ContainerEditorRenderer.class);
        RENDERERS.put("device", DeviceEditorRenderer.class);
        RENDERERS.put("map", MapEditorRenderer.class);
    }

    /**
     * Maps a component key to a support class that is constructed with a single renderer argument
     * and set on that renderer. For keys outside RENDERERS this table is the only source of the
     * support class, so such keys need an entry here. For keys inside RENDERERS an entry is
     * optional.
     */
    private static Map<String, Class> SUPPORTS = new LinkedHashMap<>();
    static {
        // Simple text based components
        SUPPORTS.put("label", TextComponentEditorRendererSupport.class);
        SUPPORTS.put("button", TextComponentEditorRendererSupport.class);
        SUPPORTS.put("toggleButton", TextComponentEditorRendererSupport.class);
        SUPPORTS.put("radioButton", TextComponentEditorRendererSupport.class);
        SUPPORTS.put("checkBox", TextComponentEditorRendererSupport.class);
        SUPPORTS.put("htmlArea", TextComponentEditorRendererSupport.class);

        SUPPORTS.put("textArea", TextAreaEditorRendererSupport.class);
        SUPPORTS.put("textField", AbstractTextFieldEditorRendererSupport.class);
        SUPPORTS.put("passwordField", AbstractTextFieldEditorRendererSupport.class);
        SUPPORTS.put("formattedTextField", AbstractTextFieldEditorRendererSupport.class);
        SUPPORTS.put("buttonGroup", ButtonGroupElementEditorRendererSupport.class);
        SUPPORTS.put("comboBox", ComboBoxEditorRendererSupport.class);

        SUPPORTS.put("compass", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("dataTableEditor", DataTableEditorEditorRendererSupport.class);
        SUPPORTS.put("dateTimePicker", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("eventLog", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("device", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("image", ImageEditorRendererSupport.class);
        SUPPORTS.put("list", ListEditorRendererSupport.class);
        SUPPORTS.put("map", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("progressBar", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("slider", SliderEditorRendererSupport.class);
        SUPPORTS.put("spinner", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("ledDisplay", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("systemTree", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("videoPlayer", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("subwidget", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("graph", DefaultEditorComponentRendererSupport.class);

        // Diagrams and charts
        SUPPORTS.put("vectorDrawing", DefaultEditorComponentRendererSupport.class);
        
        SUPPORTS.put("pieChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("ringChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("polarChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("spiderChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("blockChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("bubbleChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("vectorChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("financialChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("deviationChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("xyErrorChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("intervalChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("xyBarChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("xyAreaChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("xyLineChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("ganttChart", DefaultEditorComponentRendererSupport.class);

        SUPPORTS.put("lineChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("areaChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("barChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("statisticalChart", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("intervalBarChart", DefaultEditorComponentRendererSupport.class);

        // The mixed and combined chart keys appear only here and not in RENDERERS. They therefore
        // go through the delegate Swing renderer with a composite-chart support attached.
        SUPPORTS.put("mixedXYChart", CompositeChartEditorRendererSupport.class);
        SUPPORTS.put("mixedCategoryChart", CompositeChartEditorRendererSupport.class);
        SUPPORTS.put("combinedDomainXYChart", CompositeChartEditorRendererSupport.class);
        SUPPORTS.put("combinedRangeXYChart", CompositeChartEditorRendererSupport.class);
        SUPPORTS.put("combinedDomainCategoryChart", CompositeChartEditorRendererSupport.class);
        SUPPORTS.put("combinedRangeCategoryChart", CompositeChartEditorRendererSupport.class);
        
        SUPPORTS.put("gauge", GaugeEditorRendererSupport.class);
        SUPPORTS.put("arcGauge", GaugeEditorRendererSupport.class);
        SUPPORTS.put("meter", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("radialGauge", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("radialBargraphGauge", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("arcGauge2", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("halfRoundGauge", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("quarterRoundGauge", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("linearGauge", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("linearBargraphGauge", DefaultEditorComponentRendererSupport.class);
        SUPPORTS.put("counterGauge", DefaultEditorComponentRendererSupport.class);

        // Container components
        SUPPORTS.put("root", ContainerEditorRendererSupport.class);
        SUPPORTS.put("panel", ContainerEditorRendererSupport.class);
        // The child containers of layered, tabbed and split panels share the dependent-container
        // support, while their parent kinds get their own supports below.
        SUPPORTS.put("layer", DependentContainerEditorRendererSupport.class);
        SUPPORTS.put("frame", DependentContainerEditorRendererSupport.class);
        SUPPORTS.put("tab", DependentContainerEditorRendererSupport.class);
        
        SUPPORTS.put("layeredPanel", LayeredPanelEditorRendererSupport.class);
        SUPPORTS.put("splitPanel", SplitPanelEditorRendererSupport.class);
        SUPPORTS.put("tabbedPanel", TabbedPanelEditorRendererSupport.class);
    }

    /**
     * Turns a change in the widget's binding collection into status updates.
     * CollectionUtils.subtract respects multiplicity: with old [a, b] and new [b, c], the added
     * part is [c], the removed part is [a], and b is left alone. Properties of removed bindings
     * are set to empty first and those of added bindings to bound second. A property touched by
     * both a removed and an added binding therefore ends up bound. Any failure while collecting
     * properties or setting statuses stops the remaining updates and is only logged.
     */
    private static void updateStatuses(Collection oldBindings, Collection newBindings, WorkFormViewer workFormViewer) {
        Collection addedBindings = CollectionUtils.subtract(newBindings, oldBindings);
        Collection removedBindings = CollectionUtils.subtract(oldBindings, newBindings);

        try {
            HashMap<String, HashSet<String>> addedBoundProperties = allBoundPropertiesByContext(addedBindings);
            HashMap<String, HashSet<String>> removedBoundProperties = allBoundPropertiesByContext(removedBindings);

            setStatusForProperties(removedBoundProperties, WComponentContext.STATUS_EMPTY, workFormViewer);
            setStatusForProperties(addedBoundProperties, WComponentContext.STATUS_BOUND, workFormViewer);
        } catch (AggreGateException e) {
            Logger.getLogger("ag.gui_builder").error("Error refreshing component properties bind statuses", e);
        }

    }

    /**
     * Applies one status to each listed property, keyed by component context name. Names that
     * resolve to no context, or to a context that does not declare the variableStatusChanged
     * event, are skipped. A null property set for a name is skipped as well, which
     * renameWidgetComponentContext relies on when the old name had no properties.
     */
    private static void setStatusForProperties(HashMap<String, HashSet<String>> boundProperties, VariableStatus status, WorkFormViewer workFormViewer) throws ContextException {
        for (String contextName : boundProperties.keySet()) {
            WComponentContext context = workFormViewer.getComponentContextByName(contextName);

            if (context != null && context.getEventDefinition("variableStatusChanged") != null) {
                HashSet<String> properties = boundProperties.get(contextName);
                if (properties != null) {
                    for (String property : properties) {
                        context.updateVariableStatus(property, status, false);
                    }
                }
            }
        }
    }

    /**
     * Merges the per-context property sets of all given bindings into one map. For example, if one
     * binding relates {btn: [text]} and another relates {btn: [enabled], lbl: [text]}, the result
     * is {btn: [text, enabled], lbl: [text]}. An empty binding collection yields an empty map. A
     * syntax error in any binding is thrown to the caller.
     */
    private static HashMap<String, HashSet<String>> allBoundPropertiesByContext(Collection<? extends ExtendedBinding> bindings) throws SyntaxErrorException {
        HashMap<String, HashSet<String>> result = new HashMap<>();
        for (ExtendedBinding binding : bindings) {
            HashMap<String, Set<String>> boundProperties = WBindingUtils.getPropertiesRelatedToBinding(binding);
            for (String contextName : boundProperties.keySet()) {
                // The set is created the first time a context name appears, so later bindings add
                // to it instead of replacing it.
                if (!result.containsKey(contextName)) {
                    result.put(contextName, new HashSet<>());
                }
                result.get(contextName).addAll(boundProperties.get(contextName));
            }
        }
        return result;
    }

    /**
     * One helper per layout kind is kept for the viewer's lifetime and handed out by
     * getLayoutHelper. The absolute helper's drag state is therefore shared by all absolute
     * containers.
     */
    private LayoutHelper gridLayoutHelper = new GridLayoutHelper();

    private LayoutHelper absoluteLayoutHelper = new AbsoluteLayoutHelper();
    /**
     * True means components are shown without editor decorations; setRealViewMode changes it and
     * adds or removes the decorations.
     */
    private boolean realViewMode = true;

    /**
     * Installed only on the root context, it keeps one function-execute binding per script in the
     * widget. Adding a script creates a binding whose reference names the script as a function in
     * the "form" schema, with an empty expression. This happens only when no such binding exists
     * yet, so adding an existing script again does not duplicate it. Removing a script removes
     * every matching binding.
     */
    private CollectionListenerAdapter scriptListener = new CollectionListenerAdapter(new CollectionChangeListener() {
        @Override
        public void collectionElementAdded(CollectionElementAddedEvent event) {
            if (event.getPropertyName().equals("scripts")) {
                String script = (String) event.getAddedValue();
                
                // Looks for an existing execute binding for this script among the widget's current
                // bindings before creating one.
                List<ExtendedBinding> bs = WBindingUtils.findScriptExecuteBindings(script, getEngine().getWidget().getBindings());                
                if (bs.size() == 0) {                    
                    Reference ref = new Reference(null, script, Reference.ET_FUNCTION, null);
                    ref.setSchema("form");                                                  
                    Binding executer = new Binding(ref, new Expression(""));                    
                    getEngine().getWidget().addBinding(executer, new EvaluationOptions(false, false, 0L));
                }
            }
        }

        @Override
        public void collectionElementRemoved(CollectionElementRemovedEvent event) {
            if (event.getPropertyName().equals("scripts")) {
                String script = (String) event.getRemovedValue();
                List<ExtendedBinding> bs = WBindingUtils.findScriptExecuteBindings(script, getEngine().getWidget().getBindings());
                for (ExtendedBinding b : bs) {
                    getEngine().getWidget().removeBinding(b);
                }
            }
        }
    });
  
    /**
     * Reacts only to the root component's "allBindings" property. A null or non-collection old or
     * new value is treated as an empty list, so updateStatuses always receives two collections.
     * For example, a first assignment with no old value marks every property of every new binding
     * as bound.
     */
    private PropertyChangeListener allBindingsListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("allBindings".equals(evt.getPropertyName())) {
                Collection newBindings = evt.getNewValue() instanceof Collection ? (Collection) evt.getNewValue() : Collections.emptyList();
                Collection oldBindings = evt.getOldValue() instanceof Collection ? (Collection) evt.getOldValue() : Collections.emptyList();

                updateStatuses(oldBindings, newBindings, WorkFormViewer.this);
            }
        }
    };
    private GUIBuilder guiBuilder;
    /**
     * Builds the plain Swing renderers for keys outside RENDERERS, which
     * createComponentContextRenderer then wraps.
     */
    private DefaultSwingViewer deleagateViewer;

    public WorkFormViewer(GUIBuilder guiBuilder) {
        super(guiBuilder);
        this.guiBuilder = guiBuilder;
        this.deleagateViewer = new DefaultSwingViewer(guiBuilder);

        // The mode switch is queued on the Swing event thread, so it runs only after this
        // constructor has returned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setRealViewMode(true);
            }
        });
    }

    /**
     * Stops any renderer already registered under this component's name before the superclass
     * builds the new context. Afterwards, every binding related to the component is treated as
     * newly added, so the component's bound properties are marked bound. A syntax error is logged
     * and the new context is still returned.
     */
    @Override
    public WComponentContext createNewComponentContext(WComponent comp) {
        WidgetComponentRenderer rend = getComponentRenderer(comp.getName());

        if (rend != null) {
            rend.stop();
        }

        WComponentContext ctx = super.createNewComponentContext(comp);
        try {
            List<ExtendedBinding> relatedToComponent = WBindingUtils.getBindingsRelatedToComponent(ctx.getWidget().getBindings(), ctx.getName());

            updateStatuses(Collections.emptyList(), relatedToComponent, this);
        } catch (SyntaxErrorException e) {
            Logger.getLogger("ag.gui_builder").error(e);
        }
        return ctx;
    }

    /**
     * Registers the context for the builder's property changes. If it is the root context (empty
     * name), it also registers the script and binding listeners. Each of these two is removed
     * before being added, so repeated calls for the root do not stack duplicate registrations. The
     * variableAdded listener is attached only to contexts that declare that event.
     */
    @Override
    protected void addNecessaryListeners(WComponentContext compContext) {
        super.addNecessaryListeners(compContext);
        guiBuilder.addPropertyChangeListener(compContext);
        if (compContext.getName().equals("")) {
            compContext.getComponent().removePropertyChangeListener(scriptListener);
            compContext.getComponent().addPropertyChangeListener(scriptListener);
            compContext.getComponent().removePropertyChangeListener(allBindingsListener);
            compContext.getComponent().addPropertyChangeListener(allBindingsListener);
        }
        EventDefinition vAddedEv = compContext.getEventDefinition("variableAdded");

        if (vAddedEv != null) {
            compContext.addEventListener("variableAdded", boundStatusListener);
        }
    }

    /**
     * Mirrors addNecessaryListeners. The root-only listeners are removed from the empty-named
     * context, and the variableAdded listener is removed only where that event is declared.
     */
    @Override
    protected void removeListeners(WComponentContext ctx) {
        super.removeListeners(ctx);
        guiBuilder.removePropertyChangeListener(ctx);
        if (ctx.getName().equals("")) {
            ctx.getComponent().removePropertyChangeListener(scriptListener);
            ctx.getComponent().removePropertyChangeListener(allBindingsListener);
        }

        if (ctx.getEventDefinition("variableAdded") != null) {
            ctx.removeEventListener("variableAdded", boundStatusListener);
        }
    }

    /**
     * Chooses how to build the renderer from the component key. Keys outside RENDERERS get a Swing
     * renderer from the delegate viewer; the SUPPORTS class is constructed around it, set on it,
     * and the result is wrapped in a WrapperEditorRenderer. Keys in RENDERERS get their class
     * constructed reflectively with the engine and the context. If SUPPORTS also lists the key, a
     * support is built around that renderer and set on it. Any exception on either path is
     * rethrown as IllegalStateException naming the key.
     */
    @Override
    protected AbstractEditorRenderer createComponentContextRenderer(WComponentContext compContext) {
        try {
            if (!RENDERERS.containsKey(compContext.getComponent().getKey())) {
                DefaultSwingComponentRenderer swRend = deleagateViewer.createComponentContextRenderer(compContext);
                Class rendererClass = SUPPORTS.get(compContext.getComponent().getKey());
                Object[] params = new Object[]{ swRend};

                // ConstructorUtils looks for a constructor that accepts the argument types given,
                // so each support class needs a constructor taking the renderer passed here.
                EditorRendererSupport support = (EditorRendererSupport) ConstructorUtils.invokeConstructor(rendererClass, params);

                swRend.setRendererSupport(support);

                return new WrapperEditorRenderer<>(swRend);
            } else {
                Class rendererClass = RENDERERS.get(compContext.getComponent().getKey());
                Object[] params = new Object[]{ getEngine(), compContext};

                AbstractEditorRenderer renderer = (AbstractEditorRenderer) ConstructorUtils.invokeConstructor(rendererClass, params);
                
                // Support is optional on this path. A key in RENDERERS without a SUPPORTS entry
                // returns a renderer with no support set.
                if (SUPPORTS.get(compContext.getComponent().getKey()) != null) {
                    Class supClass = SUPPORTS.get(compContext.getComponent().getKey());

                    params = new Object[]{ renderer};
                    
                    EditorRendererSupport support = (EditorRendererSupport) ConstructorUtils.invokeConstructor(supClass, params);
                    
                    renderer.setRendererSupport(support);
                }
                
                return renderer;
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot create renderer of type: " + compContext.getComponent().getKey(), ex);
        }
    }

    /**
     * The context is looked up by its old name before the superclass rename and by its new name
     * after it; a missing new context aborts with IllegalStateException. Statuses of properties
     * bound through the old name are cleared. Then the bindings mentioning the old name are passed
     * to editAndSaveBindings, and statuses are rebuilt from the bindings related to the new name.
     * Any AggreGate failure is rethrown unchecked.
     */
    @Override
    public void renameWidgetComponentContext(String oldID, String newID) {
        WComponentContext oldContext = getComponentContextByName(oldID);
        super.renameWidgetComponentContext(oldID, newID);
        WComponentContext newContext = getComponentContextByName(newID);
        
        if (newContext == null) {
            throw new IllegalStateException("Error renaming '" + oldID + "' component to '" + newID + "'");
        }
        try {
            List<ExtendedBinding> bindingsRelatedToOldName = WBindingUtils.getBindingsRelatedToComponent(oldContext.getWidget().getBindings(), oldID);
            
            if (!bindingsRelatedToOldName.isEmpty()) {
                HashMap<String, HashSet<String>> oldBoundPropertiesToClear = allBoundPropertiesByContext(bindingsRelatedToOldName);
                // The property set gathered under oldID is moved to newID, because the statuses
                // are now set on the context registered under the new name. For example, {old:
                // [text], lbl: [value]} becomes {lbl: [value], new: [text]}. If nothing was
                // gathered under oldID, null is stored and setStatusForProperties skips it.
                HashSet<String> tmp = oldBoundPropertiesToClear.remove(oldID);
                
                oldBoundPropertiesToClear.put(newID, tmp);
                setStatusForProperties(oldBoundPropertiesToClear, WComponentContext.STATUS_EMPTY, this);
                                                                              
                // Passes the bindings that mention the old name, together with newID and two
                // localized texts, to GUIEngineUtilities.editAndSaveBindings before the statuses
                // are rebuilt below.
                GUIEngineUtilities.editAndSaveBindings(guiBuilder, bindingsRelatedToOldName, newID, Pres.get().getString("gbEditBindings"), Pres.get().getString("gbEditBindingsOnRenameHelp"), false);
            }       
            // Read again after the edit, so the bound statuses reflect the bindings as they stand
            // once editAndSaveBindings has returned.
            List<ExtendedBinding> bindingsRelatedToNewName = WBindingUtils.getBindingsRelatedToComponent(newContext.getWidget().getBindings(), newID);
            setStatusForProperties(allBoundPropertiesByContext(bindingsRelatedToNewName), WComponentContext.STATUS_BOUND, this);
        } catch (AggreGateException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
    
    /**
     * Returns at once when the mode is unchanged. Otherwise, each renderer's support removes
     * editor decorations when switching to real view (true) and adds them when leaving it (false);
     * contexts without a renderer are skipped. The whole tree under the root panel is then queued
     * for size revalidation, and the work pane is repainted.
     */
    public void setRealViewMode(boolean emb) {
        if (realViewMode == emb) {
            return;
        }
        realViewMode = emb;
        for (WComponentContext el : getComponentContexts()) {
            AbstractEditorRenderer<?, ?, ?, ?> renderer = (AbstractEditorRenderer) getComponentRenderer(el);

            if (renderer != null) {
                EditorRendererSupport sup = (EditorRendererSupport) renderer.getRendererSupport();

                if (emb) {
                    sup.removeEditorModeDecorations();
                } else {
                    sup.addEditorModeDecorations();
                }

            }
        }
        reviewRendererWidth(guiBuilder.getWidget().getRootPanel());
        guiBuilder.getWorkPane().repaint();
    }
    
    /**
     * Walks the tree depth-first and queues children before their container. Each container is
     * therefore queued only after all its descendants.
     */
    public void reviewRendererWidth(WComponent component) {
        if (component.isContainer()) {
            for (WComponent child : ((WContainer) component).getChildren()) {
                reviewRendererWidth(child);
            }
        }
        guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(component);
    }

    public boolean isRealViewMode() {
        return realViewMode;
    }

    public class AbsoluteLayoutHelper implements LayoutHelper {
        /**
         * Maps each representation hidden for a drag to the visibility it had before, so the drop
         * can restore that value exactly.
         */
        private Map<JComponent, Boolean> hiddenRenderers = new HashMap<>();

        public AbsoluteLayoutHelper() {
        }

        @Override
        public void dragDropEnd(DragSourceDropEvent dsde) {
            // Restores each hidden component to its recorded visibility, then empties the map so
            // the next drag starts fresh.
            for (JComponent renderer : hiddenRenderers.keySet()) {
                renderer.setVisible(hiddenRenderers.get(renderer));
            }
            hiddenRenderers.clear();

        }

        /**
         * Hides the representation of each selected node while it is dragged. A component already
         * in the map is skipped, so a second call before the drop does not record its hidden state
         * as its original one.
         */
        @Override
        public void beforeDrag() {
            for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : guiBuilder.getWorkPane().getSelectedNodes()) {
                JComponent repr = guiBuilder.getViewer().getComponentRepresentation(nextNode.getResource().getID());
                if (repr != null && !hiddenRenderers.containsKey(repr)) {
                    hiddenRenderers.put(repr, repr.isVisible());
                    repr.setVisible(false);
                }
            }
        }

        /**
         * Returns the offset from the given point to the component's current position in its
         * absolute container. For example, constraints at (50, 30) and a point at (45, 20) give
         * (5, 10). If the component has no constraints, the offset is (0, 0). The cast assumes the
         * container holds absolute constraints.
         */
        @Override
        public Point calculateDiff(WComponent component, int x, int y, WContainer container) {
            Point diff = new Point(0, 0);
            WAbsoluteConstraints cs = (WAbsoluteConstraints) container.getChildConstraints(component);
            if (cs != null) {
                diff.x = cs.getX() - x;
                diff.y = cs.getY() - y;
            }
            return diff;
        }

        /**
         * A width of 0 becomes 100 and a height of 0 becomes 60. GridLayoutHelper turns exactly
         * these values back into 0.
         */
        @Override
        public void changeContainerDefaultSize(WComponent component) {
            if (component.getWidth() == 0) {
                component.setWidth(100);
            }
            if (component.getHeight() == 0) {
                component.setHeight(60);
            }
        }

        @Override
        public AbstractContainerEditableComponent createContainerEditableComponent(GUIBuilder guiBuilder, WContainerContext<WComponentContext, WContainer> componentContext) {
            return new ContainerAbsoluteEditableComponent(guiBuilder, componentContext);
        }

        /**
         * Converts the start point from work-pane coordinates to the parent's coordinates and
         * clamps negative values to 0 before storing them as the context's coordinate variables.
         * For example, a point at work-pane (10, 40) over a parent whose origin is at (20, 15)
         * becomes (-10, 25) and is stored as (0, 25).
         */
        @Override
        public void handleStartCoordinates(Container parent, int startX, int startY, WComponentContext context) throws ContextException {
            Point p = SwingUtilities.convertPoint(guiBuilder.getWorkPane(), startX, startY, parent);
            startX = p.x;
            startY = p.y;
            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            context.setVariable("xCoordinate", startX);
            context.setVariable("yCoordinate", startY);
        }

        /**
         * Places the child above all its siblings: its new z-order is one more than the highest
         * z-order among the other children. Siblings at 0, 3 and 1 give 4, and a child with no
         * siblings gets 0. The child itself is skipped by name, so its own current value cannot
         * raise the result. Non-absolute constraints are left untouched, and each sibling's
         * constraints are cast to absolute.
         */
        @Override
        public void setZOrderForChildComponent(WComponentContext parCtx, WComponent childComponent, WConstraints newCs) {
            if (newCs instanceof WAbsoluteConstraints) {
                WContainer container = (WContainer) parCtx.getComponent();
                WAbsoluteConstraints ncs = (WAbsoluteConstraints) newCs;
                int maxZOrder = -1;
                for (WComponent child : container.getChildren()) {
                    if (child.getName().equals(childComponent.getName())) {
                        continue;
                    }
                    WAbsoluteConstraints cs = (WAbsoluteConstraints) container.getChildConstraints(child);
                    if (cs.getZOrder() > maxZOrder) {
                        maxZOrder = cs.getZOrder();
                    }
                }
                ncs.setZOrder(maxZOrder + 1);
            }

        }
    }

    
    /**
     * The grid counterpart keeps no drag state and always reports a zero offset. Its coordinate
     * and z-order methods do nothing, so its only work is undoing the absolute default size and
     * building the grid editable component.
     */
    public class GridLayoutHelper implements LayoutHelper {
        public GridLayoutHelper() {
        }

        @Override
        public void dragDropEnd(DragSourceDropEvent dsde) {
        }

        @Override
        public void beforeDrag() {
        }

        @Override
        public Point calculateDiff(WComponent component, int x, int y, WContainer container) {
            return new Point(0, 0);
        }

        /**
         * Undoes the default size from AbsoluteLayoutHelper: a width of 100 and a height of 60
         * each become 0, checked separately.
         */
        @Override
        public void changeContainerDefaultSize(WComponent component) {
            if (component.getWidth() == 100) {
                component.setWidth(0);
            }
            if (component.getHeight() == 60) {
                component.setHeight(0);
            }
        }

        @Override
        public AbstractContainerEditableComponent createContainerEditableComponent(GUIBuilder guiBuilder, WContainerContext<WComponentContext, WContainer> componentContext) {
            return new ContainerGridEditableComponent(guiBuilder, componentContext);
        }

        @Override
        public void handleStartCoordinates(Container parent, int startX, int startY, WComponentContext context) throws ContextException {
        }

        @Override
        public void setZOrderForChildComponent(WComponentContext parCtx, WComponent childComponent, WConstraints newCs) {
        }

    }

    /**
     * Only the absolute layout gets the absolute helper; every other layout value gets the grid
     * helper.
     */
    public LayoutHelper getLayoutHelper(WContainer container) {
        if (container.getLayout() == WContainer.LAYOUT_ABSOLUTE) {
            return absoluteLayoutHelper;
        } else {
            return gridLayoutHelper;
        }
    }

    /**
     * Aligns the selected components in two passes. The first pass finds the target: the smallest
     * top or left, the largest bottom or right, or the largest centre for the two axis modes, with
     * -1 meaning no value seen yet. The second pass moves each component that differs from the
     * target and re-adds it with its edited constraints. For example, alignRight with A at x 10,
     * width 50, and B at x 40, width 30 gives 70, so A moves to x 20. An unknown direction leaves
     * the target at -1 and changes nothing.
     */
    public void editAlign(String direction) {
        int criterion = -1;
        Map<WComponent, WContainer> components = new HashMap<>();
        for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : guiBuilder.getWorkPane().getSelectedNodes()) {
            // Each selected node must have a parent context and sit in an absolute container,
            // because its constraints are cast to WAbsoluteConstraints.
            WContainer cont = (WContainer) getComponentContextByName(nextNode.getResource().getParent().getID()).getComponent();
            WComponent comp = WidgetComponentUtils.getComponentByName(guiBuilder.getWidget(), nextNode.getResource().getID());
            WAbsoluteConstraints cs = (WAbsoluteConstraints) cont.getChildConstraints(comp);
            components.put(comp, cont);

            // A stored width or height of 0 is replaced by the renderer's current Swing size, both
            // here and in the second pass.
            int compWidth = comp.getWidth();
            if (compWidth == 0) {
                compWidth = ((AbstractEditorRenderer) getComponentRenderer(comp)).getRender().getSize().width;
            }
            int compHeight = comp.getHeight();
            if (compHeight == 0) {
                compHeight = ((AbstractEditorRenderer) getComponentRenderer(comp)).getRender().getSize().height;
            }

            if (direction.equals("alignTop")) {
                if (criterion == -1 || cs.getY() < criterion) {
                    criterion = cs.getY();
                }
            } else if (direction.equals("alignBottom")) {
                if (criterion == -1 || cs.getY() + compHeight > criterion) {
                    criterion = cs.getY() + compHeight;
                }
            } else if (direction.equals("alignLeft")) {
                if (criterion == -1 || cs.getX() < criterion) {
                    criterion = cs.getX();
                }
            } else if (direction.equals("alignRight")) {
                if (criterion == -1 || cs.getX() + compWidth > criterion) {
                    criterion = cs.getX() + compWidth;
                }
            } else if (direction.equals("alignHAxis")) {
                // Centres use integer division, so a height of 25 at y 10 gives a centre of 22.
                if (criterion == -1 || cs.getY() + compHeight / 2 > criterion) {
                    criterion = cs.getY() + compHeight / 2;
                }
            } else if (direction.equals("alignVAxis")) {
                if (criterion == -1 || cs.getX() + compWidth / 2 > criterion) {
                    criterion = cs.getX() + compWidth / 2;
                }
            }
        }

        // Saves are held back while the constraints are rewritten and released after the loop. A
        // change step is added afterwards only if something moved.
        guiBuilder.getTemplateChangesManager().setStopSaves(true);
        boolean changed = false;
        for (WComponent comp : components.keySet()) {
            WContainer cont = components.get(comp);

            int compWidth = comp.getWidth();
            if (compWidth == 0) {
                compWidth = ((AbstractEditorRenderer) getComponentRenderer(comp)).getRender().getSize().width;
            }
            int compHeight = comp.getHeight();
            if (compHeight == 0) {
                compHeight = ((AbstractEditorRenderer) getComponentRenderer(comp)).getRender().getSize().height;
            }

            WAbsoluteConstraints cs = (WAbsoluteConstraints) cont.getChildConstraints(comp);

            if (direction.equals("alignTop") && cs.getY() != criterion) {
                changed = true;
                cs.setY(criterion);
            } else if (direction.equals("alignBottom") && cs.getY() + compHeight != criterion) {
                changed = true;
                cs.setY(criterion - compHeight);
            } else if (direction.equals("alignLeft") && cs.getX() != criterion) {
                changed = true;
                cs.setX(criterion);
            } else if (direction.equals("alignRight") && cs.getX() + compWidth != criterion) {
                changed = true;
                cs.setX(criterion - compWidth);
            } else if (direction.equals("alignHAxis") && cs.getY() + compHeight / 2 != criterion) {
                cs.setY(criterion - compHeight / 2);
                changed = true;
            } else if (direction.equals("alignVAxis") && cs.getX() + compWidth / 2 != criterion) {
                cs.setX(criterion - compWidth / 2);
                changed = true;
            } else {
                continue;
            }

            // Re-adds the component with its edited constraints object. Components that needed no
            // move skip this call through the continue above.
            cont.add(comp, cs);

        }
        guiBuilder.getTemplateChangesManager().setStopSaves(false);

        // The change step is named after the coordinate that moved, yCoordinate for the vertical
        // modes and xCoordinate otherwise, and lists the selected resource nodes.
        if (changed) {
            String prop;
            if (direction.equals("alignTop") || direction.equals("alignBottom") || direction.equals("alignHAxis")) {
                prop = "yCoordinate";
            } else {
                prop = "xCoordinate";
            }
            String stepName = MessageFormat.format(Pres.get().getString("gbChangeProperty"), prop, StringUtils.print(guiBuilder.getResourcesFrame().getResTree().getSelectedResourceNodes()));
            guiBuilder.getTemplateChangesManager().addChangesStep(stepName);
        }
    }

    /**
     * Sizes all selected components to the largest or smallest height or width among them. A
     * stored size of 0 is replaced by the rendered size when finding the target. The second pass
     * compares stored sizes, so a component stored at 0 always receives the target explicitly. For
     * example, heights 40, 0 (rendered 25) and 60 with sameHeightMin give 25, and all three
     * components are set to 25. An unknown kind changes nothing.
     */
    public void equalizeSizes(String kind) {
        int criterion = -1;
        List<WComponent> components = new LinkedList<>();
        for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : guiBuilder.getWorkPane().getSelectedNodes()) {
            WComponent comp = WidgetComponentUtils.getComponentByName(guiBuilder.getWidget(), nextNode.getResource().getID());
            components.add(comp);

            AbstractEditorRenderer rend = (AbstractEditorRenderer) getComponentRenderer(nextNode.getResource().getID());
            int height = comp.getHeight();
            if (height == 0) {
                height = rend.getRender().getHeight();
            }
            int width = comp.getWidth();
            if (width == 0) {
                width = rend.getRender().getWidth();
            }
            if (kind.equals("sameHeightMax")) {
                // The max and min branches skip components that do not beat the current target;
                // sameWidthMin reaches the same result with a direct comparison.
                if (criterion != -1 && height <= criterion) {
                    continue;
                }
                criterion = height;
            } else if (kind.equals("sameHeightMin")) {
                if (criterion != -1 && height >= criterion) {
                    continue;
                }
                criterion = height;
            } else if (kind.equals("sameWidthMax")) {
                if (criterion != -1 && width <= criterion) {
                    continue;
                }
                criterion = width;
            } else if (kind.equals("sameWidthMin")) {
                if (criterion == -1 || width < criterion) {
                    criterion = width;
                }
            }
        }

        boolean changed = false;

        guiBuilder.getTemplateChangesManager().setStopSaves(true);
        for (WComponent component : components) {
            if (kind.equals("sameHeightMax") && component.getHeight() != criterion) {
                component.setHeight(criterion);
                changed = true;
            } else if (kind.equals("sameHeightMin") && component.getHeight() != criterion) {
                component.setHeight(criterion);
                changed = true;
            } else if (kind.equals("sameWidthMax") && component.getWidth() != criterion) {
                component.setWidth(criterion);
                changed = true;
            } else if (kind.equals("sameWidthMin") && component.getWidth() != criterion) {
                component.setWidth(criterion);
                changed = true;
            } else {
                continue;
            }
            // Each resized component is queued for size revalidation; unchanged ones never reach
            // this call.
            guiBuilder.getTemplateChangesManager().deferComponentSizeRevalidation(component);
        }
        guiBuilder.getTemplateChangesManager().setStopSaves(false);

        if (changed) {
            String prop;
            if (kind.equals("sameHeightMax") || kind.equals("sameHeightMin")) {
                prop = "height";
            } else {
                prop = "width";
            }
            String stepName = MessageFormat.format(Pres.get().getString("gbChangeProperty"), prop, StringUtils.print(guiBuilder.getResourcesFrame().getResTree().getSelectedResourceNodes()));
            guiBuilder.getTemplateChangesManager().addChangesStep(stepName);
        }
    }
    
    /**
     * Handles variableAdded events from component contexts. The event's context is the component
     * name, and the "name" field of its data record is the new variable. If any widget binding
     * involves that component and variable, the variable is marked bound right away. Any failure,
     * including a name that resolves to no context, is wrapped in EventHandlingException.
     */
    private ContextEventListener boundStatusListener = new DefaultContextEventListener() {
        @Override
        public void handle(Event event) throws EventHandlingException {
            try {
                String componentName = event.getContext();
                String var = event.getData().rec().getString("name");
                Set<ExtendedBinding> set = WBindingUtils.getBindingsWithComponent(guiBuilder.getWidget().getBindings(), componentName, var);

                if (set.size() > 0) {
                    WComponentContext ctx = getComponentContextByName(componentName);
                    ctx.updateVariableStatus(var, WComponentContext.STATUS_BOUND, false);
                }

            } catch (Exception e) {
                throw new EventHandlingException(e);
            }
        }
    };
    
    /**
     * Maps a Swing component back to its editor renderer by identity. It matches either the
     * renderer's production component or, for an EditableComponent, the renderer's editable
     * component. The scan is linear over all renderers, returns the first match or null, and is
     * synchronized on this viewer.
     */
    public synchronized AbstractEditorRenderer getCorrespondingRenderer(Component component) {  
        for (Iterator iterator = renderers.values().iterator(); iterator.hasNext();) {
            AbstractEditorRenderer rend = (AbstractEditorRenderer) iterator.next();
            if (rend.getProduction() == component) {
                return rend;
            }
            if (component instanceof EditableComponent && rend.getEditableComponent() == component) {
                return rend;
            }            
        }
        return null;
    }  
}
