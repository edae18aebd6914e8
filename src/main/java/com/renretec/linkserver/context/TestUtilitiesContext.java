/*
 * Calls selectionValues on a UtilitiesContext root, passing the root's own functions table as the
 * source, and checks that more than ten rows come back, including one for selectionValues itself.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ContextTestCase;

public class TestUtilitiesContext extends ContextTestCase {
  

  public void testSelectionValuesFunction() throws Exception {

    ServerContextManager cm = setUpContextManager(new UtilitiesContext());
    
    // The table expression reads the functions variable of the context itself; each result row
    // takes its value from {#row} and its description from the name field.
    String tableExp = "{.:functions}";
    String valueExp = "{#row}";
    
    DataTable res = cm.getRoot().callFunction("selectionValues", Server.getCallerController(), new Object[] {tableExp, valueExp, "{name}"});
    
    assertTrue(res.getRecordCount() > 10);
    DataRecord selectionValuesRec = res.select("description", "selectionValues");
    assertNotNull(selectionValuesRec);
    // value is a string, so it is parsed before the positive check.
    assertTrue(Integer.parseInt(selectionValuesRec.getString("value")) > 0);

  }
}
