/*
 * Registers the LDAP result alert as the sole tool of an LDAP monitoring group with a localized
 * name.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ldap;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class LdapMonitoringGroup extends AbstractToolGroup
{
  /**
   * Built once at class load by double-brace initialization and shared by every group instance.
   */
  public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>()
  {
    {
      add(new LdapResultAlertSpecification());
    }
  };



  public LdapMonitoringGroup()
  {
    super(Lres.get().getString("ldapMonitoringGroup"), null, TOOL_TYPES);
  }
}
