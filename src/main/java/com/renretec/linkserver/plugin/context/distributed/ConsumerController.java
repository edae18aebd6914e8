/*
 * Client controller for consumer connections that adds no behaviour of its own and only fixes two
 * ClientController constructor arguments: a localized "consumer" label and the server's configured
 * maximum event queue length.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.client.ClientController;

import java.util.concurrent.ExecutorService;

/**
 * The ConsumerController is a ClientController with no own functionality.
 * 
 */
public class ConsumerController extends ClientController
{
    public ConsumerController(String clientAddress, BlockingChannel dataChannel, ContextManager contextManager, ExecutorService commandExecutionService, FormatCache formatCache)
    {
        // Server configuration must already be loaded when a consumer controller is built, because
        // the queue limit is read from it on every construction.
        super(Lres.get().getString("consumer"), clientAddress, dataChannel, contextManager, commandExecutionService, formatCache, Server.getConfig().getExtMaxEventQueueLength());
    }
}
