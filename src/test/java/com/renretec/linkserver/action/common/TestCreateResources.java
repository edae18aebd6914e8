/*
 * Runs the root context's createResources and then deleteResources actions as a client would
 * answer them. start returns the edit-data command whose parameters carry the resources table. The
 * table's rows are marked with choose, and the table is sent back as the answer. The expected row
 * count is recomputed from RepositoryManager. After each answer the action asks nothing more, and
 * exists checks show both resources built, then only the widget deleted.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;

/**
 * The root context's Create resources action, answered as a client answers its dialog, lists the
 * builders whose container the user has and builds the chosen ones; Delete resources lists what
 * exists and deletes the chosen one.
 */
public class TestCreateResources extends ActionTestCase
{
  /**
   * Full builder patterns, matched against each row's pattern field, then ".", then its name
   * field, and also passed to getBuilder.
   */
  private static final String FILTER = "users.%.filters.allevents";
  private static final String WIDGET = "users.%.widgets.queryExecutor";
  
  public TestCreateResources() throws Exception
  {
    super(SetupType.NORMAL);
    // the access control plugin's builders are made with the short constructor (no category given)
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.accesscontrol");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.filters");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.widgets");
  }
  
  public void testCreateChosenThenDeleteOne() throws Exception
  {
    // The caller is logged in as the owner before either action starts.
    getActionTestCallerController().login(DEFAULT_OWNER, null, null);
    RepositoryManager rm = RepositoryManager.get();
    ServerContext root = getContextManager().getRoot();
    
    init(root, "createResources", null, null);
    GenericActionCommand cmd = start();
    assertEquals(EditData.CMD_EDIT_DATA, cmd.getType());
    DataTable resources = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    int listed = 0;
    for (ResourceBuilder builder : rm.getBuilders())
    {
      // A builder counts once when either its container or its aggregation container is available
      // to the owner.
      if (rm.containerAvailable(builder, DEFAULT_OWNER, getCallerController()) || rm.aggregationContainerAvailable(builder, DEFAULT_OWNER, getCallerController()))
      {
        listed++;
      }
    }
    assertEquals(listed, resources.getRecordCount().intValue());
    choose(resources, FILTER, WIDGET);
    // A null next step shows the action ended on this answer.
    assertNull(respondWith(getResponse(cmd, resources)));
    assertTrue(rm.exists(rm.getBuilder(FILTER), DEFAULT_OWNER));
    assertTrue(rm.exists(rm.getBuilder(WIDGET), DEFAULT_OWNER));
    
    init(root, "deleteResources", null, null);
    cmd = start();
    resources = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    // Only the two resources created above are listed for deletion.
    assertEquals(2, resources.getRecordCount().intValue());
    choose(resources, WIDGET);
    assertNull(respondWith(getResponse(cmd, resources)));
    assertTrue(rm.exists(rm.getBuilder(FILTER), DEFAULT_OWNER));
    assertFalse(rm.exists(rm.getBuilder(WIDGET), DEFAULT_OWNER));
  }
  
  /**
   * Sets FIELD_MODIFY to true on rows whose pattern and name, joined with ".", equal one of the
   * given strings. Rows that match nothing keep their value, and a string that matches no row
   * marks nothing.
   */
  private static void choose(DataTable resources, String... patterns)
  {
    for (DataRecord rec : resources)
    {
      for (String pattern : patterns)
      {
        if (pattern.equals(rec.getString(ModifyResourcesAction.FIELD_PATTERN) + "." + rec.getString(ModifyResourcesAction.FIELD_NAME)))
        {
          rec.setValue(ModifyResourcesAction.FIELD_MODIFY, true);
        }
      }
    }
  }
}
