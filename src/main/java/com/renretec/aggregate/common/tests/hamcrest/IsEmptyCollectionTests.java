/*
 * Checks the empty() factory against an empty linked list, which must match, and a three-element
 * list, which must not.
 */
package com.renretec.aggregate.common.tests.hamcrest;

import static com.renretec.aggregate.common.tests.hamcrest.IsEmptyCollection.empty;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

public class IsEmptyCollectionTests
{

  @Test
  public void testAll()
  {
    assertThat(new LinkedList<Integer>(), is(empty()));
    assertThat(Arrays.asList(1,2,3), is(not(empty())));
  }
  
}
