/*
 * Named-lock contract: obtain, release or check ownership of a lock by name; each may throw
 * LockException.
 */
package com.renretec.linkserver.scheduler;

import org.quartz.impl.jdbcjobstore.LockException;

public interface Semaphore {

	boolean obtainLock(String lockName) throws LockException;

	void releaseLock(String lockName) throws LockException;

	boolean isLockOwner(String lockName) throws LockException;

}
