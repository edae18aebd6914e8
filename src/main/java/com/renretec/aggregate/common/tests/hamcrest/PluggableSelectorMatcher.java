/*
 * Matches an object when calling a named public method on it, by reflection with fixed arguments,
 * returns a value equal to the expected one. The receiver and the returned value are kept so
 * describeTo can report the last attempt.
 */
package com.renretec.aggregate.common.tests.hamcrest;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class PluggableSelectorMatcher<ResultType, TestObjectType>
    extends TypeSafeMatcher<TestObjectType>
{
  
  private String methodName;
  private Object[] arguments;
  private ResultType expectedResult;
  /**
   * Both this and receiver are overwritten by each match call and read by describeTo.
   */
  private Object lastActualResult;
  private Object receiver;

  public PluggableSelectorMatcher(ResultType resultValue, String methodNameString, Object ...argumentsArray)
  {
    methodName = methodNameString;
    arguments = argumentsArray;    
    expectedResult = resultValue;
  }
  
  @Override
  public boolean matchesSafely(Object anObject)
  {
    receiver = anObject;
    
    Method[] methods = anObject.getClass().getMethods(); 
    
    try {
      // This stays null when no method has the name or every invocation threw, as with
      // "abracadabra".
      Object value = null;
      // Every method with the name is tried, so among overloads the last one that accepts the
      // arguments supplies the value. For example, add("abc") on a LinkedList succeeds via
      // add(Object), while add(int, Object) throws and is skipped.
      for(int i = 0;i < methods.length;i++) {
        
        try {
          Method method = methods[i];
          if (method.getName().equals(methodName))
            value = method.invoke(anObject, arguments);
        }catch(Exception exception) {
          // overloads that do not accept the given arguments are skipped
        }
      }
      
      lastActualResult = value;
      
      // A null expected value makes this call throw NullPointerException, which the outer catch
      // logs, so the result is false.
      return expectedResult.equals(value);
      
    }catch(Exception ex) {
      Logger.getLogger("ag.test").info(ex.getMessage(), ex);
    }
      
      
    return false;
  }


  @Override
  public void describeTo(Description aDescription)
  {
    // Nulls are spelled out so the message never throws.
    String expected = expectedResult != null ? expectedResult.toString() : "null";
    String actual = lastActualResult != null ? lastActualResult.toString() : "null"; 
    
    aDescription.appendText("sending "+methodName +"() to "+receiver +" to be: \"" + expected + "\", but got: \"" + actual + "\"");
  }
  
}
