/*
 * Converts JFreeChart category series label generators to and from one-record data tables holding
 * a single format pattern, with a null generator stored as a record whose isNull flag is set.
 * toTable and toBean do the work, and the overridden converter methods delegate to them, ignoring
 * the original bean and the requested format. The table format is a clone of the XY series label
 * generator's nullable format, so both use one field layout.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.util.ReflectUtils;

import org.jfree.chart.labels.CategorySeriesLabelGenerator;
import org.jfree.chart.labels.StandardCategorySeriesLabelGenerator;

public class FCCategorySeriesLabelGenerator extends AbstractFormatConverter<CategorySeriesLabelGenerator>{
  public static final TableFormat FORMAT_NULLABLE = FCXYSeriesLabelGenerator.FORMAT_NULLABLE.clone();
  
  static {
    DataTableConversion.registerFormatConverter(new FCCategorySeriesLabelGenerator());
  }

  public static CategorySeriesLabelGenerator toBean(Object value){
    if(value == null){
      return null;
    } else{
      DataRecord rec = ((DataTable)value).rec();
      // A record without an isNull field counts as non-null and still yields a generator.
      if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
        return null;
      }
      return new StandardCategorySeriesLabelGenerator(rec.getString("formatPattern"));
    }
  }
  
  public static Object toTable(CategorySeriesLabelGenerator value){
    DataRecord rec = new DataRecord(FORMAT_NULLABLE);
    if (value == null) {
      rec.setValue("isNull", true);
    }    
    else {
      // The pattern is read from the generator's private formatPattern field by reflection, so
      // this depends on that field's name.
      rec.setValue("formatPattern", ReflectUtils.getPrivateField(value, "formatPattern"));
    }
    return (rec.wrap());
  }
  
  public FCCategorySeriesLabelGenerator() {
    super(CategorySeriesLabelGenerator.class, FORMAT_NULLABLE);
  }

  @Override
  public CategorySeriesLabelGenerator convertToBean(Object value, CategorySeriesLabelGenerator originalValue) {
    return toBean(value);
  }

  @Override
  public Object convertToTable(CategorySeriesLabelGenerator value, TableFormat format) {
    return toTable(value);
  }

}
