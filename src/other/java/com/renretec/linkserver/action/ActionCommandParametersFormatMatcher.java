/*
 * Hamcrest matcher that holds a command when its whole parameters table format equals the expected
 * one.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.hamcrest.Description;
import org.hamcrest.Factory;
import org.hamcrest.TypeSafeMatcher;

public class ActionCommandParametersFormatMatcher extends TypeSafeMatcher<GenericActionCommand> {
  TableFormat expected;

  public ActionCommandParametersFormatMatcher(TableFormat expectedFormat) {
    expected = expectedFormat;
  }

  @Override
  public boolean matchesSafely(GenericActionCommand aCommand) {
    // Because equals is called on the expected format, a null parameters format gives no match
    // rather than an exception, as long as the parameters table itself is present.
    return expected.equals(aCommand.getParameters().getFormat());
  }

  @Override
  public void describeTo(Description aDescription) {
    aDescription.appendText(" parameters format " + expected);
  }

  @Factory
  public static ActionCommandParametersFormatMatcher hasParametersFormat(TableFormat expectedFormat) {
    return new ActionCommandParametersFormatMatcher(expectedFormat);
  }
}
