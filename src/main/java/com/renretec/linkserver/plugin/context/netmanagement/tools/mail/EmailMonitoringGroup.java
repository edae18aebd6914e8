/*
 * Groups the four mail alerts (IMAP and POP3 message-count and size alerts) under one localized
 * group name by passing a shared static list to AbstractToolGroup.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.mail;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class EmailMonitoringGroup extends AbstractToolGroup
{
  
  /**
   * An instance initializer of an anonymous LinkedList subclass fills this list once, at class
   * load, in the order shown. Every group instance shares it.
   */
  public static List < NetworkManagementToolSpecification > TOOL_TYPES = new LinkedList < NetworkManagementToolSpecification > () {
    {
      add(new ImapTooManyMessagesAlertSpecification());
      add(new ImapHighSizeAlertSpecification());
      add(new PopTooManyMessagesAlertSpecification());
      add(new PopHighSizeAlertSpecification());
    }
  };
  
  public EmailMonitoringGroup()
  {
    super(Lres.get().getString("emailMonitoringGroup"), null, TOOL_TYPES);
  }
  
}
