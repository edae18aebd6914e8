/*
 * Exposes a button component as a context, adding to the text-component variables alignment,
 * margins, a list of named operations, icons and several appearance properties, plus a click
 * event. The static block builds the shared formats and definitions once.
 * createVariableDefinitions then attaches per-instance accessors that read and write the
 * component's operation list. fireClickEvent copies an AWT action event into a click event, and
 * fireButtonActions fires each stored operation name as an event on the root context, in list
 * order.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCInsets;
import com.renretec.aggregate.common.widget.component.WButton;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WButtonContext extends WTextComponentContext<WComponentContext, WButton>
{
    // variable ids
    public static final String V_OPERATIONS = "operations";

    /**
     * Field name looked up in each row by the operations setter.
     */
    public static final String VF_OPERATIONS_OPERATION = "operation";

    /**
     * Starts without fields; its single field is added in the static block.
     */
    public static final TableFormat VFT_OPERATIONS = new TableFormat();

    // events
    public static final String E_CLICK = "click";

    public static final String EF_MODIFIERS = "modifiers";
    public static final String EF_WHEN = "when";
    public static final String EF_CLICK_ACTION_COMMAND = "actionCommand";

    /**
     * Built in the static block by cloning the inherited EFT_EVENT format and appending modifiers,
     * when and actionCommand fields.
     */
    public static final TableFormat EDT_CLICK;
    public static final EventDefinition ED_CLICK;

    /**
     * Shared templates: OPERATIONS_VD is cloned per instance before accessors are attached, while
     * ICON_VD is added as is.
     */
    public static final VariableDefinition OPERATIONS_VD;
    public static final VariableDefinition ICON_VD;

    /**
     * Single-row, single-field formats, each backing the component property of the same name
     * registered in createVariableDefinitions.
     */
    public static final TableFormat VFT_PRESSED_ICON = new TableFormat(1, 1, FieldFormat.create("pressedIcon", 'A').setNullable(true).setEditor("image"));
    public static final TableFormat VFT_DISABLED_ICON = new TableFormat(1, 1, FieldFormat.create("disabledIcon", 'A').setNullable(true).setEditor("image"));
    public static final TableFormat VFT_SELECTED_ICON = new TableFormat(1, 1, FieldFormat.create("selectedIcon", 'A').setNullable(true).setEditor("image"));
    public static final TableFormat VFT_ROLLOVER_ICON = new TableFormat(1, 1, FieldFormat.create("rolloverIcon", 'A').setNullable(true).setEditor("image"));
    public static final TableFormat VFT_ICON_TEXT_GAP = new TableFormat(1, 1, FieldFormat.create("iconTextGap", 'I'));
    /**
     * These two are declared with the encoded field-format string instead of create(name, type).
     */
    public static final TableFormat VFT_FOCUS_PAINTED = new TableFormat(1, 1, FieldFormat.create("<focusPainted><B><A=true>"));
    public static final TableFormat VFT_CONTENT_AREA_FILLED = new TableFormat(1, 1, FieldFormat.create("<contentAreaFilled><B><A=true>"));

    static {
        // The operation field's description comes from the resource bundle, and its selection
        // values are the default actions.
        FieldFormat<String> ff = FieldFormat.create("<" + VF_OPERATIONS_OPERATION + ">" + "<S><F=N>" + "<D=" + Cres.get().getString("operation") + ">");
        ff.setSelectionValues(getDefaultActions());
        VFT_OPERATIONS.addField(ff);

        EDT_CLICK = EFT_EVENT.clone();
        EDT_CLICK.addField('I', EF_MODIFIERS, Res.get().getString("wModifiers"));
        EDT_CLICK.addField('D', EF_WHEN, Res.get().getString("wWhen"));
        EDT_CLICK.addField('S', EF_CLICK_ACTION_COMMAND, Res.get().getString("wActionCommand"));

        ED_CLICK = new EventDefinition(E_CLICK, EDT_CLICK, Res.get().getString("eClick"), "default");

        OPERATIONS_VD = new VariableDefinition(V_OPERATIONS, VFT_OPERATIONS, true, true, Cres.get().getString("operations"), "default");

        TableFormat rf = new TableFormat(1, 1);
        FieldFormat ff1 = FieldFormat.create("icon", 'A');
        ff1.setNullable(true);
        ff1.setDescription(Cres.get().getString("icon"));
        ff1.setEditor("image");
        rf.addField(ff1);

        // The three references point at the "enabled" property of the pressedIcon, rolloverIcon
        // and disabledIcon entries; the bindings below tie each one to whether the main icon is
        // set.
        Reference reference = new Reference();
        reference.setEntity("pressedIcon");
        reference.setField("pressedIcon");
        reference.setProperty("enabled");

        Reference reference1 = new Reference();
        reference1.setEntity("rolloverIcon");
        reference1.setField("rolloverIcon");
        reference1.setProperty("enabled");

        Reference reference2 = new Reference();
        reference2.setEntity("disabledIcon");
        reference2.setField("disabledIcon");
        reference2.setProperty("enabled");

        // One expression instance, true when the icon field is non-null, is shared by all three
        // bindings.
        Expression expression = new Expression("{icon}!=null?true:false");
        rf.addBinding(new Binding(reference, expression));
        rf.addBinding(new Binding(reference1, expression));
        rf.addBinding(new Binding(reference2, expression));

        ICON_VD = new VariableDefinition("icon", rf, true, true, Cres.get().getString("icon"), "default");
    }

    /**
     * Returns a new map on each call, mapping the action keys submit, logout and close to
     * localized labels; HashMap leaves iteration order undefined.
     */
    public static Map<String, String> getDefaultActions()
    {
        Map<String, String> result = new HashMap<String, String>();
        result.put("submit", Cres.get().getString("wSubmit"));
        result.put("logout", Cres.get().getString("wLogout"));
        result.put("close", Cres.get().getString("close"));
        return result;
    }

    public WButtonContext(WButton component, WidgetTemplate widget)
    {
        super(component, widget);
    }

    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        // Added after super.setupMyself so the click event joins the inherited setup.
        addEventDefinition(ED_CLICK);
    }

    @Override
    protected void createVariableDefinitions()
    {
        super.createVariableDefinitions();

        addVariableDefinition(HORIZONTAL_ALIGNMENT_VD);
        addVariableDefinition(VERTICAL_ALIGNMENT_VD);
        addComponentPropertyDefinition("margin", Res.get().getString("chMargins"), FCInsets.FORMAT_NULLABLE);

        // Cloned so the accessors, which capture this instance's component, are never attached to
        // the shared static definition.
        VariableDefinition actionsVd = OPERATIONS_VD.clone();
        actionsVd.setGetter(new VariableGetter()
        {
            public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
            {
                // One row per operation, in the component's list order, with the name in column 0.
                DataTable dt = new DataTable(VFT_OPERATIONS);

                for (Object act : getComponent().getOperations())
                {
                    DataRecord dr = dt.addRecord();
                    dr.setValue(0, act);
                }
                return dt;
            }
        });
        actionsVd.setSetter(new VariableSetter()
        {
            public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
            {
                // All rows are validated before anything is applied: a null operation or a
                // repeated name throws, and the component keeps its old list. Example: [submit,
                // close, submit] fails on the third row. An empty table sets an empty list.
                List<String> operations = new LinkedList<String>();

                for (int i = 0; i < value.getRecordCount(); i++)
                {
                    Object rawValue = value.getRecord(i).getValue(VF_OPERATIONS_OPERATION);
                    if (rawValue == null)
                        throw new ContextException("Operation must not be empty");
                    // Non-string values are stored as their toString text, so duplicates are
                    // compared as text.
                    String aValue = rawValue.toString();
                    for (String act : operations)
                    {
                        if (act.equals(aValue))
                            throw new ContextException("There must be only one '" + aValue + "' action");
                    }
                    operations.add(aValue);
                }
                getComponent().setOperations(operations);
                return true;
            }
        });
        addVariableDefinition(actionsVd);
        addVariableDefinition(ICON_VD);

        addComponentPropertyDefinition("iconTextGap", Res.get().getString("iconTextGap"), VFT_ICON_TEXT_GAP);

        addComponentPropertyDefinition("pressedIcon", Res.get().getString("pressedIcon"), VFT_PRESSED_ICON);
        addComponentPropertyDefinition("disabledIcon", Res.get().getString("disabledIcon"), VFT_DISABLED_ICON);
        addComponentPropertyDefinition("rolloverIcon", Res.get().getString("rolloverIcon"), VFT_ROLLOVER_ICON);
        addComponentPropertyDefinition("focusPainted", Res.get().getString("focusPainted"), VFT_FOCUS_PAINTED);
        addComponentPropertyDefinition("contentAreaFilled", Res.get().getString("contentAreaFilled"), VFT_CONTENT_AREA_FILLED);
    }
    
    public Event fireClickEvent(ActionEvent e)
    {
        // createAWTEventData fills the inherited event fields from the AWT event, and the three
        // click-specific fields are then set on the same record.
        DataRecord eventData = createAWTEventData(e, EDT_CLICK);
        eventData.setValue(EF_MODIFIERS, e.getModifiers());
        // The AWT timestamp in milliseconds becomes a Date for the D-typed field.
        eventData.setValue(EF_WHEN, new Date(e.getWhen()));
        eventData.setValue(EF_CLICK_ACTION_COMMAND, e.getActionCommand());

        // The record is wrapped into a one-row table as the event's data.
        return fireEvent(E_CLICK, eventData.wrap());
    }

    /**
     * Fires each configured operation name as an event on the root context, in list order; the
     * click event is not fired here.
     */
    public void fireButtonActions()
    {
        Context rootPanelContext = getContextManager().getRoot();
        for (String operationName : getComponent().getOperations())
        {
            rootPanelContext.fireEvent(operationName);
        }
    }
}
