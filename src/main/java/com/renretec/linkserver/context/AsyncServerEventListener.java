/*
 * Event listener base whose handlers report themselves as asynchronous.
 */
package com.renretec.linkserver.context;

public abstract class AsyncServerEventListener extends ServerEventListener {

    @Override
    public boolean isAsync() {
        return true;
    }

}
