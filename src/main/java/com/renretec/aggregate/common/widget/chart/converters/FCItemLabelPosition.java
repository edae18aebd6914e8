/*
 * Converts JFreeChart ItemLabelPosition objects to and from a one-row table with an item label
 * anchor, a text anchor, a rotation anchor and an angle. Item label anchors use a local choice
 * list of 25 localized entries, while text and rotation anchors use the shared text anchor
 * converter. The static block must fill the choice list before it builds field formats from it,
 * and it derives FORMAT_NULLABLE only after all four fields exist. Angles are stored as degrees in
 * the table and as radians in the bean.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.ui.TextAnchor;

public class FCItemLabelPosition extends AbstractFormatConverter<ItemLabelPosition> {

  /**
   * One-row layout filled in the static block; it is the default for toTable and the layout passed
   * to the base class.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  public static final TableFormat FORMAT_NULLABLE;

  public static final String VF_ITEM_LABEL_ANCHOR = "itemLabelAnchor";

  public static final String VF_TEXT_ANCHOR = "textAnchor";

  public static final String VF_ROTATION_ANCHOR = "rotationAnchor";

  public static final String VF_ANGLE = "angle";

  /**
   * Maps stored keys such as inside3 to ItemLabelAnchor constants, with localized display names.
   */
  public static final ChoicesConverter CC_ITEM_LABEL_ANCHOR = new ChoicesConverter(ItemLabelAnchor.class);

  static {
    CC_ITEM_LABEL_ANCHOR.add("center", Res.get().getString("chCenter"), ItemLabelAnchor.CENTER);
    CC_ITEM_LABEL_ANCHOR.add("inside1", Res.get().getString("chInside1"), ItemLabelAnchor.INSIDE1);
    CC_ITEM_LABEL_ANCHOR.add("inside2", Res.get().getString("chInside2"), ItemLabelAnchor.INSIDE2);
    CC_ITEM_LABEL_ANCHOR.add("inside3", Res.get().getString("chInside3"), ItemLabelAnchor.INSIDE3);
    CC_ITEM_LABEL_ANCHOR.add("inside4", Res.get().getString("chInside4"), ItemLabelAnchor.INSIDE4);
    CC_ITEM_LABEL_ANCHOR.add("inside5", Res.get().getString("chInside5"), ItemLabelAnchor.INSIDE5);
    CC_ITEM_LABEL_ANCHOR.add("inside6", Res.get().getString("chInside6"), ItemLabelAnchor.INSIDE6);
    CC_ITEM_LABEL_ANCHOR.add("inside7", Res.get().getString("chInside7"), ItemLabelAnchor.INSIDE7);
    CC_ITEM_LABEL_ANCHOR.add("inside8", Res.get().getString("chInside8"), ItemLabelAnchor.INSIDE8);
    CC_ITEM_LABEL_ANCHOR.add("inside9", Res.get().getString("chInside9"), ItemLabelAnchor.INSIDE9);
    CC_ITEM_LABEL_ANCHOR.add("inside10", Res.get().getString("chInside10"), ItemLabelAnchor.INSIDE10);
    CC_ITEM_LABEL_ANCHOR.add("inside11", Res.get().getString("chInside11"), ItemLabelAnchor.INSIDE11);
    CC_ITEM_LABEL_ANCHOR.add("inside12", Res.get().getString("chInside12"), ItemLabelAnchor.INSIDE12);
    CC_ITEM_LABEL_ANCHOR.add("outside1", Res.get().getString("chOutside1"), ItemLabelAnchor.OUTSIDE1);
    CC_ITEM_LABEL_ANCHOR.add("outside2", Res.get().getString("chOutside2"), ItemLabelAnchor.OUTSIDE2);
    CC_ITEM_LABEL_ANCHOR.add("outside3", Res.get().getString("chOutside3"), ItemLabelAnchor.OUTSIDE3);
    CC_ITEM_LABEL_ANCHOR.add("outside4", Res.get().getString("chOutside4"), ItemLabelAnchor.OUTSIDE4);
    CC_ITEM_LABEL_ANCHOR.add("outside5", Res.get().getString("chOutside5"), ItemLabelAnchor.OUTSIDE5);
    CC_ITEM_LABEL_ANCHOR.add("outside6", Res.get().getString("chOutside6"), ItemLabelAnchor.OUTSIDE6);
    CC_ITEM_LABEL_ANCHOR.add("outside7", Res.get().getString("chOutside7"), ItemLabelAnchor.OUTSIDE7);
    CC_ITEM_LABEL_ANCHOR.add("outside8", Res.get().getString("chOutside8"), ItemLabelAnchor.OUTSIDE8);
    CC_ITEM_LABEL_ANCHOR.add("outside9", Res.get().getString("chOutside9"), ItemLabelAnchor.OUTSIDE9);
    CC_ITEM_LABEL_ANCHOR.add("outside10", Res.get().getString("chOutside10"), ItemLabelAnchor.OUTSIDE10);
    CC_ITEM_LABEL_ANCHOR.add("outside11", Res.get().getString("chOutside11"), ItemLabelAnchor.OUTSIDE11);
    CC_ITEM_LABEL_ANCHOR.add("outside12", Res.get().getString("chOutside12"), ItemLabelAnchor.OUTSIDE12);
    // Registering the choice list lets ItemLabelAnchor values be converted on their own as well as
    // inside this format.
    DataTableConversion.registerFormatConverter((FormatConverter) CC_ITEM_LABEL_ANCHOR);
    
    FORMAT.addField(CC_ITEM_LABEL_ANCHOR.createFieldFormat(VF_ITEM_LABEL_ANCHOR, Res.get().getString("chItemLabelAnchor")));
    FORMAT.addField(ChartConverters.FC_TEXT_ANCHOR.createFieldFormat(VF_TEXT_ANCHOR, Res.get().getString("chTextAnchor")));
    FORMAT.addField(ChartConverters.FC_TEXT_ANCHOR.createFieldFormat(VF_ROTATION_ANCHOR, Res.get().getString("chRotationAnchor")));
    // 'F' makes the angle a float field, which is why toTable casts the degree value to float.
    FORMAT.addField('F', VF_ANGLE, Res.get().getString("chAngle"));
    // Derived after the four addField calls so that the nullable copy carries every field.
    FORMAT_NULLABLE = deriveNullable(FORMAT);
    DataTableConversion.registerFormatConverter(new FCItemLabelPosition());
  }
  
  public FCItemLabelPosition() {
    super(ItemLabelPosition.class, FORMAT);
  }

  @Override
  public Object convertToTable(ItemLabelPosition value, TableFormat format) {
    return toTable(value, format);
  }
  
  public static Object toTable(ItemLabelPosition position, TableFormat format) {
    format = format == null ? FORMAT : format;
    // With a null position the result depends on the layout: one with an isNull field gives a
    // one-row table flagged isNull, and one without it gives null.
    if (position == null){
      DataRecord rec = new DataRecord(format);
      if (rec.hasField("isNull")){
        rec.setValue("isNull", true);
      }
      else {
        return null;
      }
      return rec.wrap();
    }
    // simpleToTable fills the fields from the bean first; the angle it wrote is then replaced, so
    // a bean angle of Math.PI / 2 is stored as 90.0.
    DataTable table = simpleToTable(position, format);
    // The angle is stored in degrees, the bean keeps radians
    table.rec().setValue(VF_ANGLE, (float) Math.toDegrees(position.getAngle()));
    return table;
  }

  @Override
  public ItemLabelPosition convertToBean(Object value, ItemLabelPosition format) {
    // Only the first record is read; the format argument is ignored.
    DataRecord rec = ((DataTable) value).rec();
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
      return null;
    } else {
      // Each anchor goes through its choice converter with a null format, which turns the stored
      // key back into the constant.
      ItemLabelAnchor itemLabelAnchor = (ItemLabelAnchor) CC_ITEM_LABEL_ANCHOR.convertToBean((rec.getValue(VF_ITEM_LABEL_ANCHOR)),null);
      TextAnchor textAnchor = (TextAnchor)  ChartConverters.FC_TEXT_ANCHOR.convertToBean((rec.getValue(VF_TEXT_ANCHOR)),null);
      TextAnchor rotationAnchor = (TextAnchor)  ChartConverters.FC_TEXT_ANCHOR.convertToBean((rec.getValue(VF_ROTATION_ANCHOR)),null);
      // The inverse of toTable: a stored 90.0 becomes about 1.5708 radians. The float field limits
      // precision, so a round trip may not return the exact original angle.
      double angle = Math.toRadians(rec.getFloat(VF_ANGLE));
      return new ItemLabelPosition(itemLabelAnchor, textAnchor, rotationAnchor, angle);
    }
  }
}
