package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.device.sync.SynchronizationHandler;

/**
 * Default synchronization mode, without any overrides.
 */
public class NormalSynchronizationHandler extends SynchronizationHandler
{
}
