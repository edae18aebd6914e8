/*
 * Callback that receives a completed set of flows, as CacheProcessor hands them on.
 */
package com.renretec.linkserver.plugin.context.netflow.interfaces;

import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;

import java.util.Set;

public interface CompleteListener
{
    void completed(Set<Flow> flows);
}
