/*
 * Exposes a toggle button's properties as context variables and keeps the type of its "value"
 * variable matched to the button group the button belongs to. The constructor attaches one
 * listener to the button's current group and two to the button itself. The first button listener
 * moves the group listener when the group ID changes and rebuilds the value definition. The second
 * forwards group-ID and selection changes to WComponetRelationsProvider. createValueFormat
 * replaces the "value" definition with one whose field type comes from the group's options. stop
 * detaches all three listeners before the superclass stops.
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
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WButtonGroup;
import com.renretec.aggregate.common.widget.WComponetRelationsProvider;
import com.renretec.aggregate.common.widget.WToggleButton;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCInsets;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

public class WToggleButtonContext extends WTextComponentContext<WToggleButton> {

    /**
     * This definition carries a null format; the getter set in createVariableDefinitions builds
     * the real format from VFT_BUTTON_GROUP_ID on each read.
     */
    private static final VariableDefinition BUTTON_GROUP_ID_VD = new VariableDefinition("buttonGroupID", null, true, true, Cres.get().getString("wButtonGroup"), "default");
    public static final String V_VALUE = "value";
    /**
     * A group ID must match the regex of 3 to 20 word characters; on a mismatch, the message
     * looked up by "wIncorrectResName" is used.
     */
    public static final TableFormat VFT_BUTTON_GROUP_ID = new TableFormat(1, 1, "<buttonGroupID><S><F=N,E><V=<R=^\\w{3,20}$^^" + Cres.get().getString("wIncorrectResName") + ">>");

    /**
     * One instance serves whichever group the button is in, and it reacts only to that group's
     * "options" property, because those options decide the value type.
     */
    private final PropertyChangeListener buttonGroupListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("options")) {
                createValueFormat();
            }
        }
    };
    /**
     * These listeners are kept in fields so stop can remove the exact instances that were added.
     */
    private PropertyChangeListener groupListener1;
    private PropertyChangeListener groupListener2;

    public WToggleButtonContext(WToggleButton component, WidgetTemplate widget) {
        super(component, widget);
        WButtonGroup bg = WidgetComponentUtils.getButtonGroupByID(getWidget(), component.getButtonGroupID());
        if (bg != null) {
            // Removing before adding avoids registering the same listener twice on the group.
            bg.removePropertyChangeListener(buttonGroupListener);
            bg.addPropertyChangeListener(buttonGroupListener);
        }

        groupListener1 = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("buttonGroupID")) {
                    // The event carries both IDs, so the listener is taken off the old group
                    // before it goes onto the new one; a button that leaves a group stops reacting
                    // to that group's option changes. Either lookup may return null, and that step
                    // is then skipped.
                    String oldgr = (String) evt.getOldValue();
                    String newgr = (String) evt.getNewValue();
                    WButtonGroup bg = WidgetComponentUtils.getButtonGroupByID(getWidget(), oldgr);
                    if (bg != null) {
                        bg.removePropertyChangeListener(buttonGroupListener);
                    }
                    bg = WidgetComponentUtils.getButtonGroupByID(getWidget(), newgr);
                    if (bg != null) {
                        bg.addPropertyChangeListener(buttonGroupListener);
                    }
                    // The value type depends on the new group's options, so the definition is
                    // rebuilt even when no group was found.
                    createValueFormat();
                }
            }
        };
        component.addPropertyChangeListener(groupListener1);

        groupListener2 = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("buttonGroupID")) {
                    WComponetRelationsProvider.buttonGroupIDPropertyChanged(getComponent(), getWidget(), (String) evt.getOldValue(), (String) evt.getNewValue());
                } else if (evt.getPropertyName().equals("selected")) {
                    WComponetRelationsProvider.selectedPropertyChanged(getComponent(), getWidget(), (Boolean) evt.getOldValue(), (Boolean) evt.getNewValue());
                }
            }
        };
        component.addPropertyChangeListener(groupListener2);
    }

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        // The inherited "border" definition is dropped for this component.
        removeVariableDefinition("border");
        addDefaultVariableDefinition(WCheckBoxContext.SELECTED_VD);
        addVariableDefinition(HORIZONTAL_ALIGNMENT_VD);
        addVariableDefinition(WButtonContext.VERTICAL_ALIGNMENT_VD);
        addComponentPropertyDefinition("margin", Res.get().getString("chMargins"), FCInsets.FORMAT_NULLABLE);

        // A clone is used so the setter and getter, which capture this context's component, are
        // not attached to the shared static definition.
        VariableDefinition groupIDVD = BUTTON_GROUP_ID_VD.clone();
        groupIDVD.setSetter(new VariableSetter() {
            @Override
            public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
                getComponent().setButtonGroupID(value.rec().getString("buttonGroupID"));
                return true;
            }
        });
        groupIDVD.setGetter(new VariableGetter() {
            @Override
            public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
                // The format is cloned on every read, and its selection values are filled from the
                // groups present at that moment, so later additions or removals show up.
                TableFormat rf = VFT_BUTTON_GROUP_ID.clone();
                rf.getField("buttonGroupID").setSelectionValues(getButtonGroupSelValues());
                DataTable dt = new DataTable(rf);
                dt.addRecord().setValue("buttonGroupID", getComponent().getButtonGroupID());
                return dt;
            }
        });
        addVariableDefinition(groupIDVD);
        // This creates the first "value" definition; the listeners call createValueFormat again
        // later.
        createValueFormat();
        addIconsProperties();
    }

    private void addIconsProperties() {
        addVariableDefinition(WButtonContext.ICON_VD);
        addComponentPropertyDefinition("iconTextGap", Res.get().getString("iconTextGap"), WButtonContext.VFT_ICON_TEXT_GAP);
        addComponentPropertyDefinition("pressedIcon", Res.get().getString("pressedIcon"), WButtonContext.VFT_PRESSED_ICON);
        addComponentPropertyDefinition("disabledIcon", Res.get().getString("disabledIcon"), WButtonContext.VFT_DISABLED_ICON);
        addComponentPropertyDefinition("selectedIcon", Res.get().getString("selectedIcon"), WButtonContext.VFT_SELECTED_ICON);
        addComponentPropertyDefinition("rolloverIcon", Res.get().getString("rolloverIcon"), WButtonContext.VFT_ROLLOVER_ICON);
    }

    private void createValueFormat() {
        // With no matching group, the type is 'S'. With a group, the type comes from
        // getOptionsType on its options, and a result of 0 also falls back to 'S'.
        WButtonGroup bg = WidgetComponentUtils.getButtonGroupByID(getWidget(), getComponent().getButtonGroupID());
        char valueType;
        if (bg == null) {
            valueType = 'S';
        } else {
            valueType = WComboBoxContext.getOptionsType(bg.getOptions(), true);
        }
        if (valueType == 0) {
            valueType = 'S';
        }

        // For example, a valueType of 'I' produces the format "<value><I><F=N>".
        TableFormat rf = new TableFormat(1, 1, "<" + V_VALUE + "><" + valueType + "><F=N>");
        // The old "value" definition is removed first so that only one definition of that name
        // exists after the rebuild.
        removeVariableDefinition(V_VALUE);
        VariableDefinition valueVD = new VariableDefinition(V_VALUE, rf, true, true, Cres.get().getString("value"), "default");
        valueVD.setSetter(new VariableSetter() {
            @Override
            public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
                // The setter always passes the string form of the record's value, whatever the
                // field type.
                getComponent().setValue(value.rec().getString(V_VALUE));
                return true;
            }
        });
        valueVD.setGetter(new VariableGetter() {
            @Override
            public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
                DataTable dt = new DataTable(def.getFormat());
                DataRecord dr = dt.addRecord();
                // The getter converts the component's value to the field's current type, so a read
                // matches the format chosen by the latest rebuild.
                Object converted = DataTableConversion.convertValueToField(dr.getFormat(V_VALUE), getComponent().getValue());
                dr.setValue(V_VALUE, converted);
                return dt;
            }
        });
        addVariableDefinition(valueVD);
    }

    private Map<Object, String> getButtonGroupSelValues() {
        Map<Object, String> values = new HashMap<Object, String>();
        // The empty-string key, labeled by "none", lets a user clear the group; group names serve
        // as both key and label, so duplicate names collapse into one entry.
        values.put("", Cres.get().getString("none"));
        for (WButtonGroup bg : getWidget().getButtonGroups()) {
            values.put(bg.getName(), bg.getName());
        }
        return values;
    }

    @Override
    public DataTable getVariableDefaultValue(VariableDefinition vd) {
        // The default for buttonGroupID is one record built from the static format, without the
        // dynamic selection list.
        if (vd.getName().equals("buttonGroupID")) {
            DataTable dt = new DataTable(VFT_BUTTON_GROUP_ID);
            dt.addRecord();
            return dt;
        } else {
            return super.getVariableDefaultValue(vd);
        }
    }

    @Override
    public void stop() {
        // The group is found by the button's current ID, and its listener is removed before the
        // button's own listeners.
        WButtonGroup bg = WidgetComponentUtils.getButtonGroupByID(getWidget(), getComponent().getButtonGroupID());
        if (bg != null) {
            bg.removePropertyChangeListener(buttonGroupListener);
        }
        getComponent().removePropertyChangeListener(groupListener1);
        getComponent().removePropertyChangeListener(groupListener2);
        super.stop();
    }

}
