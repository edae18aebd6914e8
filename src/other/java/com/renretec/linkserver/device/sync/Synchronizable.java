/*
 * Something that runs a synchronization given parameters of type P.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.device.sync.SynchronizationParameters;

public interface Synchronizable<P extends SynchronizationParameters> {

	public void executeSynchronization(P parameters);
	
}
