package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.widget.Res;

import eu.hansolo.steelseries.tools.Section;

/**
 * The Class FCSection is a converter responsible for converting {@link Section}s instances to<br>
 * {@link DataTable}s which contain a one record with fields of the {@link Section}.<br>
 */
public class FCSection extends AbstractFormatConverter<Section>
{
  /** The Constant FORMAT. */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  /** The Constant VF_START. */
  public static final String VF_START = "start";
  
  /** The Constant VF_STOP. */
  public static final String VF_STOP = "stop";
  
  /** The Constant VF_COLOR. */
  public static final String VF_COLOR = "color";
  
  /** The Constant VF_HIGHLIGHT_COLOR. */
  public static final String VF_HIGHLIGHT_COLOR = "highlightColor";
  
  static
  {
    // These field type codes must stay compatible with the getDouble and getColor reads in
    // convertToBean.
    FORMAT.addField(FieldFormat.create(VF_START, 'E', Res.get().getString("chStart")));
    FORMAT.addField(FieldFormat.create(VF_STOP, 'E', Res.get().getString("gaStop")));
    FORMAT.addField(FieldFormat.create(VF_COLOR, 'C', Res.get().getString("gaColor")));
    FORMAT.addField(FieldFormat.create(VF_HIGHLIGHT_COLOR, 'C', Res.get().getString("gaHighlightColor")));
    
    // Registration runs once, when this class is first initialized, after the four fields have
    // been added to FORMAT.
    DataTableConversion.registerFormatConverter(new FCSection());
  }
  
  /** Instantiates a new fC section. */
  public FCSection()
  {
    super(Section.class, FORMAT);
  }
  
  /**
   * Convert to data table, contains only one record.
   * 
   * @param value the {@link Section} instance
   * 
   * @return the corresponding {@link DataTable}
   */
  @Override
  public Object convertToTable(Section value, TableFormat format)
  {
    // The format argument is ignored. The table always follows FORMAT and holds one record with
    // the four section fields.
    return simpleToTable(value, FORMAT);
  }
  
  /**
   * Convert to {@link Section} instance.
   * 
   * @param value a {@link DataTable} instance
   * 
   * @return the created {@link Section}
   */
  @Override
  public Section convertToBean(Object value, Section originalValue)
  {
    // The value must be a DataTable, or a ClassCastException is thrown. Only its first record is
    // read, and originalValue is ignored, so a new Section is always built.
    DataRecord rec = ((DataTable) value).rec();
    return new Section(rec.getDouble(VF_START), rec.getDouble(VF_STOP), rec.getColor(VF_COLOR), rec.getColor(VF_HIGHLIGHT_COLOR));
  }
}
