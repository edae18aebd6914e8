/*
 * Converts JFreeChart category item label generators to and from one-record data tables that hold
 * a label format, a formatter type choice, and number, percent and date format strings. The static
 * block builds the fields and adds bindings that hide the formats the chosen type does not use. It
 * then derives the nullable format and a percent-free copy for subclasses, and registers a
 * converter. Writing picks the number or date branch by whether the generator has a number format,
 * and reading picks it from the stored type.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import java.text.NumberFormat;

import org.jfree.chart.labels.AbstractCategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;

public class FCCategoryItemLabelGenerator extends AbstractFormatConverter<AbstractCategoryItemLabelGenerator> {
  public static final TableFormat FORMAT_NULLABLE;
  /**
   * Nullable layout with the percent field hidden and its visibility binding removed, shared with
   * subclasses such as the tooltip converter.
   */
  protected static final TableFormat FORMAT_NULLABLE_WO_PERCENT;
  
  public static final String VF_DATE_FORMAT = "dateFormat";
  public static final String VF_LABEL_FORMAT = "labelFormat";
  public static final String VF_NUMBER_FORMAT = "numberFormat";
  public static final String VF_PERCENT_FORMAT = "percentFormat";

  public static final String VF_FORMAT_TYPE = "formatType";
  
  public final static int NUMBER_FORMATTER = 0;
  public final static int DATE_FORMATTER = 1;
  
  /**
   * Reference image of the binding that toggles the percent field, used later to find that binding
   * for removal.
   */
  public final static String PERCENT_FORMAT_HIDDEN = VF_PERCENT_FORMAT + "#hidden";

  static {
    TableFormat format = new TableFormat(1, 1);
    format.addField('S', VF_LABEL_FORMAT, Res.get().getString("chLabelFormat"));
    FieldFormat<Integer> fType = FieldFormat.create(VF_FORMAT_TYPE, 'I', Res.get().getString("chFormatterType"));
    fType.addSelectionValue(NUMBER_FORMATTER, Res.get().getString("chNumberFormatter"));
    fType.addSelectionValue(DATE_FORMATTER, Res.get().getString("chDateFormatter"));
    format.addField(fType);
    format.addField('S', VF_NUMBER_FORMAT, Res.get().getString("chNumberFormat"), FCNumberFormat.toTable(NumberFormat.getInstance()), true);
    // Each hidden binding tests formatType, so choosing the date formatter hides the number and
    // percent fields, and choosing the number formatter hides the date field.
    format.addBinding("numberFormat#hidden", "{" + VF_FORMAT_TYPE + "} == " + DATE_FORMATTER);
    format.addField('S', VF_PERCENT_FORMAT, Res.get().getString("chPercentFormat"), FCNumberFormat.toTable(NumberFormat.getPercentInstance()));
    format.addBinding(PERCENT_FORMAT_HIDDEN, "{" + VF_FORMAT_TYPE + "} == " + DATE_FORMATTER);
    format.addField('S', VF_DATE_FORMAT, Res.get().getString("chDateFormat"), FCDateFormat.DEF, true);
    format.addBinding("dateFormat#hidden", "{" + VF_FORMAT_TYPE + "} == " + NUMBER_FORMATTER);

    FORMAT_NULLABLE = deriveNullable(format);
    
    // Works on a clone so that removing the binding leaves FORMAT_NULLABLE unchanged.
    FORMAT_NULLABLE_WO_PERCENT = removePercentField(FORMAT_NULLABLE.clone());
    DataTableConversion.registerFormatConverter(new FCCategoryItemLabelGenerator());
  }
  
  /**
   * Finds the first binding whose reference image equals PERCENT_FORMAT_HIDDEN, removes it and
   * marks the percent field hidden, so the field stays hidden whichever type is chosen. The passed
   * format is changed in place and returned.
   */
  protected static TableFormat removePercentField(TableFormat format) {
    Binding toRemove = null;
    for (Binding b : format.getBindings()) {
      if (b.getReference().getImage().equals(PERCENT_FORMAT_HIDDEN)) {
        toRemove = b;
        break;
      }
    }
    format.removeBinding(toRemove);
    format.getField(VF_PERCENT_FORMAT).setHidden(true);
    
    return format;
  }


  public FCCategoryItemLabelGenerator() {
    super(CategoryItemLabelGenerator.class, FORMAT_NULLABLE);
  }
  
  public FCCategoryItemLabelGenerator(Class aClass, TableFormat format) {
    super(aClass, format);
  }  
  
  @Override
  public Object convertToTable(AbstractCategoryItemLabelGenerator value, TableFormat format) {
    DataRecord rec = new DataRecord(FORMAT_NULLABLE);
    if (value == null) {
      rec.setValue("isNull", true);
    }    else {
      // A non-null number format selects the number branch; otherwise only the date format is
      // stored.
      if (value.getNumberFormat() != null) {
        rec.setValue(VF_FORMAT_TYPE, NUMBER_FORMATTER);
        rec.setValue(VF_NUMBER_FORMAT, FCNumberFormat.toTable(value.getNumberFormat()));
      } else {
        rec.setValue(VF_FORMAT_TYPE, DATE_FORMATTER);
        rec.setValue(VF_DATE_FORMAT, FCDateFormat.toTable(value.getDateFormat()));
      }
      rec.setValue(VF_LABEL_FORMAT, value.getLabelFormat());
      
      // In both branches the percent format is read from the private percentFormat field by
      // reflection.
      rec.setValue(VF_PERCENT_FORMAT, FCNumberFormat.toTable((NumberFormat)ReflectUtils.getPrivateField(value, "percentFormat")));
    }
    return (rec.wrap());
  }

  @Override
  public AbstractCategoryItemLabelGenerator convertToBean(Object value, AbstractCategoryItemLabelGenerator originalValue) {
    DataRecord rec = ((DataTable)value).rec();
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) return null;
    Integer formatType = rec.getInt(VF_FORMAT_TYPE);
   // The number branch also passes the percent format, while the date branch uses the two-argument
   // constructor and ignores the stored number and percent values.
   return formatType == NUMBER_FORMATTER ? new StandardCategoryItemLabelGenerator(rec.getString(VF_LABEL_FORMAT), FCNumberFormat.toBean(rec.getValue(VF_NUMBER_FORMAT)), FCNumberFormat.toBean(rec.getValue(VF_PERCENT_FORMAT))) : new StandardCategoryItemLabelGenerator(rec.getString(VF_LABEL_FORMAT), FCDateFormat.toBean(rec.getValue(VF_DATE_FORMAT)));
  }
}
