/*
 * Outgoing variant of ProviderController that adds no behaviour and passes the provider and server
 * straight to the superclass.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.protocol.RemoteServer;

public class OutgoingProviderController extends ProviderController
{
    public OutgoingProviderController(Provider provider, RemoteServer server)
    {
        super(provider, server);
    }

}
