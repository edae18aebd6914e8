/*
 * Combines several matchers: the value matches only if all of them match. Each result is recorded
 * per matcher, so a failure description names only the matchers that failed.
 */
package com.renretec.aggregate.common.tests.hamcrest;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

public class MultyMatcher<X> extends BaseMatcher<X>
{
  
  /**
   * Keys keep insertion order. A null value means not yet evaluated, true means the last run
   * failed, and false means it passed.
   */
  LinkedHashMap<Matcher<? extends X>, Boolean> matchersAndResults;
  
  public MultyMatcher(){
    matchersAndResults = new LinkedHashMap<Matcher<? extends X>, Boolean>();
  }
  
  public MultyMatcher(List<Matcher<? extends X>> checkers)
  {
    this();
    for(Matcher<? extends X> each : checkers){
      addMatcher(each);
    }

  }

  @SuppressWarnings("unchecked")
  public MultyMatcher(Matcher<? extends X>... checkers)
  {
    this(Arrays.asList(checkers));
  }

  @Override
  public boolean matches(Object anObject)
  {
    boolean result = true;
    
    for(Matcher<? extends X> each : getMatchers()){
      boolean currentResult = each.matches(anObject);
      
      // The inverse is stored, so true marks a failure for failed() and describeTo.
      matchersAndResults.put(each, !currentResult);
 
      // This is a non-short-circuit AND, so every matcher runs and records its result. For
      // example, results true, false, true give false, with only the second marked failed.
      result &= currentResult;
    }
    
    return result;
  }

  @Override
  public void describeTo(Description aDescription)
  {
    // Only matchers whose last run failed are described, in the order they were added.
    for(Matcher<? extends X> each : getMatchers()){
      if(failed(each)) each.describeTo(aDescription);
    }
  }
  
  
  public LinkedHashMap<Matcher<? extends X>, Boolean> getMatchersAndResults()
  {
    return matchersAndResults;
  }
  
  public void addMatcher(Matcher<? extends X> aMatcher){
    // Adding an equal matcher again leaves a single entry in its first position.
    matchersAndResults.put(aMatcher, null);
  }
  
  public boolean failed(Matcher matcher){
    return matchersAndResults.get(matcher);
  }

  
  public Set<Matcher<? extends X>> getMatchers(){
    // This is the map's live key set, so later additions show up in it.
    return matchersAndResults.keySet();
  }
  
  
  public static <T> MultyMatcher<T>
    satisfiesAll(Matcher<? extends T>... matchers){
    return new MultyMatcher<T>(matchers);
  }
  
}
