/*
 * Creates one group and asks each alert description in turn to create its alert in that group.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.group.Group;

import java.util.Arrays;
import java.util.List;

public class GroupedAlertBuilder
{
  protected String groupName;
  private String groupDescription;
  protected List<AlertDescription> alertDescriptions;

  /**
   * Leaves every field null. createItems needs alertDescriptions set first, because it iterates
   * over it.
   */
  public GroupedAlertBuilder()
  {
  }

  public GroupedAlertBuilder(String groupNameString, String groupDescriptionString, AlertDescription... alertDescriptionArray)
  {
    // Arrays.asList wraps the array in a fixed-size list backed by that array.
    this(groupNameString, groupDescriptionString, Arrays.asList(alertDescriptionArray));
  }

  public GroupedAlertBuilder(String groupNameString, String groupDescriptionString, List<AlertDescription> alertDescriptionList)
  {
    groupName = groupNameString;
    groupDescription = groupDescriptionString;
    alertDescriptions = alertDescriptionList;
  }
  
  public void createItems() throws DataTableException, ContextException
  {
    Group group = new Group(groupName, groupDescription, true);
    
    // All descriptions receive the same Group object. An exception stops the loop, and
    // descriptions already processed are not undone here.
    for (AlertDescription alertDescription : alertDescriptions)
    {
      alertDescription.createAlert(group);
    }
  }
}
