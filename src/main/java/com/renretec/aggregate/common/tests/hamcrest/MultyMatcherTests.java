/*
 * Tests MultyMatcher with jMock mocks of matchers, checking that it registers matchers, runs every
 * one of them, records each result, and describes only the failures.
 */
package com.renretec.aggregate.common.tests.hamcrest;

import static com.renretec.aggregate.common.tests.hamcrest.IsEmptyCollection.isEmpty;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;

import java.util.Arrays;
import java.util.List;

import org.hamcrest.Matcher;
import org.hamcrest.StringDescription;
import org.hamcrest.TypeSafeMatcher;
import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class MultyMatcherTests
{
  private JUnit4Mockery context;

  @Before
  public void setUp()
  {
    // The imposteriser is swapped in because describesFailedMatchers mocks TypeSafeMatcher, which
    // is a class rather than an interface.
    this.context = new JUnit4Mockery()
        {
          {
            setImposteriser(ChaetalClassImposteriser.INSTANCE);
          }
        };

  }
  
  @Test
  public void hasCheckers(){
    MultyMatcher matcher = new MultyMatcher<Object>();
    assertThat(matcher.getMatchersAndResults().isEmpty(), is(true));
    
    matcher.addMatcher(isEmpty());
    // addMatcher creates an entry even before any matching has happened.
    assertThat(matcher.getMatchersAndResults().isEmpty(), is(false));
  }
  
  @Test
  public void successfulChecking(){
    final Matcher checker = context.mock(Matcher.class);
    final Object analyzedObject = "any object";
    
    context.checking(new Expectations(){{
        // oneOf expects exactly one call, and the JMock runner verifies this when the test ends.
        oneOf(checker).matches(analyzedObject); will(returnValue(true));
      }});
    
    MultyMatcher matcher = new MultyMatcher<Object>(checker);
    assertThat(analyzedObject, matcher);
    
    // The mock matched, so the stored inverse is false.
    assertThat(matcher.failed(checker),is(false));
  }


  @Test
  public void failedChecking(){
    final Matcher checker = context.mock(Matcher.class, "goodChecker");
    final Matcher badChecker = context.mock(Matcher.class, "badChecker");
    final Object analyzedObject = "any object";
    
    context.checking(new Expectations(){{
        oneOf(checker).matches(analyzedObject); will(returnValue(true));
        oneOf(badChecker).matches(analyzedObject); will(returnValue(false));
      }});
    
    MultyMatcher matcher = new MultyMatcher<Object>(checker, badChecker);
    // Here not() holds because the combined result is false. Both mocks are still called once,
    // since matches does not stop at the first failure.
    assertThat(analyzedObject, not(matcher));
    

    assertThat(matcher.failed(checker),is(false));
    assertThat(matcher.failed(badChecker),is(true));
  }
  
  @Test
  public void describesFailedMatchers(){
    final List<TypeSafeMatcher> checkers = Arrays.asList(
        context.mock(TypeSafeMatcher.class, "failed1"),
        context.mock(TypeSafeMatcher.class, "ok1"),
        context.mock(TypeSafeMatcher.class, "failed2"),
        context.mock(TypeSafeMatcher.class, "failed3"),
        context.mock(TypeSafeMatcher.class, "ok2"));
    
    // The raw cast is needed because List<TypeSafeMatcher> does not convert to List<Matcher<?
    // extends Object>>.
    final MultyMatcher<Object> matcher = new MultyMatcher<Object>((List) checkers);
    
    final StringDescription description = new StringDescription();
    
    for(TypeSafeMatcher each : checkers){
      // Results are written directly into the package-visible map, without calling matches. A
      // mock's toString gives its name, so the three mocks named "failed…" are marked as failed.
      matcher.matchersAndResults.put(each, each.toString().startsWith("failed"));
    }
    
    context.checking(new Expectations(){{
        for(TypeSafeMatcher each : checkers){
          if(each.toString().startsWith("failed")){
            // Only the failed mocks expect describeTo. A call on an ok mock would be an unexpected
            // invocation and fail the test.
            oneOf(each).describeTo(description);
          }
        }
    }});
    
    matcher.describeTo(description);
    
  }

}
