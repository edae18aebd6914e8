/*
 * Consumer controller for a connection this server opens to a provider. It answers the peerInfo
 * call on the root context itself with the configured consumer's name, and passes every other
 * lookup and call to ConsumerController. On the other side, IncomingProviderController.loginImpl
 * calls this function and reads the name field to pick the matching provider entry.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.util.BlockingChannel;

import java.util.concurrent.ExecutorService;

public class OutgoingConsumerController extends ConsumerController
{
  private final Consumer consumer;
  
  public OutgoingConsumerController(Consumer consumer, String clientAddress, BlockingChannel dataChannel, ContextManager contextManager, 
      ExecutorService commandExecutionService, FormatCache formatCache)
  {
    super(clientAddress, dataChannel, contextManager, commandExecutionService, formatCache);
    
    this.consumer = consumer;
  }
  
  @Override
  protected FunctionDefinition getFunctionDefinition(Context con, String name)
  {
    // Both the definition lookup and the call are intercepted, so peerInfo on the root path exists
    // and can be invoked even if the context tree has no such function.
    if (con.getPath().equals("") && name.equals("peerInfo"))
    {
      return new FunctionDefinition("peerInfo", 
          TableFormat.EMPTY_FORMAT, DistributedContextPlugin.FOFT_PEER_INFO);
    }
    
    else
    {
      return super.getFunctionDefinition(con, name);
    }
  }
  
  @Override
  protected DataTable callFunction(Context con, String name, DataTable parameters) throws ContextException
  {
    if (con.getPath().equals("") && name.equals("peerInfo"))
    {
      // Returns a one-record table in the peer info format, holding only the consumer's name.
      return new DataTable(DistributedContextPlugin.FOFT_PEER_INFO, new Object[] { consumer.getName() });
    }
    
    else
    {
      return super.callFunction(con, name, parameters);
    }
  }
  
  public Consumer getConsumer()
  {
    return consumer;
  }
}
