/*
 * Collects the FTP monitoring tool specifications into one group with a localized title. The base
 * group receives the shared static list and null as its second argument.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ftp;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class FtpMonitoringGroup extends AbstractToolGroup {

  /**
   * The instance initializer fills this list once, at class load. Every group instance shares this
   * same public, mutable list object.
   */
  public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>() {

    {
      add(new FtpFileSizeChartSpecification());
      add(new FtpFileSizeAlertSpecification());
      add(new FtpTotalFileSizesAlertSpecifiction());
      add(new FtpFileChangedAlertSpecification());
      add(new FtpFileIsTooOldAlertSpecification());
    }
  };

  public FtpMonitoringGroup() {
    super(Lres.get().getString("ftpMonitoringGroup"), null, TOOL_TYPES);
  }
}
