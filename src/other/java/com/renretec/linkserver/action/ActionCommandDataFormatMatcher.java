/*
 * Hamcrest matcher that checks the table format of a named nested table in the first record of a
 * command's parameters. By default it ignores record-count limits.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.hamcrest.Description;
import org.hamcrest.Factory;
import org.hamcrest.TypeSafeMatcher;

public class ActionCommandDataFormatMatcher extends TypeSafeMatcher<GenericActionCommand> {
  TableFormat expected;
  String dataId;
  private TableFormat actualFormat;
  private boolean ignoreMaxRecords;
  private boolean ignoreMinRecords;

  public ActionCommandDataFormatMatcher(TableFormat expectedFormat, String dataIdString) {
    expected = expectedFormat;
    dataId = dataIdString;

    // Both flags are set here and nothing shown changes them, so min and max record limits never
    // affect the match.
    ignoreMaxRecords = true;
    ignoreMinRecords = true;
  }

  @Override
  public boolean matchesSafely(GenericActionCommand aCommand) {
    actualFormat = aCommand.getParameters().rec().getDataTable(dataId).getFormat();
    // The expected format is cloned so that copying the actual record limits onto it does not
    // change the format held by the matcher. For example, if the actual table allows at most 5
    // records and the expected allows 1, the clone takes 5 before equals runs.
    TableFormat cloned = expected.clone();

    if (ignoreMaxRecords) {
      cloned.setMaxRecords(actualFormat.getMaxRecords());
    }
    if (ignoreMinRecords) {
      cloned.setMinRecords(actualFormat.getMinRecords());
    }
    return cloned.equals(actualFormat);
  }

  @Override
  public void describeTo(Description aDescription) {
    // actualFormat is only set once matchesSafely has run, so a description built earlier prints
    // null for it.
    aDescription.appendText(" ActionCommand with data format:\n\t" + expected + ",\n" + " but got format: " + "\n\t" + actualFormat);
  }

  @Factory
  public static ActionCommandDataFormatMatcher hasDataFormat(TableFormat expectedFormat, String dataIdString) {
    return new ActionCommandDataFormatMatcher(expectedFormat, dataIdString);
  }
}
