package com.renretec.aggregate.common.datatable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

import java.util.Date;

import org.junit.Test;

public class TestValueConversion
{
  private static TableFormat format()
  {
    TableFormat tf = new TableFormat();
    // The default 5 is readable before any set.
    tf.addField("<i><I><A=5>");
    tf.addField("<f><F>");
    tf.addField("<b><B>");
    tf.addField("<d><D><F=N>");
    // On a string, L=1 3 limits the length to 1..3 characters.
    tf.addField("<s><S><V=<L=1 3>>");
    return tf;
  }
  
  @Test
  public void defaultsAndConversion()
  {
    DataRecord rec = new DataRecord(format());
    assertEquals(Integer.valueOf(5), rec.getInt("i"));
    // Values are converted to the field type: "42" to int, 2 to float, "1" to true, and 1000L to
    // Date(1000) in milliseconds.
    rec.setValue("i", "42");
    rec.setValue("f", 2);
    rec.setValue("b", "1");
    rec.setValue("d", 1000L);
    assertEquals(Integer.valueOf(42), rec.getInt("i"));
    assertEquals(Float.valueOf(2f), rec.getFloat("f"));
    assertEquals(Boolean.TRUE, rec.getBoolean("b"));
    assertEquals(new Date(1000), rec.getDate("d"));
    assertEquals("42", rec.getString("i"));
    rec.setValue("d", null);
    assertNull(rec.getDate("d"));
  }
  
  @Test
  public void invalidValuesAreRejected()
  {
    DataRecord rec = new DataRecord(format());
    try
    {
      rec.setValue("i", "abc");
      fail();
    }
    catch (IllegalArgumentException ex)
    {
      // The ValidationException comes wrapped as the cause.
      assertEquals(ValidationException.class, ex.getCause().getClass());
    }
    try
    {
      // "b" has no N flag, so null is refused.
      rec.setValue("b", null);
      fail();
    }
    catch (IllegalArgumentException ex)
    {
      // not nullable
    }
    try
    {
      rec.setValue("s", "toolong");
      fail();
    }
    catch (IllegalArgumentException ex)
    {
      // length limit
    }
  }
  
  @Test(expected = ValidationException.class)
  public void numericLimits() throws ValidationException
  {
    FieldFormat ff = FieldFormat.create("count", 'I').addValidator(new LimitsValidator(3, 10));
    // The limits are inclusive, so 3 passes and 11 throws.
    assertEquals(Integer.valueOf(3), ff.checkAndConvertValue(3, true));
    ff.checkAndConvertValue(11, true);
  }
  
  @Test(expected = ValidationException.class)
  public void tableRecordLimits() throws ValidationException
  {
    // The table allows 1 to 2 records. One record passes, and three fail the second validate.
    DataTable table = new DataTable(new TableFormat(1, 2, FieldFormat.create("x", 'I')));
    table.addRecord();
    table.validate();
    table.addRecord();
    table.addRecord();
    table.validate();
  }
}
