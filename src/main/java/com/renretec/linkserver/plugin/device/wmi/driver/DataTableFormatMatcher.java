/*
 * Hamcrest matcher that accepts a DataTable whose format equals an expected TableFormat, ignoring
 * only whether the table is unresizable.
 */
package com.renretec.linkserver.plugin.device.wmi.driver;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class DataTableFormatMatcher extends TypeSafeMatcher<DataTable> {

  private TableFormat expectedFormat;

  public DataTableFormatMatcher(TableFormat expectedTableFormat) {
    this.expectedFormat = expectedTableFormat;
  }

  public void describeTo(Description description) {
    description.appendText("Table with format " + expectedFormat);
  }

  @Override
  public boolean matchesSafely(DataTable item) {
    // A clone is changed, not the shared expected format. Copying the item's unresizable flag onto
    // it means that flag can never make equals fail.
    TableFormat tempExpectedFormat = expectedFormat.clone();
    tempExpectedFormat.setUnresizable(item.getFormat().isUnresizable());
    return item.getFormat().equals(tempExpectedFormat);
  }
}
