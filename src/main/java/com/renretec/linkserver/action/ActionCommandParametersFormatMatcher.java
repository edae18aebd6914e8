/*
 * A Hamcrest matcher that passes when an action command's parameters table has exactly the
 * expected format.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.hamcrest.Description;
import org.hamcrest.Factory;
import org.hamcrest.TypeSafeMatcher;

public class ActionCommandParametersFormatMatcher 
extends TypeSafeMatcher<GenericActionCommand>
{

  TableFormat expected;

  public ActionCommandParametersFormatMatcher(TableFormat expectedFormat)
  {
    expected = expectedFormat;
  }

  public boolean matchesSafely(GenericActionCommand aCommand)
  {
    // The whole format is compared, record limits included, unlike the data-format matcher.
    return expected.equals(aCommand.getParameters().getFormat());
  }

  public void describeTo(Description aDescription)
  {
    aDescription.appendText(" parameters format " + expected);
  }

  @Factory
  public static ActionCommandParametersFormatMatcher hasParametersFormat(TableFormat expectedFormat)
  {
    return new ActionCommandParametersFormatMatcher(expectedFormat);
  }
}
