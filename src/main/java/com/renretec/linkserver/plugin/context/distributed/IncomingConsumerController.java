/*
 * Consumer controller for connections accepted by the local listener. It adds nothing to
 * ConsumerController and only passes the client address, channel, context manager, executor and
 * format cache through.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.util.BlockingChannel;

import java.util.concurrent.ExecutorService;

public class IncomingConsumerController extends ConsumerController
{
  public IncomingConsumerController(String clientAddress, BlockingChannel dataChannel, ContextManager contextManager, 
      ExecutorService commandExecutionService, FormatCache formatCache)
  {
    super(clientAddress, dataChannel, contextManager, commandExecutionService, formatCache);
  }
}
