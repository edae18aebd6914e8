/*
 * Base for services that keep their online state in a NewServiceStatus instead of reading it from
 * the device. Start and finish of a synchronization are skipped for disabled services. Otherwise
 * the status is told first, and the subclass hooks run after it. Errors reach the status through
 * handleException. A service built as alone always counts as enabled and never connects by itself
 * in ensureConnection.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

import org.apache.log4j.Logger;

public abstract class ServiceWithStatus extends SimpleService {
	
	protected NewServiceStatus newStatus;
	protected final boolean isAlone;
	
	public ServiceWithStatus(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition, boolean isAloneBoolean) {
		super(aDeviceContext, aServiceDefinition);
		isAlone = isAloneBoolean;
		newStatus = new NewServiceStatus(this);
	}

	@Override
	public void startSynchronization() {
		if (!isEnabled()) {
			return;
		}

		super.startSynchronization();
		newStatus.startSynchronization();

		innerStartSynchronization();
	}
	
	@Override
	public void finishSynchronization() {
		if (!isEnabled()) {
			return;
		}

		newStatus.finishSynchronization();

		innerFinishSynchronization();
	}
	
	protected abstract void innerStartSynchronization();
	
	protected abstract void innerFinishSynchronization();
	
	/**
	 * Basic method to outage the service
	 */
	protected void handleException(String message, Exception ex) {
		// For example, message "Poll failed" with an exception whose message is null reports "Poll
		// failed: " followed by the exception's toString.
		newStatus.reportError(message + ": " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
		Logger.getLogger(getLog()).warn(message, ex);
	}
	
	/**
	 * Basic method to outage the service with no exception notification
	 */
	protected void handleException(String message) {
		newStatus.reportError(message);
		Logger.getLogger(getLog()).warn(message);
	}

	protected abstract String getLog();
	
	@Override
	protected boolean isAlone() {
		return isAlone;
	}

	/**
	 * Throws without trying to connect when alone. Otherwise it connects once and checks again,
	 * because connect can return without error while the service is still not connected.
	 */
	protected void ensureConnection() throws DisconnectionException {
		if (isConnected()) {
			return;
		}
	
		if (isAlone()) {
			throw new DisconnectionException(Cres.get().getString("disconnected"));
		}
	
		try {
			connect();
		} catch (DeviceException ex) {
			throw new DisconnectionException(Cres.get().getString("disconnected") + ": " + ex.getMessage(), ex);
		}
	
		if (!isConnected()) {
			throw new DisconnectionException(Cres.get().getString("disconnected"));
		}
	}
	
	public abstract boolean isConnected();

	@Override
	public boolean isEnabled() {
		if (isAlone()) {
			return true;
		}
		
		return super.isEnabled();
	}

	@Override
	public boolean isOnline() {
		return newStatus.isOk();
	}
}
