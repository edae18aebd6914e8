/*
 * Converts between a StandardXYZToolTipGenerator and a single-record data table, the same way
 * FCXYZItemLabelGenerator handles bubble labels. Its format is a clone of that class's format, so
 * it has the single xFormatType field and the zFormat field. Only the default pattern differs. The
 * static block registers an instance with DataTableConversion.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.labels.XYZToolTipGenerator;

public class FCXYZToolTipGenerator extends AbstractFormatConverter<AbstractXYItemLabelGenerator>
{
  /**
   * Reading this field runs FCXYZItemLabelGenerator's static block first, so the clone already has
   * zFormat and lacks yFormatType.
   */
  public static final TableFormat FORMAT_NULLABLE = FCXYZItemLabelGenerator.FORMAT_NULLABLE.clone();

  static
  {
    // The default shows the series name followed by x, y and z in parentheses.
    FORMAT_NULLABLE.getField("formatString").setDefault("{0}: ({1}, {2}, {3})");

    DataTableConversion.registerFormatConverter(new FCXYZToolTipGenerator());
  }

  public FCXYZToolTipGenerator()
  {
    // Registered under the XYZToolTipGenerator interface, but convertToTable accepts only
    // StandardXYZToolTipGenerator.
    super(XYZToolTipGenerator.class, FORMAT_NULLABLE);
  }

  @Override
  public Object convertToTable(AbstractXYItemLabelGenerator value, TableFormat format)
  {
    // Built on FORMAT_NULLABLE whatever format is passed in.
    DataRecord rec = new DataRecord(FORMAT_NULLABLE);

    if (value == null)
    {
      rec.setValue("isNull", true);
    } else
    {
      // Any other generator type fails this cast with ClassCastException.
      StandardXYZToolTipGenerator g = (StandardXYZToolTipGenerator) value;

      // Date mode is detected by a z date format with no z number format.
      if (g.getZDateFormat() != null && g.getZFormat() == null)
      {
        rec.setValue("xFormatType", 1);
        rec.setValue("xFormat", ((SimpleDateFormat) g.getXDateFormat()).toPattern());
        rec.setValue("yFormat", ((SimpleDateFormat) g.getYDateFormat()).toPattern());
        rec.setValue(FCXYZItemLabelGenerator.VF_Z_FORMAT, ((SimpleDateFormat) g.getZDateFormat()).toPattern());
      } else
      {
        rec.setValue("xFormatType", 0);
        rec.setValue("xFormat", ((DecimalFormat) g.getXFormat()).toPattern());
        rec.setValue("yFormat", ((DecimalFormat) g.getYFormat()).toPattern());
        rec.setValue(FCXYZItemLabelGenerator.VF_Z_FORMAT, ((DecimalFormat) g.getZFormat()).toPattern());
      }
      // Stored in both branches, so it survives a round trip.
      rec.setValue("formatString", g.getFormatString());
    }
    return rec.wrap();
  }

  @Override
  public AbstractXYItemLabelGenerator convertToBean(Object value, AbstractXYItemLabelGenerator originalValue)
  {
    DataRecord rec = ((DataTable) value).rec();

    // The hasField test keeps formats without isNull from failing the lookup.
    if (rec.hasField("isNull") && rec.getBoolean("isNull"))
    {
      return null;
    }
    
    String formatString = rec.getString("formatString");
    Integer formatType = rec.getInt("xFormatType");
    
    // 0 builds number formats; any other value builds date formats.
    if (formatType == 0)
    {
      return new StandardXYZToolTipGenerator(
        formatString,
        FCNumberFormat.toBean(rec.getString("xFormat")),
        FCNumberFormat.toBean(rec.getString("yFormat")),
        FCNumberFormat.toBean(rec.getString(FCXYZItemLabelGenerator.VF_Z_FORMAT))
      );
    } else
    {
      return new StandardXYZToolTipGenerator(
        formatString,
        FCDateFormat.toBean(rec.getString("xFormat")),
        FCDateFormat.toBean(rec.getString("yFormat")),
        FCDateFormat.toBean(rec.getString(FCXYZItemLabelGenerator.VF_Z_FORMAT))
      );
    }
     
  }
}
