/*
 * Bean for one statistics sample: a date, a float value and a string key, described by the shared
 * FORMAT table format that is passed to AggreGateBean.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;

public class SampleEntry extends AggreGateBean {

  private static final String F_DATE = "date";
  private static final String F_VALUE = "value";
  private static final String F_KEY = "key";

  /**
   * Built once in the static block below and shared by every instance.
   */
  public static final TableFormat FORMAT = new TableFormat();

  static {
    // Value, date and key are added in that order, and only key passes the extra null and true
    // arguments.
    FORMAT.addField('F', F_VALUE, F_VALUE);
    FORMAT.addField('D', F_DATE, F_DATE);
    FORMAT.addField('S', F_KEY, F_KEY, null, true);
  }

  private Date date;
  private Float value;
  private String key;

  public SampleEntry() {
    super(FORMAT);
  }

  public SampleEntry(DataRecord data) {
    super(FORMAT, data);
  }

  /**
   * Calls this() so that FORMAT reaches the superclass before the fields are set.
   */
  public SampleEntry(Date date, Float value, String key) {
    this();
    this.date = date;
    this.value = value;
    this.key = key;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Float getValue() {
    return value;
  }

  public void setValue(Float value) {
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }
}
