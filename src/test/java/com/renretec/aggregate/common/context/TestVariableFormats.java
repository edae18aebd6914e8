package com.renretec.aggregate.common.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permissions;

import org.junit.Before;
import org.junit.Test;

public class TestVariableFormats
{
  private static final TableFormat FORMAT = new TableFormat(1, 1, "<value><I>");
  
  private DefaultContextManager<Context> cm;
  private ValueContext con;
  private final CallerController caller = new UncheckedCallerController();
  
  /**
   * Variables with getV/setV methods go through them. "stored" has neither, so the context keeps
   * its value.
   */
  public static class ValueContext extends AbstractContext<Context, ContextManager>
  {
    /**
     * Starting value that the first read of "computed" returns.
     */
    private int computed = 7;
    
    public ValueContext(String name)
    {
      super(name);
    }
    
    @Override
    public void setupMyself() throws ContextException
    {
      super.setupMyself();
      // "fixed" differs only in the last flag. A checked caller can't write it, while the
      // unchecked caller can.
      addVariableDefinition(new VariableDefinition("stored", FORMAT, true, true));
      addVariableDefinition(new VariableDefinition("computed", FORMAT, true, true));
      addVariableDefinition(new VariableDefinition("fixed", FORMAT, true, false));
    }
    
    public DataTable getVcomputed(VariableDefinition def, CallerController caller, RequestController request)
    {
      return new SimpleDataTable(def.getFormat(), new Object[] { computed });
    }
    
    public void setVcomputed(VariableDefinition def, CallerController caller, RequestController request, DataTable value)
    {
      // Stores twice the written number, so writing 4 reads back as 8.
      computed = value.rec().getInt("value") * 2;
    }
  }
  
  @Before
  public void setUp()
  {
    con = new ValueContext("");
    cm = new DefaultContextManager<Context>(con, false);
  }
  
  @Test
  public void testStoredValueIsReadBackAndDefaultsToFormat() throws Exception
  {
    // Before any write, "stored" already has one record, which meets FORMAT's minimum of 1.
    assertEquals(1, con.getVariable("stored", caller).getRecordCount().intValue());
    con.setVariable("stored", caller, 5);
    assertEquals(5, con.getVariable("stored", caller).rec().getInt("value").intValue());
  }
  
  @Test
  public void testGetterAndSetterMethodsAreUsed() throws Exception
  {
    assertEquals(7, con.getVariable("computed", caller).rec().getInt("value").intValue());
    con.setVariable("computed", caller, 4);
    assertEquals(8, con.getVariable("computed", caller).rec().getInt("value").intValue());
  }
  
  @Test
  public void testDefinitionGetterWins() throws Exception
  {
    // No getVviaGetter method exists, so the getter set on the definition supplies 42.
    VariableDefinition vd = new VariableDefinition("viaGetter", FORMAT, true, false);
    vd.setGetter(new VariableGetter()
    {
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request)
      {
        return new SimpleDataTable(def.getFormat(), new Object[] { 42 });
      }
    });
    con.addVariableDefinition(vd);
    assertEquals(42, con.getVariable("viaGetter", caller).rec().getInt("value").intValue());
  }
  
  @Test
  public void testValueOfWrongFormatIsRefused() throws Exception
  {
    try
    {
      con.setVariable("stored", caller, new SimpleDataTable(new TableFormat(1, 1, "<other><S>"), "x"));
      fail();
    }
    catch (ContextException ex)
    {
      // The refusal message names the required field "value".
      assertTrue(ex.getMessage().contains("value"));
    }
    
    try
    {
      // This table allows up to 10 records, but FORMAT allows one, so two must be refused.
      DataTable twoRecords = new SimpleDataTable(new TableFormat(0, 10, "<value><I>"));
      twoRecords.addRecord(1);
      twoRecords.addRecord(2);
      con.setVariable("stored", caller, twoRecords);
      fail();
    }
    catch (ContextException ex)
    {
      // More records than the format allows.
    }
  }
  
  @Test
  public void testCompatibilityConverterAdaptsOldValues() throws Exception
  {
    con.getVariableDefinition("stored").addCompatibilityConverter(new CompatibilityConverter()
    {
      public DataTable convert(DataTable oldValue, DataTable newValue)
      {
        // The converter gets the old table and a table of the variable's format. "12" becomes the
        // int 12.
        newValue.rec().setValue("value", Integer.parseInt(oldValue.rec().getString("old")));
        return newValue;
      }
    });
    con.setVariable("stored", caller, new SimpleDataTable(new TableFormat(1, 1, "<old><S>"), "12"));
    assertEquals(12, con.getVariable("stored", caller).rec().getInt("value").intValue());
  }
  
  @Test
  public void testReadOnlyAndPermissionsAreChecked() throws Exception
  {
    DefaultCallerController observer = new DefaultCallerController(null);
    // A checked caller with observer permissions, unlike the unchecked caller used elsewhere.
    observer.login("u", null, new Permissions("observer"));
    // Only "stored" needs manager permission to write. "fixed" keeps its defaults.
    con.getVariableDefinition("stored").setWritePermissions(new Permissions("manager"));
    
    try
    {
      con.setVariable("fixed", observer, 1);
      fail();
    }
    catch (ContextException ex)
    {
      // Not writable for a checked caller.
    }
    
    try
    {
      con.setVariable("stored", observer, 1);
      fail();
    }
    catch (ContextSecurityException ex)
    {
      // Observer level does not cover manager.
    }
    
    // The unchecked caller can write "fixed", and the observer can still read it.
    con.setVariable("fixed", caller, 3);
    assertEquals(3, con.getVariable("fixed", observer).rec().getInt("value").intValue());
  }
}
