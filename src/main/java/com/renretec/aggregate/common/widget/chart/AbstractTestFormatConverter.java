/*
 * Base for JUnit round-trip tests: each test gets a fresh converter from create(), and
 * backAndForth turns a value into a table and back.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;

import org.junit.Before;

public abstract class AbstractTestFormatConverter {

  private AbstractFormatConverter context;

  public abstract AbstractFormatConverter create();

  @Before
  public void setUp() {
    context = create();
  }

  protected Object backAndForth(Object o) {
    return context.convertToBean(context.convertToTable(o), null);
  }

}
