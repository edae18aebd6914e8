/*
 * Runs the inherited proxy data table tests against the inherited resultSetTable. setUp stores it
 * as root variable testVar, creates the remote server and caller controllers, and then acquires
 * the proxy. testFormat checks that the proxy's format equals the table's format and is immutable.
 */
package com.renretec.linkserver.datatable;

import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerCallerData;

public class TestProxyOfResultSetDataTable extends ProxyDataTableTestCase {

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    createContextManager();

    RootContext root = (RootContext) Server.getContextManager().getRoot();
    root.addVariableDefinition(TEST_VAR_DEFINITION);
    root.setVariable("testVar", resultSetTable);

    RemoteServer rs = new RemoteServer("localhost", 6460, "admin", "admin");
    rlc = new RemoteServerController(rs, true);
    cc = new DefaultCallerController(new ServerCallerData());

    // Comes last, once the variable holds the table and both controllers are set.
    acquireProxyTable();
  }

  public void testFormat() {
    assertEquals(proxyTable.getFormat(), resultSetTable.getFormat());
    assertTrue(proxyTable.getFormat().isImmutable());
  }

}
