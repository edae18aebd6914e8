/*
 * Lifecycle hooks of a web application, each of which can fail with AggreGateException.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.AggreGateException;

public interface WebApplication
{
    public void init() throws AggreGateException;
    
    public void deploy() throws AggreGateException;
    
    public void stop() throws AggreGateException;
    
}
