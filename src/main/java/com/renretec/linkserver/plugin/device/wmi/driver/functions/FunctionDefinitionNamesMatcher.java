/*
 * Hamcrest matcher that passes when a collection of function definitions carries exactly a given
 * set of names, in any order. Each match rebuilds the lists of unexpected and missing names, and
 * describeTo prints them afterwards, so a failure message shows the most recent match.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.functions;

import com.renretec.aggregate.common.context.FunctionDefinition;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class FunctionDefinitionNamesMatcher extends TypeSafeMatcher<Collection<FunctionDefinition>> {

  private Set<String> expectedNames;
  private List<String> unexpectedNames;
  private List<String> missingNames;

  FunctionDefinitionNamesMatcher(Set<String> expectedNameStrings) {
    expectedNames = expectedNameStrings;
  }

  @Override
  public void describeTo(Description aDescription) {
    aDescription.appendText("should contain ").appendText(missingNames + "; ");
    aDescription.appendText("should not contain ").appendText(unexpectedNames + "");
  }

  @Override
  public boolean matchesSafely(Collection<FunctionDefinition> functionDefinitions) {
    // The lists are renewed on every call so an earlier match leaves nothing behind; a repeated
    // actual name is not reported as long as it is expected.
    unexpectedNames = new LinkedList<>();
    missingNames = new LinkedList<>();
    List<String> actualNames = new LinkedList<>();
    for (FunctionDefinition each : functionDefinitions) {
      actualNames.add(each.getName());
    }
    for (String each : actualNames) {
      if (!expectedNames.contains(each)) {
        unexpectedNames.add(each);
      }
    }
    // Example: expected {a, b} and actual names [a, c] give unexpected [c] and missing [b], so the
    // match fails.
    for (String each : expectedNames) {
      if (!actualNames.contains(each)) {
        missingNames.add(each);
      }
    }
    if (unexpectedNames.isEmpty() && missingNames.isEmpty()) {
      return true;
    }
    return false;
  }
}
