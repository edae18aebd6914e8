// Stand-in for the Connection interface of the vSphere SDK samples (not served by any registry): a
// session with a vSphere server, giving its web service port and service content once connected.
package com.vmware.connection;

import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

public interface Connection
{
  Connection connect();
  
  boolean isConnected();
  
  Connection disconnect();
  
  VimPortType getVimPort();
  
  ServiceContent getServiceContent();
}
