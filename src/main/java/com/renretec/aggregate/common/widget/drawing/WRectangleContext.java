/*
 * Context of WRectangle that adds the arc width and arc height properties after the stroke.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;

public class WRectangleContext extends WDrawingContext<WRectangleContext, WRectangle> {

    /**
     * Unlike the other drawing formats, the field itself carries the localized title as a third
     * argument, the same text later passed as the property description.
     */
    public static final TableFormat VFT_ARC_WIDTH = new TableFormat(1, 1, FieldFormat.create(WRectangle.V_ARC_WIDTH, 'F', Res.get().getString("chArcWidth")));
    public static final TableFormat VFT_ARC_HEIGHT = new TableFormat(1, 1, FieldFormat.create(WRectangle.V_ARC_HEIGHT, 'F', Res.get().getString("chArcHeight")));


    public WRectangleContext(WRectangle component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        // Each arc property uses its own single-field 'F' format, matching the float field.
        addComponentPropertyDefinition(WRectangle.V_ARC_WIDTH, Res.get().getString("chArcWidth"), VFT_ARC_WIDTH);
        addComponentPropertyDefinition(WRectangle.V_ARC_HEIGHT, Res.get().getString("chArcHeight"), VFT_ARC_HEIGHT);
    }
}
