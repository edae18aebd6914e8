/*
 * Stores a pie section label generator as its label format and its number and percent formats, and
 * rebuilds a standard generator from them. toTable and isNull are shared with
 * FCPieToolTipGenerator, which writes the same field names into its own format. Generators that do
 * not extend AbstractPieItemLabelGenerator cannot expose these three values, so they are replaced
 * by a default standard generator before being written.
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
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;

/**
 * Converts the label generator of pie sections to and from a nullable table of its label format
 * ({0} is the section key, {1} its value, {2} its percentage) and the number and percent formats.
 */
public class FCPieSectionLabelGenerator extends AbstractFormatConverter<PieSectionLabelGenerator>
{
  public static final String VF_LABEL_FORMAT = "labelFormat";
  public static final String VF_NUMBER_FORMAT = "numberFormat";
  public static final String VF_PERCENT_FORMAT = "percentFormat";
  
  /**
   * The only format of this converter: null generators are always stored through the null flag, so
   * no plain format is kept.
   */
  public static final TableFormat FORMAT_NULLABLE;
  
  static
  {
    TableFormat format = new TableFormat(1, 1);
    format.addField('S', VF_LABEL_FORMAT, Res.get().getString("chLabelFormat"), StandardPieSectionLabelGenerator.DEFAULT_SECTION_LABEL_FORMAT);
    // The number formats are kept as text fields holding what FCNumberFormat.toTable produces for
    // the default instances.
    format.addField('S', VF_NUMBER_FORMAT, Res.get().getString("chNumberFormat"), FCNumberFormat.toTable(NumberFormat.getNumberInstance()));
    format.addField('S', VF_PERCENT_FORMAT, Res.get().getString("chPercentFormat"), FCNumberFormat.toTable(NumberFormat.getPercentInstance()));
    FORMAT_NULLABLE = deriveNullable(format);
    
    DataTableConversion.registerFormatConverter(new FCPieSectionLabelGenerator());
  }
  
  public FCPieSectionLabelGenerator()
  {
    super(PieSectionLabelGenerator.class, FORMAT_NULLABLE);
  }
  
  /**
   * Fills the fields of a generator record; a generator that is not a standard one keeps the
   * defaults.
   */
  static DataTable toTable(AbstractPieItemLabelGenerator generator, TableFormat format)
  {
    DataRecord rec = new DataRecord(format);
    if (generator == null)
    {
      rec.setValue(FIELD_IS_NULL, true);
      return rec.wrap();
    }
    rec.setValue(FIELD_IS_NULL, false);
    rec.setValue(VF_LABEL_FORMAT, generator.getLabelFormat());
    // A missing number or percent format leaves that field as it was when the record was created.
    if (generator.getNumberFormat() != null)
    {
      rec.setValue(VF_NUMBER_FORMAT, FCNumberFormat.toTable(generator.getNumberFormat()));
    }
    if (generator.getPercentFormat() != null)
    {
      rec.setValue(VF_PERCENT_FORMAT, FCNumberFormat.toTable(generator.getPercentFormat()));
    }
    return rec.wrap();
  }
  
  /**
   * False when the format has no null flag at all, so a plain record always counts as a present
   * value.
   */
  static boolean isNull(DataRecord rec)
  {
    return rec.hasField(FIELD_IS_NULL) && rec.getBoolean(FIELD_IS_NULL);
  }
  
  @Override
  public Object convertToTable(PieSectionLabelGenerator value, TableFormat format)
  {
    if (value != null && !(value instanceof AbstractPieItemLabelGenerator))
    {
      // Settings of the replaced generator are lost; the default standard generator is stored in
      // their place.
      value = new StandardPieSectionLabelGenerator();
    }
    // The format argument is ignored in favour of FORMAT_NULLABLE.
    return toTable((AbstractPieItemLabelGenerator) value, FORMAT_NULLABLE);
  }
  
  @Override
  public PieSectionLabelGenerator convertToBean(Object value, PieSectionLabelGenerator originalValue)
  {
    DataRecord rec = ((DataTable) value).rec();
    if (isNull(rec))
    {
      return null;
    }
    // Always returns a new StandardPieSectionLabelGenerator, whatever kind of generator was
    // written and whatever originalValue holds.
    return new StandardPieSectionLabelGenerator(rec.getString(VF_LABEL_FORMAT), FCNumberFormat.toBean(rec.getString(VF_NUMBER_FORMAT)), FCNumberFormat.toBean(rec.getString(VF_PERCENT_FORMAT)));
  }
}
