/*
 * Round-trip tests for FCCategoryAnnotation through the shared base class, one per annotation kind
 * (line, pointer and text); each result is cast back to its own type before equality is checked.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.chart.converters.FCCategoryAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.jfree.chart.annotations.CategoryLineAnnotation;
import org.jfree.chart.annotations.CategoryPointerAnnotation;
import org.jfree.chart.annotations.CategoryTextAnnotation;
import org.junit.Test;

public class TestFCCategoryAnnotation extends AbstractTestFormatConverter
{

  @Override
  public FCCategoryAnnotation create()
  {
    return new FCCategoryAnnotation();
  }

  @Test
  public void convertsLine(){
    // Joins category "1" at value 1 to category "2" at value 2 with an orange 3-wide stroke.
    CategoryLineAnnotation expected = new CategoryLineAnnotation("1", 1, "2", 2, Color.orange, new BasicStroke(3f));
    MatcherAssert.assertThat((CategoryLineAnnotation) backAndForth(expected), Is.is(expected));
  }

  @Test
  public void convertsPointer(){
    // Label "la bell", empty category, value 2 and angle 0, so an empty category key is covered
    // too.
    CategoryPointerAnnotation expected = new CategoryPointerAnnotation("la bell", "", 2, 0);
    MatcherAssert.assertThat((CategoryPointerAnnotation) backAndForth(expected), Is.is(expected));
  }

  @Test
  public void convertsTitle(){
    CategoryTextAnnotation expected = new CategoryTextAnnotation("la bell", "", 2);
    MatcherAssert.assertThat((CategoryTextAnnotation) backAndForth(expected), Is.is(expected));
  }
}
