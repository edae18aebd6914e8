/*
 * Converts JFreeChart RectangleInsets to and from a one-record data table that holds four float
 * insets and a unit type. The static block builds the shared FORMAT and registers a choice
 * converter for UnitType with DataTableConversion. Only after that does it build ONE from 1,1,1,1
 * insets, because toTable reads FORMAT and needs every field to be present. The instance methods
 * delegate to the static toBean and toTable, ignoring both the original value and the format
 * argument.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.datatable.converter.Choice;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.ui.RectangleInsets;
import org.jfree.util.UnitType;

public class FCRectangleInsets extends AbstractFormatConverter<RectangleInsets> {

  /**
   * Shared by every instance and by ONE; its fields are appended in the static block below.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  public static final String VF_RECTANGLE_INSETS_TOP = "top";
  public static final String VF_RECTANGLE_INSETS_LEFT = "left";
  public static final String VF_RECTANGLE_INSETS_BOTTOM = "bottom";
  public static final String VF_RECTANGLE_INSETS_RIGHT = "right";
  public static final String VF_UNIT_TYPE = "unitType";

  public static final DataTable ONE;
  static {
    // The record's display name lists the four insets, comma-separated, in constructor order: top,
    // left, bottom, right.
    FORMAT.setNamingExpression(new Expression("{top} + ', ' + {left} + ', ' + {bottom} + ', ' +{right}"));
    
    ChoicesConverter ccUnitType = new ChoicesConverter(UnitType.class);
    ccUnitType.add(new Choice<UnitType>("Absolute", Cres.get().getString("absolute"), UnitType.ABSOLUTE));
    ccUnitType.add(new Choice<UnitType>("Relative", Cres.get().getString("relative"), UnitType.RELATIVE));
    // Registered globally so DataTableConversion can map the unitType field to and from UnitType,
    // which toBean relies on through convertValueFromField.
    DataTableConversion.registerFormatConverter(ccUnitType);
    
    // Each inset is a float field with 1.0 as its default and a localized description.
    FieldFormat top = FieldFormat.create("<" + VF_RECTANGLE_INSETS_TOP + ">" + "<F><A=1.0><D=" + Cres.get().getString("wTop") + ">");
    FORMAT.addField(top);
    FieldFormat left = FieldFormat.create("<" + VF_RECTANGLE_INSETS_LEFT + ">" + "<F><A=1.0><D=" +Cres.get().getString("wLeft")+ ">");
    FORMAT.addField(left);
    FieldFormat bottom = FieldFormat.create("<" + VF_RECTANGLE_INSETS_BOTTOM + ">" + "<F><A=1.0><D=" +Cres.get().getString("wBottom")+ ">");
    FORMAT.addField(bottom);
    FieldFormat right = FieldFormat.create("<" + VF_RECTANGLE_INSETS_RIGHT + ">" + "<F><A=1.0><D=" +Cres.get().getString("wRight")+ ">");
    FORMAT.addField(right);
    FORMAT.addField(ccUnitType.createFieldFormat(VF_UNIT_TYPE, Res.get().getString("chUnitType")));
    // Must stay after all addField calls, since toTable builds the record from the completed
    // FORMAT.
    ONE = (DataTable) toTable(new RectangleInsets(1, 1, 1, 1));
   }
  
  public FCRectangleInsets() {
    super(RectangleInsets.class, FORMAT);
  }
  
  @Override
  public RectangleInsets convertToBean(Object value, RectangleInsets originalValue) {    
    return toBean(value);
  }

  @Override
  public Object convertToTable(RectangleInsets value, TableFormat format) {    
    return toTable(value);
  }
  
  public static RectangleInsets toBean(Object value) {
    // Expects a non-null DataTable and reads only its first record.
    DataRecord rec = ((DataTable) value).rec();
    UnitType unit = (UnitType) DataTableConversion.convertValueFromField(rec.getValue(VF_UNIT_TYPE), UnitType.class);
    // Arguments follow the RectangleInsets constructor order: unit, top, left, bottom, right.
    return new RectangleInsets(unit, rec.getFloat(VF_RECTANGLE_INSETS_TOP), rec.getFloat(VF_RECTANGLE_INSETS_LEFT), rec.getFloat(VF_RECTANGLE_INSETS_BOTTOM), rec.getFloat(VF_RECTANGLE_INSETS_RIGHT));
  }

  public static Object toTable(RectangleInsets value) {
    try {
      return DataTableConversion.beanToRecord(value, FORMAT, true, false).wrap();
    } catch (DataTableException ex) {
      // The checked exception is rethrown unchecked so toTable can be called from the static
      // initializer that builds ONE.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }  
}
