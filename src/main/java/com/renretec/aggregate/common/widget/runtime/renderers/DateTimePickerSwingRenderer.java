/*
 * Renders a WDateTimePicker as a date combo box by delegating its creation to a
 * DateTimePickerRenderHelper. Property changes go to the helper first, and only those it does not
 * handle reach the default renderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.jidesoft.combobox.DateExComboBox;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;
import com.renretec.aggregate.common.widget.context.WDateTimePickerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

public class DateTimePickerSwingRenderer extends DefaultSwingComponentRenderer<WDateTimePicker, WDateTimePickerContext, DateExComboBox, SwingRendererSupport> {

    /**
     * Created anew in each createRender; componentPropertyChanged uses it, so it expects
     * createRender to have run first.
     */
    private DateTimePickerRenderHelper helper;

    public DateTimePickerSwingRenderer(WDateTimePickerContext combo, AbstractSwingWidgetEngine engine) {
        super(combo, engine);
    }

    @Override
    public DateExComboBox createRender() {

        helper = new DateTimePickerRenderHelper(getComponent());

        return helper.createRender();
    }

    @Override
    public void componentPropertyChanged(String prop) {

        if (!helper.handlePropertyChanged(prop)) {
            super.componentPropertyChanged(prop);
        }
    }

}
