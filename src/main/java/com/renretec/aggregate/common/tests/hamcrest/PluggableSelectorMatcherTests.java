/*
 * Exercises PluggableSelectorMatcher on a real LinkedList: a call that mutates it, a call with no
 * arguments, a missing method, a wrong argument count, and a null subject.
 */
package com.renretec.aggregate.common.tests.hamcrest;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

import org.junit.Test;

public class PluggableSelectorMatcherTests
{
  @Test
  public void essentialTest() throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException 
  {
    Object anyObject = "abc";
    LinkedList<Object> collection = new LinkedList<Object>();
    // add returns true and really inserts the element, which the next assertion confirms.
    assertThat(collection, new PluggableSelectorMatcher<Boolean, LinkedList<Object>>(true, "add", anyObject));
    assertThat(collection, hasItem(anyObject));
    
    assertThat(collection, new PluggableSelectorMatcher<Boolean, LinkedList<Object>>(false, "isEmpty"));
    // No method has this name, so the value stays null and cannot equal true.
    assertThat(collection, not(new PluggableSelectorMatcher<Boolean, LinkedList<Object>>(true, "abracadabra", anyObject, 1, 2, "anyArguments")));
    // Neither add overload accepts a String and a String, and the null expected value then yields
    // false.
    assertThat(collection, not(new PluggableSelectorMatcher<Object, LinkedList<Object>>(null, "add", anyObject, "wrong number of arguments")));
    
    
  }
  
  @Test
  public void testNullArgument(){
    try {
      // TypeSafeMatcher rejects null before matchesSafely runs, so receiver and the actual result
      // both stay null in the message.
      assertThat(null, new PluggableSelectorMatcher<Boolean, LinkedList>(true, "add", "anything"));
    }catch(AssertionError ex) {
      assertThat(ex.getMessage(), is(equalTo("\nExpected: sending add() to null to be: \"true\", but got: \"null\"\n     got: null\n")));
    }
    
  }
  
}
