/*
 * A Hamcrest matcher that checks the format of a nested table inside an action command's
 * parameters. The nested table is found by its field name, and its format is compared with the
 * expected one while the record-count limits are ignored.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.hamcrest.Description;
import org.hamcrest.Factory;
import org.hamcrest.TypeSafeMatcher;

public class ActionCommandDataFormatMatcher
extends TypeSafeMatcher<GenericActionCommand>
{

  TableFormat expected;
  String dataId;
  private TableFormat actualFormat;
  /**
   * The constructor sets both flags to true and nothing changes them, so the record limits never
   * affect the result.
   */
  private boolean ignoreMinRecords;
  private boolean ignoreMaxRecords;
  
  public ActionCommandDataFormatMatcher(TableFormat expectedFormat, String dataIdString)
  {
    expected = expectedFormat;
    dataId = dataIdString;
    ignoreMaxRecords=true;
    ignoreMinRecords=true;
  }

  public boolean matchesSafely(GenericActionCommand aCommand)
  {
    // The actual format is kept in a field so that describeTo can print it after a mismatch.
    actualFormat = aCommand.getParameters().rec().getDataTable(dataId).getFormat();
    // The clone receives the actual limits, so the caller's expected format is left unchanged. For
    // example, with an expected maximum of 1 and an actual maximum of 10, the clone is set to 10
    // before the comparison.
    TableFormat cloned = expected.clone();

    if (ignoreMaxRecords)
    {
      cloned.setMaxRecords(actualFormat.getMaxRecords());
    }
    if (ignoreMinRecords)
    {
      cloned.setMinRecords(actualFormat.getMinRecords());
    }
    return cloned.equals(actualFormat);
  }

  public void describeTo(Description aDescription)
  {
    aDescription.appendText(" ActionCommand with data format:\n\t" + expected + ",\n but got format: \n\t" + actualFormat);
  }

  @Factory
  public static ActionCommandDataFormatMatcher hasDataFormat(TableFormat expectedFormat, String dataIdString)
  {
    return new ActionCommandDataFormatMatcher(expectedFormat, dataIdString);
  }
}
