package com.renretec.aggregate.common.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.junit.Before;
import org.junit.Test;

public class TestFunctionFormats
{
  private static final TableFormat INPUT = new TableFormat(1, 1, "<a><I>");
  private static final TableFormat OUTPUT = new TableFormat(1, 1, "<result><I>");
  
  private FunctionContext con;
  private final CallerController caller = new UncheckedCallerController();
  
  /**
   * The tests expect the function named X to be served by this context's method callFX, so "twice"
   * runs callFtwice.
   */
  public static class FunctionContext extends AbstractContext<Context, ContextManager>
  {
    public FunctionContext(String name)
    {
      super(name);
    }
    
    @Override
    public void setupMyself() throws ContextException
    {
      super.setupMyself();
      addFunctionDefinition(new FunctionDefinition("twice", INPUT, OUTPUT));
      addFunctionDefinition(new FunctionDefinition("broken", INPUT, OUTPUT));
      addFunctionDefinition(new FunctionDefinition("nothing", INPUT, OUTPUT));
    }
    
    public DataTable callFtwice(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
    {
      // With input a=5 this returns a one-record table with result=10.
      return new SimpleDataTable(def.getOutputFormat(), new Object[] { parameters.rec().getInt("a") * 2 });
    }
    
    public DataTable callFbroken(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
    {
      // Returns a table with no "result" field, so the call has to fail the output-format check.
      return new SimpleDataTable(new TableFormat(1, 1, "<other><S>"), "x");
    }
    
    public DataTable callFnothing(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
    {
      // The call still yields a one-record table of OUTPUT's format in place of this null.
      return null;
    }
  }
  
  @Before
  public void setUp()
  {
    con = new FunctionContext("");
    // Kept only for its effect on con; the manager reference itself is not stored.
    new DefaultContextManager<Context>(con, false);
  }
  
  @Test
  public void testInputIsBuiltFromValuesAndMethodRuns() throws Exception
  {
    // The bare 5 is packed into a one-record INPUT table as field "a", and 5 * 2 gives 10.
    assertEquals(10, con.callFunction("twice", caller, 5).rec().getInt("result").intValue());
  }
  
  @Test
  public void testImplementationIsUsed() throws Exception
  {
    FunctionDefinition fd = new FunctionDefinition("plusOne", INPUT, OUTPUT);
    fd.setImplementation(new FunctionImplementation()
    {
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
      {
        return new SimpleDataTable(def.getOutputFormat(), new Object[] { parameters.rec().getInt("a") + 1 });
      }
    });
    con.addFunctionDefinition(fd);
    // plusOne has no callF method, so the implementation set on the definition is what gives 2 + 1
    // = 3.
    assertEquals(3, con.callFunction("plusOne", caller, new SimpleDataTable(INPUT, new Object[] { 2 })).rec().getInt("result").intValue());
  }
  
  @Test
  public void testWrongInputAndOutputFormatsFail() throws Exception
  {
    try
    {
      // This table has field "b" only, with no "a".
      con.callFunction("twice", caller, new SimpleDataTable(new TableFormat(1, 1, "<b><S>"), "x"));
      fail();
    }
    catch (ContextException ex)
    {
      // Field "a" missing from the input.
    }
    
    try
    {
      con.callFunction("broken", caller, 1);
      fail();
    }
    catch (ContextException ex)
    {
      // Field "result" missing from the output.
    }
  }
  
  @Test
  public void testMissingResultGivesTableOfOutputFormat() throws Exception
  {
    DataTable res = con.callFunction("nothing", caller, 1);
    assertEquals(1, res.getRecordCount().intValue());
    assertTrue(res.getFormat().hasField("result"));
  }
  
  @Test(expected = ContextException.class)
  public void testUnknownFunctionFails() throws Exception
  {
    // No definition is named "unknown".
    con.callFunction("unknown", caller);
  }
}
