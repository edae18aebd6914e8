/*
 * Gives the JIDE colour cell editor a combo box that converts colours in RGBA form, offers more
 * colours and hides the default-colour choice.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.jidesoft.combobox.ColorExComboBox;
import com.jidesoft.converter.ColorConverter;
import com.jidesoft.converter.RgbColorConverter;
import com.jidesoft.grid.ColorCellEditor;

public class ColorEditor extends ColorCellEditor {

  @Override
  protected ColorExComboBox createColorComboBox() {
    ColorExComboBox cc = new ColorExComboBox();
    cc.setConverterContext(ColorConverter.CONTEXT_RGBA);
    cc.setConverter(new RgbColorConverter(true));
    cc.setAllowDefaultColor(false);
    cc.setAllowMoreColors(true);
    cc.setColorMode(1);

    return cc;
  }
}
