/*
 * Runs the inherited proxy data table tests against a FilteringDataTable that passes every
 * INT_VALUES record of a SimpleDataTable built with the inherited FORMAT. The table is built once
 * in a static initializer. Each setUp stores it as variable testVar in the server's root context,
 * creates the remote server and caller controllers, and then acquires a proxy. testFormat checks
 * that the proxy's format equals the original's and is immutable.
 */
package com.renretec.linkserver.datatable;

import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerCallerData;

public class TestProxyOfFilteringDataTable extends ProxyDataTableTestCase {

  private static DataTable filteringTable;

  static {
    createFilteringDataTable();
  }

  private static void createFilteringDataTable() {
    // Marks positions 0 to length - 1 as passing, so every source record survives the filter.
    int[] indexesOfPassingRecords = new int[INT_VALUES.length];
    for (int index = 0; index < INT_VALUES.length; index++) {
      indexesOfPassingRecords[index] = index;
    }
    // The filter expression tests the field by this literal name.
    filteringTable = TestFilteringDataTable.constructFilteringTable(constructSourceTable(),
            INT_VALUES, indexesOfPassingRecords, "intfield");
  }

  private static DataTable constructSourceTable() {
    DataTable source = new SimpleDataTable(FORMAT);
    for (Integer value : INT_VALUES) {
      source.addRecord(new Object[] {value});
    }
    return source;
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    createContextManager();

    RootContext root = (RootContext) Server.getContextManager().getRoot();
    root.addVariableDefinition(TEST_VAR_DEFINITION);
    root.setVariable("testVar", filteringTable);

    RemoteServer rs = new RemoteServer("localhost", 6460, "admin", "admin");
    rlc = new RemoteServerController(rs, true);
    cc = new DefaultCallerController(new ServerCallerData());

    // Comes last, once the variable holds the table and both controllers are set.
    acquireProxyTable();
  }

  @Override
  public void testSetupCorrectness() {

  }

  public void testFormat() {
    assertEquals(proxyTable.getFormat(), filteringTable.getFormat());
    assertTrue(proxyTable.getFormat().isImmutable());
  }

}
