/*
 * Exposes a callable function that takes one filename record and returns one record with an scp
 * URL on the local SSH server, a newly created username, its password and the filename echoed
 * back. The constructor passes the formats built in the static block to the base definition and
 * installs the object as its own implementation, so a call runs execute. Each call asks the shared
 * SSH server for a new random user and only afterwards checks the server's local address.
 */
package com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.CCMFunctionDefinition;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;

/**
 * Builds an scp URL for a temporary user. The user is created on the SSH server instance, and the
 * password is returned only as a separate field.
 */
public class GetLocalScpUrl extends CCMFunctionDefinition implements FunctionImplementation
{
  public static final String NAME = "getLocalScpUrl";

  public static final TableFormat FIFT = new TableFormat(1, 1);
  public static final TableFormat FOFT;

  static
  {
    FIFT.addField(FieldFormat.create(VF_FILENAME, FieldFormat.STRING_FIELD));

    FOFT = new TableFormat(1, 1);
    // Field order here fixes the positions used by the record array in execute.
    FOFT.addField(FieldFormat.create(VF_URL, FieldFormat.STRING_FIELD));
    FOFT.addField(FieldFormat.create(VF_USERNAME, FieldFormat.STRING_FIELD));
    FOFT.addField(FieldFormat.create(VF_PASSWORD, FieldFormat.STRING_FIELD));
    FOFT.addField(FieldFormat.create(VF_FILENAME, FieldFormat.STRING_FIELD));
  }

  public GetLocalScpUrl()
  {
    super(NAME, FIFT, FOFT, Lres.get().getString("getLocalScpUrl"));
    setImplementation(this);
  }

  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable result = new DataTable(FOFT);
    SSHServer sshServer = IpHostDeviceDriver.getSshServer();
    String filename = parameters.rec().getString(VF_FILENAME);
    // The user is created before the address check, so a rejected request still comes after this
    // call.
    String username = sshServer.createRandomUser();
    String password = sshServer.getUserPassword(username);
    String address = sshServer.getLocalAddress();
    // Rejects the request before building a URL that would have no host.
    if (address == null || address.length() == 0)
      throw new ContextException(Lres.get().getString("ccmServerAddressNotSpecified"));

    String url = "scp://" + username + "@" + address + ":/" + filename;
    // Values are positional and follow the field order of the output format: url, username,
    // password, filename.
    result.addRecord(new Object[] { url, username, password, filename });

    return result;
  }
}
