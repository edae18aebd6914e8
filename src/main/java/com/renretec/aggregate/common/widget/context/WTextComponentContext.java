/*
 * Defines the table formats and variable definitions that text-bearing widget components share,
 * and registers the text and editable variables for every subclass context. The static blocks run
 * in textual order. The two alignment blocks each add one integer field with three selectable
 * values to a format that starts empty. The last block then builds the four definitions, so the
 * formats already hold their fields when the definitions are created. Subclasses call this
 * createVariableDefinitions first and then choose which alignment definitions to add.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.component.WTextComponent;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingConstants;

public abstract class WTextComponentContext<C extends WComponentContext, T extends WTextComponent> extends WAbstractContext<C, T> {

    public static final String V_TEXT = "text";
    public static final String V_EDITABLE = "editable";
    public static final String V_HORIZONTAL_ALIGNMENT = "horizontalAlignment";
    public static final String V_VERTICAL_ALIGNMENT = "verticalAlignment";

    /**
     * Each format string builds its field name from the matching name constant, so the field
     * inside the table always carries the same name as the variable.
     */
    public static final TableFormat VFT_TEXT = new TableFormat(1, 1, "<" + V_TEXT + "><S><F=N>");
    public final static TableFormat VFT_EDITABLE = new TableFormat(1, 1, "<" + V_EDITABLE + "><B><A=" + true + ">");
    /**
     * These formats start with no fields; the static blocks below add the single alignment field
     * to each.
     */
    public static final TableFormat VFT_HORIZONTAL_ALIGNMENT = new TableFormat(1, 1);
    public static final TableFormat VFT_VERTICAL_ALIGNMENT = new TableFormat(1, 1);

    public final static VariableDefinition TEXT_VD;
    public final static VariableDefinition EDITABLE_VD;

    /**
     * These two are assigned only in the last static block, after their formats are filled.
     */
    public static VariableDefinition HORIZONTAL_ALIGNMENT_VD;
    public static VariableDefinition VERTICAL_ALIGNMENT_VD;

    static {
        FieldFormat<Integer> halignF = FieldFormat.create("<" + V_HORIZONTAL_ALIGNMENT + "><I><A=0>");
        Map<Integer, String> hasv = new HashMap<Integer, String>();
        // The selection map is keyed by SwingConstants values, and its labels are looked up by key
        // through Cres.
        hasv.put(SwingConstants.LEFT, Cres.get().getString("wLeft"));
        hasv.put(SwingConstants.CENTER, Cres.get().getString("wCenter"));
        hasv.put(SwingConstants.RIGHT, Cres.get().getString("wRight"));
        halignF.setSelectionValues(hasv);
        VFT_HORIZONTAL_ALIGNMENT.addField(halignF);
    }

    static {
        FieldFormat<Integer> valignF = FieldFormat.create("<" + V_VERTICAL_ALIGNMENT + "><I><A=0>");
        // Vertical alignment follows the same scheme, reusing the "wCenter" label key for the
        // shared CENTER constant.
        HashMap<Integer, String> vasv = new HashMap<Integer, String>();
        vasv.put(SwingConstants.TOP, Cres.get().getString("wTop"));
        vasv.put(SwingConstants.CENTER, Cres.get().getString("wCenter"));
        vasv.put(SwingConstants.BOTTOM, Cres.get().getString("wBottom"));
        valignF.setSelectionValues(vasv);
        VFT_VERTICAL_ALIGNMENT.addField(valignF);
    }

    static {
        // All four definitions take their display label from Cres by key and pass "default" as the
        // last argument.
        TEXT_VD = new VariableDefinition(V_TEXT, VFT_TEXT, true, true, Cres.get().getString("text"), "default");
        EDITABLE_VD = new VariableDefinition(V_EDITABLE, VFT_EDITABLE, true, true, Cres.get().getString("wEditable"), "default");
        HORIZONTAL_ALIGNMENT_VD = new VariableDefinition(V_HORIZONTAL_ALIGNMENT, VFT_HORIZONTAL_ALIGNMENT, true, true, Cres.get().getString("wAlignment"), "default");
        VERTICAL_ALIGNMENT_VD = new VariableDefinition(V_VERTICAL_ALIGNMENT, VFT_VERTICAL_ALIGNMENT, true, true, Cres.get().getString("wVerticalAlignment"), "default");
    }

    public WTextComponentContext(T component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        addDefaultVariableDefinition(TEXT_VD);
        addVariableDefinition(EDITABLE_VD);
    }

}
