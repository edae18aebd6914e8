/*
 * Hamcrest matcher that compares the error text a command carries with an expected string.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;

import org.hamcrest.Description;
import org.hamcrest.Factory;
import org.hamcrest.TypeSafeMatcher;

public class ActionCommandErrorMatcher extends TypeSafeMatcher<GenericActionCommand> {
  private String expected;

  public ActionCommandErrorMatcher(String expectedString) {
    expected = expectedString;
  }

  @Override
  public boolean matchesSafely(GenericActionCommand aCommand) {
    // The error is read as the string in field index 1 of the parameters' first record; equals is
    // called on that value, so a null there throws NullPointerException.
    return aCommand.getParameters().rec().getString(1).equals(expected);
  }

  @Override
  public void describeTo(Description aDescription) {
    aDescription.appendText("Command with error " + expected);
  }

  @Factory
  public static ActionCommandErrorMatcher hasError(String errorString) {
    return new ActionCommandErrorMatcher(errorString);
  }
}
