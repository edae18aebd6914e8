/*
 * Contract for named locks: obtain a lock by name, release it, and ask whether the caller owns it,
 * each of which may throw LockException.
 */
package com.renretec.linkserver.plugin.context.jobs;

import org.quartz.impl.jdbcjobstore.LockException;

public interface Semaphore {

  boolean obtainLock(String stateAccessLockName) throws LockException;

  void releaseLock(String stateAccessLockName) throws LockException;

  boolean isLockOwner(String stateAccessLockName) throws LockException;

}
