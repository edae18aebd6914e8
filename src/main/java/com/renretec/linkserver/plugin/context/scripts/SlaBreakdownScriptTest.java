/*
 * Exercises the slaBreakdown script in two independent ways. The first test builds it in-process:
 * it creates a users context, gives admin a ScriptsContext, and runs the repository builder named
 * "slaBreakdown" for admin. The second test calls the script's execute function over a remote
 * connection, so it needs a running server reachable at the given host and port with admin
 * credentials. That server must also have the demo virtual device.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UsersContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class SlaBreakdownScriptTest extends ServerTestCase
{
  public SlaBreakdownScriptTest()
  {
    super(ServerTestCase.SetupType.LOGGING);
  }

  public void testCreationAndDestruction() throws Exception
  {
    BaseServerContext users = new UsersContext();
    addToRoot((ServerContext) users);
    // The "admin" child is looked up right after the users context is added to the root, so it
    // must exist once that context is created.
    UserContext adminContext = (UserContext) users.getChild("admin", getCallerController());
    // The scripts container is attached by hand because no plugin container builder runs in this
    // setup, and the repository build needs it present.
    adminContext.addChild(new ScriptsContext(adminContext));
    
    RepositoryManager repositoryManager = RepositoryManager.get();
    // CollectionUtils.find returns the first registered builder whose name is "slaBreakdown", or
    // null if none matches.
    ResourceBuilder builder = (ResourceBuilder) CollectionUtils.find(repositoryManager.getBuilders(), new Predicate()
    {

      @Override
      public boolean evaluate(Object object)
      {
        ResourceBuilder builder = (ResourceBuilder) object;
        return "slaBreakdown".equals(builder.getName());
      }
    });
    repositoryManager.build(builder, "admin");
  }

  public void testSLABreakdownScript() throws Exception
  {
    
    String password = "admin";
    String serverAddress = "localhost";
    int serverPort = 6460;
    // A LinkedHashMap keeps the parameters in insertion order when they are wrapped into a
    // one-record table.
    Map<String, Object> p = new LinkedHashMap<>();
    p.put("deviceContextPath", "users.admin.devices.demoVirtualDevice");
    p.put("channelName", "sine");
    p.put("grouping", 2);
    p.put("aggregation", 0);
    p.put("slaValue", -10);
    DataTable params = DataTableUtils.wrapToTable(p);
    
    RemoteServer rls = new RemoteServer(serverAddress, serverPort, "admin", password);
    RemoteServerController rlc = new RemoteServerController(rls, true);
    // connect must come before login, and the proxy context can only be fetched once logged in.
    rlc.connect();
    rlc.login();
    // The proxy resolves users.admin.scripts.slaBreakdown on the remote server, and execute runs
    // the script there with the wrapped parameters.
    ProxyContext proxyContext = rlc.getContextManager().get(ContextUtils.scriptContextPath("admin", "slaBreakdown"));
    DataTable execute = proxyContext.callFunction("execute", params);
    assertNotNull(execute);
  }
}
