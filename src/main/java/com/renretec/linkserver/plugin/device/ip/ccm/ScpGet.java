package com.renretec.linkserver.plugin.device.ip.ccm;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ScpGet extends ScpCommand
{
  
  
  final public static String FIELD_FILE= "filename";
  /**
   * Settings layout that this command expects: a port defaulting to 22, a user name, a password,
   * and a string filename field. It uses the same keys that the constructors read.
   */
  final public static TableFormat FORMAT_SETTINGS= new TableFormat(1, 1)
  {
    {
      addField(CommonFieldFormat.port(FIELD_PORT, Cres.get().getString("port"), 22));
      addField(CommonFieldFormat.userName(FIELD_USER, Cres.get().getString("username")));
      addField(CommonFieldFormat.password(FIELD_PASSWORD, Cres.get().getString("password")));
      addField(FieldFormat.create("<"+ FIELD_FILE+"><S><D="+Lres.get().getString("fileName")+">"));
    }
  };
  final String fileName;
  protected final TableFormat resultFormat;

  public ScpGet(String address, DataRecord settings, TableFormat resultFormat)
  {
    super(address, settings);
    fileName = settings.getString(FIELD_FILE);
    this.resultFormat = resultFormat;
  }

  
  /**
   * Makes a fresh connection on every call and downloads fileName, returning it as a string. Each
   * failure is wrapped in a DeviceException, and every path after a successful connect closes the
   * connection.
   */
  public String execute() throws DeviceException
  {

    Connection conn = new Connection(address, port);
    try
    {
      conn.connect();
      // Forces a key exchange right after connecting, so that a failure at this stage is reported
      // as a connection error rather than surfacing later during authentication.
      conn.forceKeyExchange();
    }
    catch(IOException ex)
    {
      throw new DeviceException(Lres.get().getString("errorConnecting"), ex);
    }

    try
    {
      // check first if password authentication is allowed
      String[] remainingAuthsMethods = conn.getRemainingAuthMethods(userName);
      List<String> asList = Arrays.asList(remainingAuthsMethods);
      // Password login is attempted only if the server lists "password" among the remaining
      // methods; thanks to the short-circuit, authenticateWithPassword is skipped otherwise. A
      // missing method and a wrong password raise the same error.
      if (!asList.contains("password") || !conn.authenticateWithPassword(userName, password))
      {
        conn.close();
        throw new DeviceException(Lres.get().getString("errorAuthenticating"));
      }
    }
    catch(IOException ex)
    {
      conn.close();
      throw new DeviceException(Lres.get().getString("errorAuthenticating"), ex);
    }

    SCPClient scpClientGet;
    try
    {
      scpClientGet = conn.createSCPClient();
    }
    catch(IOException ex)
    {
      conn.close();
      throw new DeviceException(Lres.get().getString("errorAuthenticating"), ex);
    }
    
    SCPInputStream scpGet= null;
    try
    {
      scpGet = scpClientGet.get(fileName);
      // Because each byte becomes exactly one char, encoding the result back as ISO-8859-1 gives
      // the original bytes; for example, byte 0xE9 becomes U+00E9 and then 0xE9 again.
      return IOUtils.toString(scpGet, "ISO-8859-1"); // value with code <= 255 are converted directly to byte (see implementation)
    }
    catch(IOException ex)
    {
      throw new DeviceException(Lres.get().getString("scpErrorLoading"), ex);
    }
    finally
    {
      if (scpGet != null)
        try
        {
          scpGet.close();
        }
        catch (IOException ex)
        {
        }
      conn.close();
    }
    
  }  
    

}
