/*
 * Wraps a WMI sink object used for asynchronous calls. It is either wrapped from an existing
 * variant or newly created on the remote host from a class ID, and it can be told to cancel its
 * pending operations.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import org.jinterop.dcom.core.JIVariant;

public class SWbemSink extends WmiObject
{
  /**
   * Class ID passed to the proxy when a new sink instance is created remotely.
   */
  public static final String CLS_ID = "75718C9A-F029-11D1-A1AC-00C04FB6C223";

  public SWbemSink(WmiVariant value)
  {
    super(value);
  }

  public SWbemSink(WmiProxy proxy) throws WmiException
  {
    // The created instance's dispatch interface is wrapped in a variant so that it goes through
    // the same wrapper constructor as the other form.
    super(new WmiVariant(new JIVariant(proxy.createInstance(CLS_ID).getJIDispatch())));
  }

  public void cancel() throws WmiException
  {
    // Cancel takes no arguments, so an empty argument array is sent.
    callMethodA("Cancel", new Object[0]);
  }
}
