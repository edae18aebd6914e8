/*
 * Per-user container holding IP SLA test contexts as editable children described by the IpSlaTest
 * format. buildChild turns every child into an IpSlaTestContext. Setup adds import and create
 * actions, with create as the default, plus test grouping and help. getChildren(source) filters
 * the children to tests whose source matches the given one.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.plugin.context.ipsla.actions.CreateTestsAction;
import com.renretec.linkserver.plugin.context.ipsla.actions.ImportTestsAction;

import java.util.LinkedList;
import java.util.List;

public class IpSlaTestsContext extends EditableChildrenContext
{
  private static final String A_IMPORT_TESTS = "importTests";
  private static final String A_CREATE_TESTS = "createTests";
  
  public IpSlaTestsContext()
  {
    // The container is named "ipsla" and its children are IpSlaTestContext instances in IpSlaTest
    // format.
    super("ipsla", IpSlaHelper.IP_SLA_DESCRIPTION, IpSlaTestContext.class, IpSlaTest.FORMAT);
    setDescription(IpSlaHelper.IP_SLA_DESCRIPTION);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setIconId("st_ipslas");
    
    ServerActionDefinition importAction =
        new ServerActionDefinition(A_IMPORT_TESTS, Lres.get().getString("importTests"), ImportTestsAction.class);
    importAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    importAction.setIconId("cm_import");
    addActionDefinition(importAction);

    ServerActionDefinition createAction =
        new ServerActionDefinition(A_CREATE_TESTS, Lres.get().getString("createTests"), CreateTestsAction.class);
    createAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    createAction.setIconId("cm_create");
    // Create is the default action of the container.
    createAction.setDefault(true);
    addActionDefinition(createAction);

    // Children can be arranged into groups under the localized "testGroups" title.
    allowGrouping(Lres.get().getString("testGroups"));
    addHelpAction("nm_ip_sla");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // readOnly and type are ignored, so every child is a writable IpSlaTestContext.
    return new IpSlaTestContext(cname);
  }
  
  /**
   * Children that are not IpSlaTestContext are skipped. Any exception is logged, and the matches
   * collected until then are returned, so a null source yields an empty list.
   */
  public List<Context> getChildren(String source)
  {
    List<Context> list = new LinkedList<>();
    List<Context> result = new LinkedList<>();
    list = getChildren(Server.getCallerController());
    try
    {
      for (Context con : list)
      {
        if (con instanceof IpSlaTestContext)
        {
          IpSlaTestContext test = (IpSlaTestContext) con;
          
          // Each comparison calls getIpSlaTest, which rereads six variables of that child.
          if (source.equals(test.getIpSlaTest().getSource()))
          {
            result.add(con);
          }
        }
      }
    }
    catch (Exception ex)
    {
      IpSlaContextPlugin.LOGGER.error(ex);
    }
    return result;
  }

}
