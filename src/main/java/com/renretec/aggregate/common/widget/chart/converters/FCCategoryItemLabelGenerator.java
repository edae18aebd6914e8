/*
 * Converts JFreeChart category item label generators to and from a one-record data table so they
 * can be edited as properties. A static block builds the field layout once. The layout has a label
 * pattern, a selector choosing number or date formatting, and per-kind format fields whose hidden
 * state is bound to that selector. From it the block derives a nullable layout and a second one in
 * which the percent field stays hidden, then registers an instance with DataTableConversion.
 * convertToTable fills a nullable record from a generator, and convertToBean rebuilds a
 * StandardCategoryItemLabelGenerator from such a record, returning null when isNull is set.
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

/**
 * CategoryItemLabelGenerator converter class
 */

public class FCCategoryItemLabelGenerator extends AbstractFormatConverter<AbstractCategoryItemLabelGenerator>
{
  /**
   * Layout for the no-argument constructor and for every record written by convertToTable;
   * deriveNullable gives it the isNull field that convertToBean checks.
   */
  public static final TableFormat FORMAT_NULLABLE;
  /**
   * Built from a clone of FORMAT_NULLABLE with the percent field's visibility binding removed and
   * the field hidden; subclasses can pass it to the two-argument constructor.
   */
  protected static final TableFormat FORMAT_NULLABLE_WO_PERCENT; 
  
  
  public static final String VF_DATE_FORMAT = "dateFormat";
  public static final String VF_LABEL_FORMAT = "labelFormat";
  public static final String VF_NUMBER_FORMAT = "numberFormat";  
  public static final String VF_PERCENT_FORMAT = "percentFormat";
  public static final String VF_FORMAT_TYPE = "formatType";
  /**
   * Values of the formatType field; the #hidden bindings below compare against them to hide fields
   * that do not apply.
   */
  public static final int NUMBER_FORMATTER = 0;
  public static final int DATE_FORMATTER = 1;
  /**
   * Binding reference that removePercentField searches for.
   */
  public static final String PERCENT_FORMAT_HIDDEN = VF_PERCENT_FORMAT + "#hidden";
  
  static
  {
    
    // Local base layout; only the derived nullable forms are kept in fields.
    TableFormat format = new TableFormat(1, 1);

    format.addField('S', VF_LABEL_FORMAT, Res.get().getString("chLabelFormat"));
    FieldFormat<Integer> fType = FieldFormat.create(VF_FORMAT_TYPE, 'I', Res.get().getString("chFormatterType"));
    fType.addSelectionValue(NUMBER_FORMATTER, Res.get().getString("chNumberFormatter"));
    fType.addSelectionValue(DATE_FORMATTER, Res.get().getString("chDateFormatter"));
    format.addField(fType);
    
    format.addField('S', VF_NUMBER_FORMAT, Res.get().getString("chNumberFormat"), FCNumberFormat
        .toTable(NumberFormat.getInstance()), true);
    // Each #hidden binding hides its field while the expression holds: with formatType 1 the
    // number and percent fields hide, and with 0 the date field hides.
    format.addBinding(VF_NUMBER_FORMAT + "#hidden", "{" + VF_FORMAT_TYPE + "} == " + DATE_FORMATTER);   
    format.addField('S', VF_PERCENT_FORMAT, Res.get().getString("chPercentFormat"), FCNumberFormat
        .toTable(NumberFormat.getPercentInstance()));
    format.addBinding(VF_PERCENT_FORMAT + "#hidden", "{" + VF_FORMAT_TYPE + "} == " + DATE_FORMATTER);
    format.addField(FCDateFormat.format(VF_DATE_FORMAT, Res.get().getString("chDateFormat")));
    format.addBinding(VF_DATE_FORMAT + "#hidden", "{" + VF_FORMAT_TYPE + "} == " + NUMBER_FORMATTER);
    
    FORMAT_NULLABLE = deriveNullable(format);
       
    FORMAT_NULLABLE_WO_PERCENT = removePercentField(FORMAT_NULLABLE.clone());
    // Registering here makes the converter known to DataTableConversion as soon as this class is
    // initialised.
    DataTableConversion.registerFormatConverter(new FCCategoryItemLabelGenerator());
   
  }

	/**
	 * Removes the percent field's visibility binding and marks the field hidden, so it stays
	 * hidden whatever formatType is; the passed format itself is modified and returned.
	 */
	protected static TableFormat removePercentField(final TableFormat format) {
		Binding toRemove = null;
		for (final Binding b : format.getBindings()) {
			if (b.getReference().getImage().equals(PERCENT_FORMAT_HIDDEN)) {
				toRemove = b;
				break;
			}
		}

		format.removeBinding(toRemove);
		format.getField(VF_PERCENT_FORMAT).setHidden(true);
		return format;
	}

  public FCCategoryItemLabelGenerator()
  {
    super(CategoryItemLabelGenerator.class, FORMAT_NULLABLE);
  }
  
  public FCCategoryItemLabelGenerator(Class clazz, TableFormat format)
  {
    super(clazz, format);
  }
  


  @Override
  public AbstractCategoryItemLabelGenerator convertToBean(Object value, AbstractCategoryItemLabelGenerator originalValue)
  {
    DataRecord rec = ((DataTable) value).rec();
    // hasField guards the lookup, so a record with no isNull field is treated as non-null.
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) return null;
    
    // formatType picks the constructor: 0 builds a generator from the label pattern with number
    // and percent formats, and any other value builds a date-based one. For example, formatType 1
    // ignores the number and percent fields.
    Integer formatType = rec.getInt(VF_FORMAT_TYPE);
    return formatType == NUMBER_FORMATTER ? new StandardCategoryItemLabelGenerator(rec.getString(VF_LABEL_FORMAT),
        FCNumberFormat.toBean(rec.getValue(VF_NUMBER_FORMAT)),
        FCNumberFormat.toBean(rec.getValue(VF_PERCENT_FORMAT)))
        : new StandardCategoryItemLabelGenerator(rec.getString(VF_LABEL_FORMAT),
              FCDateFormat.toBean(rec.getValue(VF_DATE_FORMAT)));
  }
  
  
  @Override
  public Object convertToTable(AbstractCategoryItemLabelGenerator value, TableFormat format)
  {
    // The format argument is not used; output always has the FORMAT_NULLABLE layout.
    DataRecord rec = new DataRecord(FORMAT_NULLABLE);
    
    if (value == null)
    {
      rec.setValue("isNull", true);
    }
    else
    {
      // A non-null number format marks the generator as number-based; otherwise it is stored as
      // date-based together with its date format.
      if (value.getNumberFormat() != null)
      {
        rec.setValue(VF_FORMAT_TYPE, NUMBER_FORMATTER);
        rec.setValue(VF_NUMBER_FORMAT, FCNumberFormat.toTable(value.getNumberFormat()));
      }
      else
      {
        rec.setValue(VF_FORMAT_TYPE, DATE_FORMATTER);
        rec.setValue(VF_DATE_FORMAT, FCDateFormat.toTable(value.getDateFormat()));
      }
      rec.setValue(VF_LABEL_FORMAT, value.getLabelFormat());           
      // The percent format is read reflectively from the private percentFormat field and written
      // for both formatter kinds.
      rec.setValue(VF_PERCENT_FORMAT, FCNumberFormat.toTable((NumberFormat) ReflectUtils.getPrivateField(value,
          "percentFormat")));
    }
    return rec.wrap(); 
  }

}
