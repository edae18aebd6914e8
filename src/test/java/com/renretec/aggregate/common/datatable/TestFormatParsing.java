package com.renretec.aggregate.common.datatable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.RegexValidator;

import org.junit.Test;

public class TestFormatParsing
{
  @Test
  public void fieldOptionsAreRead()
  {
    // F=NRK sets nullable, read-only and key. A is the default, D the description (nested brackets
    // kept), H help, G group, E editor, O editor options. V=<L=0 100000> adds a limits validator.
    FieldFormat ff = FieldFormat.create("<timeout><L><F=NRK><A=30000><D=Time <out>><H=Help text><G=Advanced><E=period><O=1 3><V=<L=0 100000>>");
    assertEquals("timeout", ff.getName());
    assertEquals(FieldFormat.LONG_FIELD, ff.getType());
    assertTrue(ff.isNullable());
    assertTrue(ff.isReadonly());
    assertTrue(ff.isKeyField());
    assertFalse(ff.isHidden());
    assertEquals(30000L, ff.getDefaultValue());
    assertEquals("Time <out>", ff.getDescription());
    assertEquals("Help text", ff.getHelp());
    assertEquals("Advanced", ff.getGroup());
    assertEquals("period", ff.getEditor());
    assertEquals("1 3", ff.getEditorOptions());
    assertEquals(1, ff.getValidators().size());
    LimitsValidator lv = (LimitsValidator) ff.getValidators().get(0);
    assertEquals(0L, lv.getMin());
    assertEquals(100000L, lv.getMax());
  }
  
  @Test
  public void nullDefaultAndRegexValidator()
  {
    // <NULL> gives a null default. In R, "^^" separates the pattern from its message.
    FieldFormat ff = FieldFormat.create("<name><S><F=N><A=<NULL>><V=<R=^\\w{3,20}$^^Wrong name>>");
    assertNull(ff.getDefaultValue());
    RegexValidator rv = (RegexValidator) ff.getValidators().get(0);
    assertEquals("^\\w{3,20}$", rv.getRegex());
    assertEquals("Wrong name", rv.getMessage());
  }
  
  @Test
  public void tableFormatTextIsStable()
  {
    TableFormat tf = new TableFormat(1, 1);
    tf.addField("<state><S><D=State>");
    tf.getField("state").addSelectionValue("up", "Up").addSelectionValue("down", "Down");
    String text = tf.encode();
    TableFormat back = new TableFormat(text, null);
    assertEquals(text, back.encode());
    assertEquals(1, back.getMinRecords());
    assertEquals(1, back.getMaxRecords());
    assertEquals("Down", back.getField("state").getSelectionValues().get("down"));
    // With no default given, the first selection value added ("up") becomes the default.
    assertEquals("up", back.getField("state").getDefaultValue());
  }
  
  @Test
  public void unorderedSelectionValuesAreSortedAndGiveDefault()
  {
    java.util.Map<Object, String> sv = new java.util.HashMap<Object, String>();
    sv.put("up", "Up");
    sv.put("down", "Down");
    // HashMap order is not fixed, yet the text is stable. Selection values come out as down, then
    // up, and the default is down. M and X hold the record limits 1 and 1.
    TableFormat tf = new TableFormat(1, 1, FieldFormat.create("state", 'S', "State").setSelectionValues(sv));
    assertEquals("<<state><S><A=down><D=State><S=<Down=down><Up=up>>><M=1><X=1>", tf.toString());
  }
}
