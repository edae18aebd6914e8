/*
 * Builds an FTP download address for a file on the plugin's local FTP server. Each call creates a
 * random user on that server, fetches that user's password and the server's local address, and
 * returns one row holding the URL together with its parts. That row's filename and username fields
 * are the ones the put and get functions read from their url table.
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
import com.renretec.linkserver.plugin.device.ip.ftpserver.FTPServer;

public class GetLocalFtpUrl extends CCMFunctionDefinition implements FunctionImplementation
{
  public static final String NAME = "getLocalFtpUrl";

  public static final TableFormat FIFT = new TableFormat(1, 1);
  public static final TableFormat FOFT;

  static
  {
    FIFT.addField(FieldFormat.create(VF_FILENAME, FieldFormat.STRING_FIELD));

    FOFT = new TableFormat(1, 1);
    // This field order fixes the order of the values in the Object array passed to addRecord.
    FOFT.addField(FieldFormat.create(VF_URL, FieldFormat.STRING_FIELD));
    FOFT.addField(FieldFormat.create(VF_USERNAME, FieldFormat.STRING_FIELD));
    FOFT.addField(FieldFormat.create(VF_PASSWORD, FieldFormat.STRING_FIELD));
    FOFT.addField(FieldFormat.create(VF_FILENAME, FieldFormat.STRING_FIELD));
  }

  public GetLocalFtpUrl()
  {
    super(NAME, FIFT, FOFT, Lres.get().getString("getLocalFtpUrl"));
    setImplementation(this);
  }

  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable result = new DataTable(FOFT);
    FTPServer ftpServer = IpHostDeviceDriver.getFtpServer();
    String fileName = parameters.rec().getString(VF_FILENAME);
    String username = ftpServer.createRandomUser();
    String password = ftpServer.getUserPassword(username);
    String ftpAddress = ftpServer.getLocalAddress();
    // A null or empty local address cannot form a URL, so the call fails with a localized message
    // instead.
    if (ftpAddress == null || ftpAddress.length() == 0)
      throw new ContextException(Lres.get().getString("ccmServerAddressNotSpecified"));

    String url = "ftp://" + username + ":" + password + "@" + ftpAddress + "/" + fileName;
    result.addRecord(new Object[] { url, username, password, fileName });

    return result;
  }
}
