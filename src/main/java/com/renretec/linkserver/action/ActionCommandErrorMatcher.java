/*
 * A Hamcrest matcher that checks the error text of an action command. It compares the field at
 * index 1 of the command's first parameters record with the expected string.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;

import org.hamcrest.Description;
import org.hamcrest.Factory;
import org.hamcrest.TypeSafeMatcher;

public class ActionCommandErrorMatcher
extends TypeSafeMatcher<GenericActionCommand>
{

  private String expected;

  public ActionCommandErrorMatcher(String expectedString)
  {
    expected = expectedString;
  }

  public boolean matchesSafely(GenericActionCommand aCommand)
  {
    // The actual value is the receiver of equals, so the expected string may be null and simply
    // gives no match.
    return aCommand.getParameters().rec().getString(1).equals(expected);
  }

  public void describeTo(Description aDescription)
  {
    aDescription.appendText("Command with error " + expected);
  }

  @Factory
  public static ActionCommandErrorMatcher hasError(String errorString)
  {
    return new ActionCommandErrorMatcher(errorString);
  }
}
