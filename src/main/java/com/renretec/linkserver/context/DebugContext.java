/*
 * Declares a small context with one variable, two events and one function that all use the same
 * two-column layout (a string and an integer). Values can be written, stored and fired through the
 * ordinary context machinery this way. Only administrator permissions are granted. The "fire"
 * function takes a row in that layout and fires the "test" event with a copy of it. "anotherTest"
 * is only declared here and is never fired from this class.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;

import java.util.Date;

/**
 * The "debug" context, present while the server runs in debug mode: a writable "test" variable
 * and the "test" and "anotherTest" events (a text and a number), the first stored in the history
 * and also fired by the "fire" function, for trying alerts, triggers, filters and listeners.
 */
public class DebugContext extends BaseServerContext
{
  public static final String V_TEST = "test";
  public static final String E_TEST = "test";
  public static final String E_ANOTHER_TEST = "anotherTest";
  public static final String F_FIRE = "fire";
  
  /**
   * Used by the variable, by both events and as the fire function's input, so a row shaped for one
   * of them fits the others field for field.
   */
  public static final TableFormat VFT_TEST = new TableFormat(1, 1);
  public static final TableFormat EFT_TEST = new TableFormat(1, 1);
  
  static
  {
    // Both static formats get the same string field followed by the same integer field, which
    // keeps variable rows and event rows interchangeable; editing one list alone breaks that
    // match.
    VFT_TEST.addField("<str><S><A=><D=" + Cres.get().getString("string") + ">");
    VFT_TEST.addField("<int><I><A=0><D=" + Cres.get().getString("integer") + ">");
    EFT_TEST.addField("<str><S><A=><D=" + Cres.get().getString("string") + ">");
    EFT_TEST.addField("<int><I><A=0><D=" + Cres.get().getString("integer") + ">");
  }
  
  public DebugContext()
  {
    // "debug" is the name under which RootContext adds this context while Server.isDebugging() is
    // true.
    super("debug");
  }
  
  public DebugContext(String name)
  {
    super(name);
  }
  
  @Override
  public void setupPermissions()
  {
    // Only administrators can reach this context, its variable, its events and its function.
    setPermissions(ServerPermissionChecker.getAdminPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addVariableDefinition(new VariableDefinition(V_TEST, VFT_TEST, true, true, Cres.get().getString("test"), "default"));
    
    EventDefinition ed = new EventDefinition(E_TEST, EFT_TEST, Cres.get().getString("test"));
    // Stored "test" events expire after 7 × 24 × 3,600,000 ms = 604,800,000 ms, one week;
    // "anotherTest" sets no expiration period here.
    ed.setExpirationPeriod(7 * 24 * 3600000L);
    addEventDefinition(ed);
    addEventDefinition(new EventDefinition(E_ANOTHER_TEST, EFT_TEST, Cres.get().getString("test")));
    
    // The input is the event format and the output is the empty format, so a call takes one event
    // row and returns a table with no fields.
    addFunctionDefinition(new FunctionDefinition(F_FIRE, EFT_TEST, TableFormat.EMPTY_FORMAT, Cres.get().getString("test")));
  }
  
  /**
   * Fires the test event with the given value.
   */
  public DataTable callFfire(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The parameters are cloned so the fired event never shares its table with the caller; the
    // level is NONE and the remaining options are passed as null.
    fireEvent(getEventDefinition(E_TEST), parameters.clone(), EventLevel.NONE, (Long) null, (Date) null, (Integer) null, caller, (FireEventRequestController) null, (Permissions) null);
    return new SimpleDataTable(def.getOutputFormat());
  }
}
