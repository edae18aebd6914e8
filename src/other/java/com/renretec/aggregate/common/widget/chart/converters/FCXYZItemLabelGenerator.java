/*
 * Converts between a BubbleXYItemLabelGenerator and a single-record data table, in both
 * directions. The format is a clone of FCXYItemLabelGenerator's nullable format with these
 * changes: yFormatType is removed, so xFormatType alone selects number (0) or date (1) formats for
 * all three axes, and a zFormat field is added. convertToTable writes the pattern of each format.
 * convertToBean rebuilds the generator from those patterns. The static block registers an instance
 * with DataTableConversion.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.widget.Res;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.BubbleXYItemLabelGenerator;

public class FCXYZItemLabelGenerator extends AbstractFormatConverter<AbstractXYItemLabelGenerator>
{
  /**
   * FCXYZToolTipGenerator clones this format. Reading this field first runs this class's static
   * block, so that clone already holds these edits.
   */
  public static final TableFormat FORMAT_NULLABLE = FCXYItemLabelGenerator.FORMAT_NULLABLE.clone();
  public static final String VF_Z_FORMAT = "zFormat";

  static
  {
    // For a bubble generator {3} is the z value, so by default the label shows only z.
    FORMAT_NULLABLE.getField("formatString").setDefault("{3}");
    
    // Relabelled because this one type field now covers x, y and z.
    FORMAT_NULLABLE.getField("xFormatType").setDescription(Res.get().getString(
        "chFormat"));
    
    removeFiledFromNullableFormat(FORMAT_NULLABLE, "yFormatType");
    
    // The default is the pattern of a freshly constructed bubble generator's z number format.
    addFiledToNullableFormat(FORMAT_NULLABLE, FieldFormat.create(VF_Z_FORMAT, 'S',
            Res.get().getString("chZFormat"), FCNumberFormat.toTable((new BubbleXYItemLabelGenerator()).getZFormat())));

    DataTableConversion.registerFormatConverter(new FCXYZItemLabelGenerator());
  }

  public FCXYZItemLabelGenerator()
  {
    // Registered for BubbleXYItemLabelGenerator, even though the type parameter is the broader
    // AbstractXYItemLabelGenerator.
    super(BubbleXYItemLabelGenerator.class, FORMAT_NULLABLE);
  }

  /**
   * Lets a subclass register under another bean class and format.
   */
  public FCXYZItemLabelGenerator(Class c, TableFormat f)
  {
    super(c, f);
  }

  @Override
  public Object convertToTable(AbstractXYItemLabelGenerator value, TableFormat format)
  {
    // Built on FORMAT_NULLABLE whatever format is passed in.
    DataRecord rec = new DataRecord(FORMAT_NULLABLE);

    if (value == null)
    {
      // Only isNull is set, so every other field keeps its default.
      rec.setValue("isNull", true);
    } else
    {
      // Any other AbstractXYItemLabelGenerator subclass fails this cast with ClassCastException.
      BubbleXYItemLabelGenerator g = (BubbleXYItemLabelGenerator) value;

      // A date-based generator is recognised by having a z date format. Any
      // other generator is treated as numeric, and its formats must then be DecimalFormat or the
      // casts fail.
      if (g.getZDateFormat() != null)
      {
        // Type 1 means date, and convertToBean sends it to the date branch.
        rec.setValue("xFormatType", 1);
        rec.setValue("xFormat", ((SimpleDateFormat) g.getXDateFormat()).toPattern());
        rec.setValue("yFormat", ((SimpleDateFormat) g.getYDateFormat()).toPattern());
        rec.setValue(VF_Z_FORMAT, ((SimpleDateFormat) g.getZDateFormat()).toPattern());
      } else
      {
        rec.setValue("xFormatType", 0);
        rec.setValue("xFormat", ((DecimalFormat) g.getXFormat()).toPattern());
        rec.setValue("yFormat", ((DecimalFormat) g.getYFormat()).toPattern());
        rec.setValue(VF_Z_FORMAT, ((DecimalFormat) g.getZFormat()).toPattern());
      }
      // Written in both branches, so the pattern survives a round trip.
      rec.setValue("formatString", g.getFormatString());
    }
    return rec.wrap();
  }

  @Override
  public AbstractXYItemLabelGenerator convertToBean(Object value, AbstractXYItemLabelGenerator originalValue)
  {
    DataRecord rec = ((DataTable) value).rec();

    if (rec.hasField("isNull") && rec.getBoolean("isNull"))
    {
      return null;
    }
    
    String formatString = rec.getString("formatString");
    Integer formatType = rec.getInt("xFormatType");
    
    // Example: 0 builds three NumberFormats; 1, or any other value, builds three DateFormats.
    if (formatType == 0)
    {
      return new BubbleXYItemLabelGenerator(
        formatString,
        FCNumberFormat.toBean(rec.getString("xFormat")),
        FCNumberFormat.toBean(rec.getString("yFormat")),
        FCNumberFormat.toBean(rec.getString(VF_Z_FORMAT))
      );
    } else
    {
      return new BubbleXYItemLabelGenerator(
        formatString,
        FCDateFormat.toBean(rec.getString("xFormat")),
        FCDateFormat.toBean(rec.getString("yFormat")),
        FCDateFormat.toBean(rec.getString(VF_Z_FORMAT))
      );
    }
  }
}
