/*
 * Exposes a button group as a context. It replaces all inherited variables with bindings, the
 * selected button's name, a selected value typed from the group's options, and option variables
 * built by the WComboBoxContext helper. Group members are the toggle buttons that WidgetUtils
 * finds in the template under this group's name. A property-change listener registered in the
 * constructor rebuilds the selected-value and option definitions whenever "options" changes, and
 * stop unregisters it. The setter and getter accessors are created lazily once and reused on every
 * rebuild.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WToggleButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WButtonGroupContext extends WAbstractContext<WComponentContext, WButtonGroup>
{
    public static final String V_SELECTED_BUTTON = "selectedButton";
    /**
     * Declared with no format, because the per-instance getter builds its own format with current
     * selection values; VFT_SELECTED_BUTTON serves as the base and the default.
     */
    public static final VariableDefinition SELECTED_BUTTON_VD = new VariableDefinition(V_SELECTED_BUTTON, (TableFormat)null, true, true, Cres.get().getString("wNameSelectedButton"), "default");
    public static final TableFormat VFT_SELECTED_BUTTON = new TableFormat(1, 1, "<" + V_SELECTED_BUTTON + "><S><F=N>");

    public static final String V_SELECTED_VALUE = "selectedValue";
    
    private VariableSetter selectedValSetter;
    private VariableGetter selectedOptsVGetter;
    private VariableSetter selectedOptsVSetter;
    /**
     * Reacts only to the "options" property; other property changes are ignored.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("options")) {
                createSelectedValueVD();
                WComboBoxContext.createSelOptionsVariables(WButtonGroupContext.this, getComponent().getOptions(), "system", getSelectedOptsVSetter(), getSelectedOptsVGetter());
            }
        }
    };
    
    public WButtonGroupContext(WButtonGroup component, WidgetTemplate widget)
    {
        super(component, widget);
        component.addPropertyChangeListener(listener);
        // Copies an already selected toggle button into the group; if several are selected, the
        // last one returned wins.
        for(WToggleButton tb: WidgetUtils.getToggleButtonsForGroup(widget, getComponent().getName())) {
            if(tb.isSelected()) {
                getComponent().setSelectedButton(tb.getName());
            }
        }
    }
    
    @Override
    public void stop()
    {
        // The listener is removed before super.stop so the component no longer calls back into the
        // stopped context.
        getComponent().removePropertyChangeListener(listener);
        super.stop(); 
    }

    @Override
    protected void createVariableDefinitions()
    {
        super.createVariableDefinitions();

        // Drops whatever super just defined, so only bindings and the group-specific variables
        // remain.
        removeAllVariableDefinitions();

        addVariableDefinition(WComponentContext.BINDINGS_VD);

        VariableDefinition selButVD = SELECTED_BUTTON_VD.clone();
        selButVD.setSetter(new VariableSetter()
        {
            public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
            {
                // Stores the name without checking that such a button exists; the getter handles
                // unknown names.
                getComponent().setSelectedButton(value.rec().getString(V_SELECTED_BUTTON));
                return true;
            }
        });
        selButVD.setGetter(new VariableGetter()
        {
            public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
            {
                TableFormat rf = VFT_SELECTED_BUTTON.clone();

                // Selection values are rebuilt on each read, so buttons added to or removed from
                // the group show up.
                rf.getField(V_SELECTED_BUTTON).setSelectionValues(getSelectedButtonValues(getWidget()));
                DataTable dt = new DataTable(rf);
                String sRes = getComponent().getSelectedButton();

                // A stored name that matches no current toggle button reads as null, the "not set"
                // entry. Example: "b2" is stored but b2 has left the group, so null is returned.
                if (!getSelectedButtonValues(getWidget()).containsKey(getComponent().getSelectedButton()))
                {
                    sRes = null;
                }
                dt.addRecord().setValue(V_SELECTED_BUTTON, sRes);
                return dt;
            }
        });
        addVariableDefinition(selButVD);
        createSelectedValueVD();
        WComboBoxContext.createSelOptionsVariables(this, getComponent().getOptions(), "system", getSelectedOptsVSetter(), getSelectedOptsVGetter());
    }

    private void createSelectedValueVD() {
        // Removing first lets the listener call this repeatedly without leaving duplicate
        // definitions.
        removeVariableDefinition("selectedValue");
        // The field type is derived from the current options, so changing the options can change
        // the variable's type.
        TableFormat rf = new TableFormat(1, 1, "<" + V_SELECTED_VALUE + "><" + WComboBoxContext.getOptionsType(getComponent().getOptions(), true) + "><F=N>");
        VariableDefinition seltdValue = new VariableDefinition(V_SELECTED_VALUE, rf, true, true, Cres.get().getString("wSelectedValue"), "system");
        seltdValue.setSetter(getSelectedValSetter());
        addDefaultVariableDefinition(seltdValue);
    }
    
    /**
     * Created once and cached, so every rebuild of selectedValue reuses the same setter instance.
     */
    public VariableSetter getSelectedValSetter() {
        if (selectedValSetter == null) {
            selectedValSetter = new VariableSetter() {
                
                @Override
                public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
                    getComponent().setSelectedValue(value.rec().getValue(V_SELECTED_VALUE));
                    return true;
                }
            };
        }
        return selectedValSetter;
    }
    
    public VariableGetter getSelectedOptsVGetter() {
        if (selectedOptsVGetter == null) {
            selectedOptsVGetter = new VariableGetter() {

                @Override
                public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
                    // One row per option, with the description added first and the key second,
                    // filling fields in the definition's column order.
                    DataTable dt = new DataTable(def.getFormat());
                    for (Map.Entry<Object, String> entry : getComponent().getOptions().entrySet()) {
                        dt.addRecord()
                                .addValue(entry.getValue()).addValue(entry.getKey());
                    }
                    return dt;
                }
            };
        }
        return selectedOptsVGetter;
    }
    
    public VariableSetter getSelectedOptsVSetter() {
        if (selectedOptsVSetter == null) {
            selectedOptsVSetter = new VariableSetter() {
                
                @Override
                public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
                    // LinkedHashMap keeps row order; a repeated value keeps its first position but
                    // takes the later row's description.
                    Map<Object, String> options = new LinkedHashMap<>();
                    for (DataRecord rec : value) {
                        options.put(rec.getValue("value"), rec.getString("description"));
                    }
                    getComponent().setOptions(options);
                    return true;
                }
            };
        }
        return selectedOptsVSetter;
    }
    

    /**
     * Maps null to the "not set" label so no selection is a valid choice, and maps each member
     * button's name to itself; HashMap allows the null key.
     */
    private Map<Object, String> getSelectedButtonValues(WidgetTemplate widget)
    {
        Map<Object, String> values = new HashMap<Object, String>();
        values.put(null, Cres.get().getString("wNotSet"));

        // Find all toggle buttons
        for (WToggleButton tb : WidgetUtils.getToggleButtonsForGroup(widget, getComponent().getName()))
        {
            values.put(tb.getName(), tb.getName());
        }
        return values;
    }

    @Override
    public DataTable getVariableDefaultValue(VariableDefinition vd)
    {
        // The default for selectedButton is one empty row in the base format.
        if (vd.getName().equals(V_SELECTED_BUTTON))
        {
            DataTable dt = new DataTable(VFT_SELECTED_BUTTON);
            dt.addRecord();
            return dt;
        }
        return super.getVariableDefaultValue(vd);
    }

    @Override
    public void setVariable(String variable, String field, Integer row, Object value) throws ContextException {
        // A raw Map for "options" goes straight to the component as option map without table
        // conversion; any other variable or value type takes the normal path.
        if(variable.equals("options") && value instanceof Map) {
            getComponent().setOptions((Map<Object, String>)value);
        } else {
            super.setVariable(variable, field, row, value);
        }
    }
    
}
