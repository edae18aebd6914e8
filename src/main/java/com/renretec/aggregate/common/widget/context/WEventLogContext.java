/*
 * Describes the variables of an event log widget, including how each property's editor is enabled.
 * The mode field switches between a hand-made event list and an event filter, with bindings that
 * enable the matching properties. The sections field enables history preloading. Each context
 * clones the event-list definition and attaches a setter and getter that convert between table
 * rows and the component's entity list. The other definitions are shared static instances added as
 * they are.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WEventLog;

import java.util.Collections;

public class WEventLogContext extends WAbstractContext<WComponentContext, WEventLog> {
  
  /**
   * Variable names, also used to build binding references and field names in the static block.
   */
  private static final String V_MODE = "mode";
  private static final String V_EVENT_LIST = "eventList";
  private static final String V_FILTER = "filter";
  private static final String V_SECTIONS = "sections";
  private static final String V_PRELOAD_HISTORY = "preloadHistory";
  private static final String V_SHOW_CONTEXTS = "showContexts";
  private static final String V_SHOW_NAMES = "showNames";
  private static final String V_SHOW_LEVELS = "showLevels";
  private static final String V_SHOW_DATA = "showData";
  private static final String V_SHOW_ACKNOWLEDGEMENTS = "showAcknowledgements";
  private static final String V_SHOW_ENRICHMENTS = "showEnrichments";
  private static final String V_FILTER_PARAMETERS = "filterParameters";
  private static final String V_PREFERRED_ACTION = "preferredAction";

  /**
   * Field names of the event-list table: one row per mask/event pair.
   */
  private static final String VF_EVENT_LIST_EVENT = "event";
  private static final String VF_EVENT_LIST_MASK = "mask";

  /**
   * Only VFT_MODE is created here; the rest are assigned in the static block, which also adds
   * fields and bindings to this one.
   */
  public static final TableFormat VFT_MODE = new TableFormat(1, 1);
  public static final TableFormat VFT_EVENT_LIST;
  public static final TableFormat VFT_FILTER;
  public static final TableFormat VFT_SECTIONS;
  public static final TableFormat VFT_PRELOAD_HISTORY;
  public static final TableFormat VFT_SHOW_CONTEXT_FIELD;
  public static final TableFormat VFT_SHOW_EVENT_FIELD;
  public static final TableFormat VFT_SHOW_LEVEL_FIELD;
  public static final TableFormat VFT_SHOW_DATA_FIELD;
  public static final TableFormat VFT_SHOW_ACK_FIELD;
  public static final TableFormat VFT_SHOW_ENRICHMENTS_FIELD;
  public static final TableFormat VFT_PREFERRED_ACTION;

  static {
    // Mode is an integer with two choices; the bindings below compare it with the literals 0 and
    // 1, so those values must match the two selection values.
    FieldFormat ff = FieldFormat.create("<mode><I><D=" + Cres.get().getString("mode") + ">");
    ff.addSelectionValue(WEventLog.MODE_LIST, Cres.get().getString("wCustomEventList"));
    ff.addSelectionValue(WEventLog.MODE_FILTER, Cres.get().getString("efEventFilter"));
    VFT_MODE.addField(ff);
    // Mode 0 enables the event list and all six show* columns.
    String ref = V_EVENT_LIST + "$#enabled";
    String exp = "{" + V_MODE + "} == 0";
    VFT_MODE.addBinding(ref, exp);
    // Mode 1 enables the filter and its parameters, so exactly one group is editable for either
    // value.
    ref = V_FILTER + "$#enabled";
    exp = "{" + V_MODE + "} == 1";
    VFT_MODE.addBinding(ref, exp);
    ref = V_SHOW_CONTEXTS + "$#enabled";
    exp = "{" + V_MODE + "} == 0";
    VFT_MODE.addBinding(ref, exp);
    ref = V_SHOW_NAMES + "$#enabled";
    exp = "{" + V_MODE + "} == 0";
    VFT_MODE.addBinding(ref, exp);
    ref = V_SHOW_LEVELS + "$#enabled";
    exp = "{" + V_MODE + "} == 0";
    VFT_MODE.addBinding(ref, exp);
    ref = V_SHOW_DATA + "$#enabled";
    exp = "{" + V_MODE + "} == 0";
    VFT_MODE.addBinding(ref, exp);
    ref = V_SHOW_ACKNOWLEDGEMENTS + "$#enabled";
    exp = "{" + V_MODE + "} == 0";
    VFT_MODE.addBinding(ref, exp);
    ref = V_SHOW_ENRICHMENTS + "$#enabled";
    exp = "{" + V_MODE + "} == 0";
    VFT_MODE.addBinding(ref, exp);
    ref = V_FILTER_PARAMETERS + "$#enabled";
    exp = "{" + V_MODE + "} == 1";
    VFT_MODE.addBinding(ref, exp);

    VFT_EVENT_LIST = new TableFormat();
    // The mask field uses the context-mask editor; the event field's choices are bound to
    // utilities:eventsByMask called with the same row's mask. For example, entering a mask in a
    // row recomputes that row's event choices from it.
    VFT_EVENT_LIST.addField("<" + VF_EVENT_LIST_MASK + "><S><F=K><D=" + Cres.get().getString("conContextMask") + "><E=" + "contextmask" + "><I=" + "fi_context" + ">");
    VFT_EVENT_LIST.addField("<" + VF_EVENT_LIST_EVENT + "><S><F=EK><D=" + Cres.get().getString("event") + "><I=" + "fi_event" + ">");
    String ref1 = VF_EVENT_LIST_EVENT + "#choices";
    String exp1 = "{" + "utilities" + ":" + "eventsByMask" + "('{" + VF_EVENT_LIST_MASK + "}')}";
    VFT_EVENT_LIST.addBinding(ref1, exp1);

    // The filter is a nullable string picked with the context editor, restricted by mask editor
    // options built from the single entry "eventFilter".
    VFT_FILTER = new TableFormat(1, 1, "<filter><S><F=N><D=" + Cres.get().getString("efEventFilter") + "><E=" + "context" + "><O=" + StringFieldFormat.encodeMaskEditorOptions(Collections.singletonList("eventFilter")) + ">");
    
    VFT_SECTIONS = new TableFormat(1, 1);
    FieldFormat ff1 = FieldFormat.create("<sections><I><D=" + Cres.get().getString("wSections") + ">");
    ff1.addSelectionValue(WEventLog.SECTIONS_REALTIME, Cres.get().getString("wCurrentEvents"));
    ff1.addSelectionValue(WEventLog.SECTIONS_HISTORY, Cres.get().getString("wEventHistory"));
    ff1.addSelectionValue(WEventLog.SECTIONS_BOTH, Cres.get().getString("wBothSections"));
    VFT_SECTIONS.addField(ff1);
    // History preloading is enabled whenever sections is not 0.
    String ref2 =  V_PRELOAD_HISTORY + "$#enabled";
    String exp2 = "{" + V_SECTIONS + "} != 0";
    VFT_SECTIONS.addBinding(ref2, exp2);

    VFT_PRELOAD_HISTORY = new TableFormat(1, 1, "<" + V_PRELOAD_HISTORY + "><B><D=" + Cres.get().getString("wPreloadHistory") + ">");

    VFT_SHOW_CONTEXT_FIELD = new TableFormat(1, 1, "<" + V_SHOW_CONTEXTS + "><B><D=" + Cres.get().getString("wShowContextNames") + ">");
    VFT_SHOW_EVENT_FIELD = new TableFormat(1, 1, "<" + V_SHOW_NAMES + "><B><D=" + Cres.get().getString("wShowEventNames") + ">");
    VFT_SHOW_LEVEL_FIELD = new TableFormat(1, 1, "<" + V_SHOW_LEVELS + "><B><D=" + Cres.get().getString("wShowEventLevels") + ">");
    VFT_SHOW_DATA_FIELD = new TableFormat(1, 1, "<" + V_SHOW_DATA + "><B><D=" + Cres.get().getString("wShowEventData") + ">");
    VFT_SHOW_ACK_FIELD = new TableFormat(1, 1, "<" + V_SHOW_ACKNOWLEDGEMENTS + "><B><D=" + Cres.get().getString("wShowEventAck") + ">");
    VFT_SHOW_ENRICHMENTS_FIELD = new TableFormat(1, 1, "<" + V_SHOW_ENRICHMENTS + "><B><D=" + Cres.get().getString("wShowEventEnrichments") + ">");

    VFT_PREFERRED_ACTION = new TableFormat(1, 1, "<" + V_PREFERRED_ACTION + "><S><D=" + Cres.get().getString("wPreferredAction") + ">");
  }

  private static VariableDefinition VD_MODE = new VariableDefinition(V_MODE, VFT_MODE, true, true, Cres.get().getString("mode"), "default");
  private static VariableDefinition VD_EVENT_LIST = new VariableDefinition(V_EVENT_LIST, VFT_EVENT_LIST, true, true, Cres.get().getString("events"), "default");
  private static VariableDefinition VD_FILTER = new VariableDefinition(V_FILTER, VFT_FILTER, true, true, Cres.get().getString("efEventFilter"), "default");
  private static VariableDefinition VD_SECTIONS = new VariableDefinition(V_SECTIONS, VFT_SECTIONS, true, true, Cres.get().getString("wSections"), "default");
  private static VariableDefinition VD_PRELOAD_HISTORY = new VariableDefinition(V_PRELOAD_HISTORY, VFT_PRELOAD_HISTORY, true, true, Cres.get().getString("wPreloadHistory"), "default");
  private static VariableDefinition VD_SHOW_CONTEXT_FIELD = new VariableDefinition(V_SHOW_CONTEXTS, VFT_SHOW_CONTEXT_FIELD, true, true, Cres.get().getString("wShowContextNames"), "default");
  private static VariableDefinition VD_SHOW_EVENT_FIELD = new VariableDefinition(V_SHOW_NAMES, VFT_SHOW_EVENT_FIELD, true, true, Cres.get().getString("wShowEventNames"), "default");
  private static VariableDefinition VD_SHOW_LEVEL_FIELD = new VariableDefinition(V_SHOW_LEVELS, VFT_SHOW_LEVEL_FIELD, true, true, Cres.get().getString("wShowEventLevels"), "default");
  private static VariableDefinition VD_SHOW_DATA_FIELD = new VariableDefinition(V_SHOW_DATA, VFT_SHOW_DATA_FIELD, true, true, Cres.get().getString("wShowEventData"), "default");
  private static VariableDefinition VD_SHOW_ACK_FIELD = new VariableDefinition(V_SHOW_ACKNOWLEDGEMENTS, VFT_SHOW_ACK_FIELD, true, true, Cres.get().getString("wShowEventAck"), "default");
  private static VariableDefinition VD_SHOW_ENRICHMENTS_FIELD = new VariableDefinition(V_SHOW_ENRICHMENTS, VFT_SHOW_ENRICHMENTS_FIELD, true, true, Cres.get().getString("wShowEventEnrichments"), "default");
  /**
   * Filter parameters has a null format.
   */
  private static VariableDefinition VD_FILTER_PARAMETERS = new VariableDefinition(V_FILTER_PARAMETERS, null, true, true, Cres.get().getString("elFilterParams"), "default");
  private static VariableDefinition VD_PREFERRED_ACTION = new VariableDefinition(V_PREFERRED_ACTION, VFT_PREFERRED_ACTION, true, true, Cres.get().getString("wPreferredAction"), "default");
  
  public WEventLogContext(WEventLog component, WidgetTemplate widget) {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions() {
    super.createVariableDefinitions();
    // Inherited appearance and interaction variables are removed, so they are not exposed for this
    // widget.
    removeVariableDefinition("opaque");
    removeVariableDefinition("background");
    removeVariableDefinition("foreground");
    removeVariableDefinition("toolTipText");
    removeVariableDefinition("font");
    removeVariableDefinition("enabled");
    removeVariableDefinition("cursor");
    removeVariableDefinition("popupMenu");
    removeVariableDefinition("focusable");
    
    addVariableDefinition(VD_MODE);
    
    // The shared definition is cloned, so each context gets its own setter and getter bound to its
    // own component, and VD_EVENT_LIST stays without accessors.
    VariableDefinition eventListVD = VD_EVENT_LIST.clone();
    eventListVD.setSetter(new VariableSetter() {
      
      @Override
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        EntityList el = new EntityList();
        
        // Each row adds its mask and event to the entity list; an empty table gives an empty list.
        for (DataRecord rec : value) {
          el.add(rec.getString(VF_EVENT_LIST_MASK), rec.getString(VF_EVENT_LIST_EVENT));
        }
        
        // Replaces the component's events with the converted list and always reports success.
        getComponent().setEvents(el);
        
        return true;
      }
    });
    
    eventListVD.setGetter(new VariableGetter() {
      
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // Builds the result with the shared event-list format, so the getter's table matches what
        // the setter reads.
        DataTable res = new DataTable(VD_EVENT_LIST.getFormat());
        
        for (EntityReference er : getComponent().getEvents()) {
          // Values are appended in field order: the reference's context goes to mask and its
          // entity to event.
          res.addRecord().addString(er.getContext()).addString(er.getEntity());
        }
        
        return res;
      }
    });
    addVariableDefinition(eventListVD);
    
    addVariableDefinition(VD_FILTER);

    addVariableDefinition(VD_SECTIONS);
    addVariableDefinition(VD_PRELOAD_HISTORY);
    addVariableDefinition(VD_SHOW_CONTEXT_FIELD);
    addVariableDefinition(VD_SHOW_EVENT_FIELD);
    addVariableDefinition(VD_SHOW_LEVEL_FIELD);
    addVariableDefinition(VD_SHOW_DATA_FIELD);
    addVariableDefinition(VD_SHOW_ACK_FIELD);
    addVariableDefinition(VD_SHOW_ENRICHMENTS_FIELD);
    // Filter parameters and preferred action are added last, after the display toggles.
    addVariableDefinition(VD_FILTER_PARAMETERS);

    addVariableDefinition(VD_PREFERRED_ACTION);
  }
}
