/*
 * Exposes a toggle button's properties as context variables and keeps the type of its value
 * variable in step with the button group it belongs to. The constructor attaches one listener to
 * the current group, which rebuilds the value definition when the group's options change. It also
 * attaches two listeners to the button: one moves the group listener and rebuilds the value
 * definition when buttonGroupID changes, and the other forwards group and selection changes to
 * WComponetRelationsProvider. stop detaches all three listeners before delegating to the
 * superclass.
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
import com.renretec.aggregate.common.widget.WComponetRelationsProvider;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.chart.converters.FCInsets;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WToggleButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

public class WToggleButtonContext extends WTextComponentContext<WComponentContext, WToggleButton> {
    /**
     * Template for the buttonGroupID variable, built with a null format; createVariableDefinitions
     * clones it and attaches this component's setter and getter to the clone, so the shared static
     * instance never gets them.
     */
    private static final VariableDefinition BUTTON_GROUP_ID_VD = new VariableDefinition("buttonGroupID", null, true, true, Cres.get().getString("wButtonGroup"), "default");
    
    public static final String V_VALUE = "value";
    
    /**
     * Single-record format for the group ID: the value must be 3 to 20 word characters, and the
     * localized error text is used when it is not. The getter clones this before adding selection
     * values, so the shared instance holds none.
     */
    public static final TableFormat VFT_BUTTON_GROUP_ID = new TableFormat(1, 1, "<buttonGroupID><S><F=N,E><V=<R=^\\w{3,20}$^^" + Cres.get().getString("wIncorrectResName") + ">>");
    
    /**
     * Registered on the group the component currently names; a change to that group's options can
     * change the value type, so the value variable is rebuilt.
     */
    private final PropertyChangeListener buttonGroupListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("options")) {
                createValueFormat();
            }
        }
    };
    
    /**
     * Kept as fields so stop can remove exactly these instances from the component.
     */
    private final PropertyChangeListener groupListener1;
    private final PropertyChangeListener groupListener2;
    
    public WToggleButtonContext(final WToggleButton component, final WidgetTemplate widget) {
        super(component, widget);
        
        WButtonGroup bg = WidgetUtils.getButtonGroupByID(getWidget(), component.getButtonGroupID());
        
        if (bg != null) {
            // Removing before adding keeps this listener registered on the group only once, even
            // if it was already attached.
            bg.removePropertyChangeListener(buttonGroupListener);
            bg.addPropertyChangeListener(buttonGroupListener);
        }
        
        // On a group change the options listener leaves the old group and joins the new one, then
        // the value format is rebuilt from the new group's options; a name with no matching group
        // just skips that side.
        groupListener1 = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("buttonGroupID")) {
                    String oldgr = (String) evt.getOldValue();
                    String newgr = (String) evt.getNewValue();
                    
                    WButtonGroup bg = WidgetUtils.getButtonGroupByID(getWidget(), oldgr);
                    if (bg != null) {
                        bg.removePropertyChangeListener(buttonGroupListener);
                    }
                    bg = WidgetUtils.getButtonGroupByID(getWidget(), newgr);
                    if (bg != null) {
                        bg.addPropertyChangeListener(buttonGroupListener);
                    }
                    createValueFormat();
                }
            }
        };
        
        component.addPropertyChangeListener(groupListener1);
        
        // Passes old and new values on to WComponetRelationsProvider; the casts expect
        // buttonGroupID events to carry Strings and selected events to carry Booleans.
        groupListener2 = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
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
        // Drops the inherited border variable; selection, alignment, margin, group, value and icon
        // variables are added after it.
        removeVariableDefinition("border");
        addDefaultVariableDefinition(WCheckBoxContext.SELECTED_VD);
        addVariableDefinition(WTextComponentContext.HORIZONTAL_ALIGNMENT_VD);
        addVariableDefinition(WButtonContext.VERTICAL_ALIGNMENT_VD);
        addComponentPropertyDefinition("margin", Res.get().getString("chMargins"), FCInsets.FORMAT_NULLABLE);
        
        // The setter passes the record's string straight to the component, whose groupListener1
        // then handles switching groups and rebuilding the value format.
        VariableDefinition groupIDVD = BUTTON_GROUP_ID_VD.clone();
        
        groupIDVD.setSetter(new VariableSetter() {
            @Override
            public boolean set(final Context con, final VariableDefinition def, final CallerController caller, final RequestController request, final DataTable value) throws ContextException {
                getComponent().setButtonGroupID(value.rec().getString("buttonGroupID"));
                
                return true;
            }
        });
        
        groupIDVD.setGetter(new VariableGetter() {
            @Override
            public DataTable get(final Context con, final VariableDefinition def, final CallerController caller, final RequestController request) throws ContextException {
                // Cloned on every read so the current group names can be attached as selection
                // values without altering the shared format; groups added since the last read
                // therefore show up.
                TableFormat rf = VFT_BUTTON_GROUP_ID.clone();
                
                rf.getField("buttonGroupID").setSelectionValues(getButtonGroupSelValues());
                
                DataTable dt = new DataTable(rf);
                dt.addRecord().setValue("buttonGroupID", getComponent().getButtonGroupID());
                
                return dt;
            }
        });
        
        addVariableDefinition(groupIDVD);
        
        // The value definition depends on the current group's options, so it is built here and
        // rebuilt later by the listeners.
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
    
    /**
     * Rebuilds the value variable with a field type taken from the group's options. When no group
     * matches, or getOptionsType returns the zero char, the type falls back to 'S', giving the
     * format <value><S><F=N>. The old definition is removed first, so repeated calls replace it
     * instead of adding a second one.
     */
    private void createValueFormat() {
        WButtonGroup bg = WidgetUtils.getButtonGroupByID(getWidget(), getComponent().getButtonGroupID());
        
        char valueType;
        
        if (bg == null) {
            valueType = 'S';
        } else {
            valueType = WComboBoxContext.getOptionsType(bg.getOptions(), true);
        }
        
        if ((byte) valueType == 0) {
            valueType = 'S';
        }
        
        TableFormat rf = new TableFormat(1, 1, "<value><" + valueType + "><F=N>");
        
        removeVariableDefinition(V_VALUE);
        
        VariableDefinition valueVD = new VariableDefinition(V_VALUE, rf, true, true, Cres.get().getString("value"), "default");
        
        valueVD.setSetter(new VariableSetter() {
            @Override
            public boolean set(final Context con, final VariableDefinition def, final CallerController caller, final RequestController request, final DataTable value) throws ContextException {
                getComponent().setValue(value.rec().getString(V_VALUE));
                
                return true;
            }
        });
        
        // Converts the component's value to the field's current type, so a group whose options
        // yield a non-string type returns a typed value; the setter above always reads the
        // incoming value as a string.
        valueVD.setGetter(new VariableGetter() {
            @Override
            public DataTable get(final Context con, final VariableDefinition def, final CallerController caller, final RequestController request) throws ContextException {
                DataTable dt = new DataTable(def.getFormat());
                DataRecord dr = dt.addRecord();
                
                Object converted = DataTableConversion.convertValueToField(dr.getFormat(V_VALUE), getComponent().getValue());
                
                dr.setValue(V_VALUE, converted);
                
                return dt;
            }
        });
        
        addVariableDefinition(valueVD);
    }
    
    /**
     * The empty string maps to the localized "none" label and each group name maps to itself; in a
     * HashMap the entries have no set order, and groups sharing a name collapse into one entry.
     */
    private Map<Object, String> getButtonGroupSelValues() {
        Map<Object, String> values = new HashMap<Object, String>();
        
        values.put("", Cres.get().getString("none"));
        
        for (WButtonGroup bg : getWidget().getButtonGroups()) {
            values.put(bg.getName(), bg.getName());
        }
        
        return values;
    }
    
    /**
     * The buttonGroupID default is one record in the shared format with its field defaults,
     * without the selection values the getter adds.
     */
    @Override
    public DataTable getVariableDefaultValue(final VariableDefinition vd) {
        if (vd.getName().equals("buttonGroupID")) {
            DataTable dt = new DataTable(VFT_BUTTON_GROUP_ID);
            dt.addRecord();
            
            return dt;
        } else {
            return super.getVariableDefaultValue(vd);
        }
    }
    
    /**
     * Looks up the group the component names now; this finds the group the listener is on because
     * groupListener1 moves it on every group change.
     */
    @Override
    public void stop() {
        WButtonGroup bg = WidgetUtils.getButtonGroupByID(getWidget(), getComponent().getButtonGroupID());
        if (bg != null) {
            bg.removePropertyChangeListener(buttonGroupListener);
        }
        
        getComponent().removePropertyChangeListener(groupListener1);
        getComponent().removePropertyChangeListener(groupListener2);
        
        super.stop();
    }
}
