/*
 * Exposes a password field component's text through a password variable that takes the place of
 * the inherited text variable. The definitions override attaches an anonymous getter and setter,
 * both backed by the component text, to a per-instance copy of the static definition. Changes to
 * the text property are always reported to the renderer.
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
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WPasswordField;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class WPasswordFieldContext extends WTextFieldContext<WComponentContext, WPasswordField> {
    public static final String V_PASSWORD = "password";

    public static final TableFormat VFT_PASSWORD = new TableFormat(1, 1, "<" + V_PASSWORD + "><S><F=N>");

    /**
     * Template that createVariableDefinitions clones before it attaches accessors bound to one
     * instance.
     */
    public static VariableDefinition PASSWORD_VD = new VariableDefinition(V_PASSWORD, VFT_PASSWORD, true, true, Cres.get().getString("password"), "default");

    public WPasswordFieldContext(WPasswordField component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        // Removed after super has registered it; the password variable below reads and writes the
        // same component text instead.
        removeVariableDefinition("text");

        // Cloned because the getter and setter capture this instance's component; attaching them
        // to the static template would share them across all instances.
        VariableDefinition passwordVD = PASSWORD_VD.clone();
        passwordVD.setSetter(new VariableSetter() {
            @Override
            public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
                // Reads column 0 of the record returned by rec() and pushes it into the component,
                // always returning true.
                String text = value.rec().getString(0);
                getComponent().setText(text);
                return true;
            }
        });

        passwordVD.setGetter(new VariableGetter() {
            @Override
            public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
                // Builds a fresh one-record table in the definition's format holding the current
                // component text, so each read reflects the component and not a stored value.
                DataTable dt = new DataTable(def.getFormat());
                dt.addRecord().setValue(0, getComponent().getText());
                return dt;
            }
        });
        addDefaultVariableDefinition(passwordVD);
    }

    @Override
    public boolean shouldInformRendererAboutChange(PropertyChangeEvent event, List<WComponentContext> childContexts) {
        // Text property changes always reach the renderer because the password variable is backed
        // by that property; any other property is left to the superclass to decide.
        if ("text".equals(event.getPropertyName()))
            return true;
        else
            return super.shouldInformRendererAboutChange(event, childContexts);
    }
}
