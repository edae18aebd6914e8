/*
 * Does for pie tooltip generators what FCPieSectionLabelGenerator does for label generators,
 * reusing its field names, its toTable writer and its isNull test. Only the default label format
 * differs, taken from the standard tooltip generator. Reading a record always yields a new
 * StandardPieToolTipGenerator, or null when the null flag is set.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.widget.Res;

import java.text.NumberFormat;

import org.jfree.chart.labels.AbstractPieItemLabelGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;

/**
 * Converts the tooltip generator of pie sections to and from a nullable table, of the same fields
 * as the section label generator.
 */
public class FCPieToolTipGenerator extends AbstractFormatConverter<PieToolTipGenerator>
{
  /**
   * Holds the same fields as the label generator's format, so both converters can write it through
   * the shared toTable.
   */
  public static final TableFormat FORMAT_NULLABLE;
  
  static
  {
    TableFormat format = new TableFormat(1, 1);
    // The field names come from FCPieSectionLabelGenerator because its toTable and isNull look
    // fields up by those names.
    format.addField('S', FCPieSectionLabelGenerator.VF_LABEL_FORMAT, Res.get().getString("chLabelFormat"), StandardPieToolTipGenerator.DEFAULT_TOOLTIP_FORMAT);
    format.addField('S', FCPieSectionLabelGenerator.VF_NUMBER_FORMAT, Res.get().getString("chNumberFormat"), FCNumberFormat.toTable(NumberFormat.getNumberInstance()));
    format.addField('S', FCPieSectionLabelGenerator.VF_PERCENT_FORMAT, Res.get().getString("chPercentFormat"), FCNumberFormat.toTable(NumberFormat.getPercentInstance()));
    FORMAT_NULLABLE = deriveNullable(format);
    
    DataTableConversion.registerFormatConverter(new FCPieToolTipGenerator());
  }
  
  public FCPieToolTipGenerator()
  {
    super(PieToolTipGenerator.class, FORMAT_NULLABLE);
  }
  
  @Override
  public Object convertToTable(PieToolTipGenerator value, TableFormat format)
  {
    if (value != null && !(value instanceof AbstractPieItemLabelGenerator))
    {
      // A generator of another kind is stored as a default standard tooltip generator, dropping
      // its own settings.
      value = new StandardPieToolTipGenerator();
    }
    return FCPieSectionLabelGenerator.toTable((AbstractPieItemLabelGenerator) value, FORMAT_NULLABLE);
  }
  
  @Override
  public PieToolTipGenerator convertToBean(Object value, PieToolTipGenerator originalValue)
  {
    DataRecord rec = ((DataTable) value).rec();
    // Reads only the first record; ignores originalValue.
    if (FCPieSectionLabelGenerator.isNull(rec))
    {
      return null;
    }
    // The number and percent formats are rebuilt by FCNumberFormat from the text written by
    // toTable.
    return new StandardPieToolTipGenerator(rec.getString(FCPieSectionLabelGenerator.VF_LABEL_FORMAT), FCNumberFormat.toBean(rec.getString(FCPieSectionLabelGenerator.VF_NUMBER_FORMAT)),
        FCNumberFormat.toBean(rec.getString(FCPieSectionLabelGenerator.VF_PERCENT_FORMAT)));
  }
}
