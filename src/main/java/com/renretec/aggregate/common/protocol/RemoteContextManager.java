/*
 * Resolves dot-separated context paths to the proxy contexts of one connection, and keeps the
 * controller and device it was made for. get walks from the root one name at a time through
 * getChild, passing the caller along, so each proxy is asked for its child only as the walk
 * reaches it. The one-argument get uses the manager's own caller controller.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultContextManager;

/**
 * The context manager of a connection's proxy contexts. Proxies load their children from the peer
 * on first use, so get() walks the path from the root.
 */
public class RemoteContextManager<T extends ProxyContext> extends DefaultContextManager<T>
{
  /**
   * split takes a regular expression, in which a bare dot matches any character, so the separator
   * is escaped with a backslash before use.
   */
  private static final String PATH_SEPARATOR = ".";
  
  private final AbstractAggreGateDeviceController controller;
  private final AggreGateDevice device;
  
  public RemoteContextManager(AbstractAggreGateDeviceController controller, AggreGateDevice device, boolean async)
  {
    super(async);
    this.controller = controller;
    this.device = device;
  }
  
  public AbstractAggreGateDeviceController getController()
  {
    return controller;
  }
  
  public AggreGateDevice getDevice()
  {
    return device;
  }
  
  @Override
  public T get(String path, CallerController caller)
  {
    T root = getRoot();
    
    if (path == null || root == null)
    {
      return null;
    }
    
    // An empty path and the root's own path both give the root without asking any proxy.
    if (path.length() == 0 || path.equals(root.getPath()))
    {
      return root;
    }
    
    ProxyContext cur = root;
    
    // For "a.b" the walk asks the root for "a", then that child for "b"; the first missing name
    // ends the walk with null.
    for (String name : path.split("\\" + PATH_SEPARATOR))
    {
      cur = (ProxyContext) cur.getChild(name, caller);
      
      if (cur == null)
      {
        return null;
      }
    }
    
    return (T) cur;
  }
  
  @Override
  public T get(String path)
  {
    return get(path, getCallerController());
  }
}
