package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventLevel;

import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Object Holding Outage State of the device or service. Only one of this object
 * can be attached to device or service.
 */
public class ServiceOutage {

	public final static String E_OUTAGE = "outage";
	public final static String E_SERVICE_STATUS_CHANGE = "serviceStatusChange";

	public final static String EF_OUTAGE_SERVICE = "service";
	public final static String EF_OUTAGE_START = "start";
	public final static String EF_OUTAGE_DURATION = "duration";
	public final static String EF_OUTAGE_REASON = "reason";
	/**
	 * Outage event format: one record holding service description, outage start, duration in
	 * seconds and the joined reasons; reason is the only nullable field.
	 */
	public final static TableFormat EFT_OUTAGE = new TableFormat(1, 1);

	static
	{
		EFT_OUTAGE.addField("<" + EF_OUTAGE_SERVICE + "><S><D=" + Cres.get().getString("service") + ">");
		EFT_OUTAGE.addField("<" + EF_OUTAGE_START + "><D><D=" + Cres.get().getString("startTime") + ">");
		EFT_OUTAGE.addField("<" + EF_OUTAGE_DURATION + "><L><D=" + Cres.get().getString("duration") + ">");
		EFT_OUTAGE.addField("<" + EF_OUTAGE_REASON + "><S><F=N><D=" + Cres.get().getString("reason") + ">");
	}

	/**
	 * Status-change event format: one record with service description and the current reason,
	 * fired on each new distinct reason.
	 */
	public final static TableFormat EFT_SERVICE_STATUS_CHANGE = new TableFormat(1, 1);

	static
	{
		EFT_SERVICE_STATUS_CHANGE.addField("<" + EF_OUTAGE_SERVICE + "><S><D=" + Cres.get().getString("service") + ">");
		EFT_SERVICE_STATUS_CHANGE.addField("<" + EF_OUTAGE_REASON + "><S><F=N><D=" + Cres.get().getString("reason") + ">");
	}

	protected Service service;
	protected DeviceContext context;
	protected String reason;
	protected Long start;
	/**
	 * Distinct cleaned reasons seen since the outage began; cleared by stop(), so a repeated
	 * reason fires no further event until then.
	 */
	protected LinkedList<String> resons = new LinkedList<String>();

	public ServiceOutage(Service aService, DeviceContext aDeviceContext)
	{
		service = aService;
		context = aDeviceContext;
	}

	public String getReason()
	{
		return reason;
	}

	/**
	 * Unboxes start, so calling this while no outage is running throws NullPointerException; check
	 * isStarted() first.
	 */
	public long getStart()
	{
		return start;
	}

	/**
	 *
	 * @return true if any note yet unsucessful operation for service or device. False if
	 * service or device is operation normally.
	 */
	public boolean isStarted()
	{
		return start != null;
	}

	/**
	 * Method to start counting Time of outage for Service or device.
	 * Calling this method again with an already reported reason has no effect.
	 * @param reason 
	 */
	public void start(String reason)
	{
		reason = prepareReason(reason);
		// Duplicate reasons return before any state change, so the start time and last reason stay
		// as they were.
		if (checkReason(reason))
			return;

		// Only the first new reason sets the start time; later distinct reasons keep the original
		// start.
		if (!isStarted())
			start = System.currentTimeMillis();

		this.reason = prepareReason(reason);
		fireEventIfNeeded(false);

	}

	/**
	 * Returns true when the reason was already recorded; otherwise records it as a side effect and
	 * returns false.
	 */
	boolean checkReason(String reason)
	{
		if (resons.contains(reason))
			return true;
		else
		{
			resons.add(reason);
			return false;
		}
	}

	/**
	 * Method to clear meta information from super
	 * long reason.
	 * @param reason
	 */
	private String prepareReason(String reason)
	{
		// Replaces each run of one or more '@' followed by 3 to 15 letters or digits with a space,
		// e.g. "timeout @abc123" becomes "timeout  ".
		Pattern p = Pattern.compile("@+[a-z0-9]{3,15}", Pattern.CASE_INSENSITIVE);

		Matcher m = p.matcher(reason);

		return m.replaceAll(" ");
	}

	/**
	 * Stops counting Time of outage and persist result for service or device.
	 */
	public void stop()
	{
		// Must run before the fields are cleared, since the event reads start and the recorded
		// reasons.
		fireEventIfNeeded(true);
		resons.clear();
		start = null;
		reason = null;
	}

	public void fireEventIfNeeded(Boolean stop)
	{

		// Without the outage event definition no event of either kind is fired.
		if (context.getEventDefinition(E_OUTAGE) == null) // Can be true when service in no device
			return;

		if (start == null)
			return;

		int level = EventLevel.INFO;
		DataTable eventData = new SimpleDataTable();

		if (stop)
		{

			Long duration = System.currentTimeMillis() - start;
			// Whole seconds; an outage shorter than one second yields 0 and fires no event, though
			// stop() still resets the state.
			duration = duration / 1000;
			if (duration == 0)
				return;

			// duration is in seconds; outages longer than 30 minutes are critical
			level = duration > 60l * 30l ? EventLevel.WARNING : EventLevel.INFO;

			StringBuilder sb = new StringBuilder();
			// Every reason ends with ";\n", e.g. "a" and "b" become "a;\nb;\n".
			for (String reason : resons)
			{
				sb.append(reason).append(";\n");
			}
			eventData = new SimpleDataTable(EFT_OUTAGE, 
				new Object[]
			{
				service.getDescription(), new Date(start), duration, sb.toString()
			});

			context.fireEvent(E_OUTAGE, level, eventData);
		}
		else
		{
			eventData = new SimpleDataTable(EFT_SERVICE_STATUS_CHANGE, 
				new Object[]
			{
				service.getDescription(), reason
			});

			context.fireEvent(E_SERVICE_STATUS_CHANGE, level, eventData);
		}
	}
}
