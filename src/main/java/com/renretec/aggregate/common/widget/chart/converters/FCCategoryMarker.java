/*
 * Registers a converter between JFreeChart CategoryMarker objects and data tables, reusing the
 * shared marker table format with its type field fixed to the category marker choice.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.chart.plot.CategoryMarker;

public class FCCategoryMarker extends FCMarker {
  public static final TableFormat FORMAT = FCMarker.FORMAT.clone();

  static {
    // Adds the category choice, makes it the default and hides the field, so new records start
    // with that type and the user is not asked to pick it.
    FORMAT.getField("type").addSelectionValue(CATEGORY_MARKER, Res.get().getString("chCategoryMarker")).setDefault(CATEGORY_MARKER).setHidden(true);
    DataTableConversion.registerFormatConverter(new FCCategoryMarker());
  }

  public FCCategoryMarker() {
    super(CategoryMarker.class, FORMAT);
  }

}
