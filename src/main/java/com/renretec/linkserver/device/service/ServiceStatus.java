/*
 * Tracks whether a service's last synchronization succeeded and forwards errors to its
 * ServiceOutage. Each startOperation resets a pending error flag, reportError sets it and starts
 * the outage at once, and finishSynchronization copies the pending flag into the visible status.
 */
package com.renretec.linkserver.device.service;

import org.apache.log4j.Logger;

public class ServiceStatus
{

	public final static String LOG = "ag.device.service";

	Service service;

	private Boolean errorOccurred = null;
	private Boolean bufferErrorOccurred = null;
	private String currentError = "";
	/**
	 * Set for one synchronization whose result must not change the status or the outage.
	 */
	private boolean ignoreNextSynchronization = false;

	protected ServiceOutage outage;

	public ServiceStatus()
	{
	}

	public ServiceStatus(ServiceOutage anOutage)
	{
		this();
		outage = anOutage;
	}

	public ServiceStatus(Service aService)
	{
		// Builds its own outage from the service's device context; the single-argument outage
		// constructor leaves service null, which log tolerates.
		this(new ServiceOutage(aService, aService.getDeviceContext()));
		service = aService;
	}

	public ServiceOutage getOutage()
	{
		return outage;
	}

	public void startOperation(String name)
	{
		log("start operation " + name);
		bufferErrorOccurred = false;
		currentError = "";
	}

	public void finishSynchronization()
	{
		log("Finish sync");
		// Skips exactly one synchronization, both the status copy and the outage stop, then clears
		// the flag.
		if (ignoreNextSynchronization)
		{
			ignoreNextSynchronization = false;
			return;
		}
		errorOccurred = bufferErrorOccurred;

		// The null check matters: with no startOperation since construction the copied flag is
		// null, so the outage is left running.
		if (errorOccurred != null && !errorOccurred)
		{
			log("No errors, finish outage");
			outage.stop();
		}
	}

	public Boolean asBoolean()
	{
		// Returns null until the first finishSynchronization commits a result.
		Boolean result = (errorOccurred == null) ? null : !errorOccurred;
		log("Status answered: " + result);
		return result;
	}

	public void reportError(String errorReason)
	{
		log("error (" + errorReason + ") encountered");
		bufferErrorOccurred = true;
		currentError = errorReason;
		outage.start(errorReason);
	}

	public void ignoreNextSynchronization()
	{
		ignoreNextSynchronization = true;
	}

	public String getCurrentError()
	{
		log("Current error answered: " + currentError);
		return currentError;
	}

	private void log(String message)
	{
		Logger.getLogger(LOG).
				debug("Service " + (service != null ? "(" + service.getName() + " @ " + service.getDeviceContext() + ")" : "") + " Status: " + message);
	}

}
