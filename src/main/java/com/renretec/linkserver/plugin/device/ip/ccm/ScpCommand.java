/*
 * Base for the SCP transfer commands. The constructor reads the target port, user name and
 * password from a settings record once, and subclasses use them for their single connection.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;

public abstract class ScpCommand
{
  
  /**
   * The keys are protected so that subclass settings formats declare exactly the field names this
   * constructor reads.
   */
  protected static final String FIELD_PORT = "SSHPort";
  protected static final String FIELD_USER = "userName";
  protected static final String FIELD_PASSWORD = "password";
  
  protected final String address;
  protected final int port;
  protected final String userName;
  protected final String password;

  public ScpCommand(String address, DataRecord settings)
  {
    super();
    this.address = address;
    port = settings.getInt(FIELD_PORT);
    userName = settings.getString(FIELD_USER);
    password = settings.getString(FIELD_PASSWORD);
  }

}
