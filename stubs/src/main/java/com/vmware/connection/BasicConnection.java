// Stand-in for BasicConnection of the vSphere SDK samples (not served by any registry): a session
// with the vSphere web service at a URL. This machine has no vSphere host and no web service client,
// so connecting fails with a ConnectionException naming the URL.
package com.vmware.connection;

import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

public class BasicConnection implements Connection
{
  private String url;
  private String username;
  private String password;
  
  public void setUrl(String url)
  {
    this.url = url;
  }
  
  public void setUsername(String username)
  {
    this.username = username;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public Connection connect()
  {
    throw new ConnectionException("No vSphere web service reachable at " + url + " (vSphere SDK stand-in)");
  }
  
  /**
   * Always false; the SDK sample reports whether its session is open.
   */
  public boolean isConnected()
  {
    return false;
  }
  
  public Connection disconnect()
  {
    return this;
  }
  
  public VimPortType getVimPort()
  {
    return null;
  }
  
  public ServiceContent getServiceContent()
  {
    return null;
  }
}
