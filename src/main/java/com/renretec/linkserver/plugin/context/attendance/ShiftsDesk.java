package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface defines the contract of "Shift Desk" that works with employee's
 * schedule in context of the attendance tracking
 * 
 */
public interface ShiftsDesk {

	/**
	 * Should return shifts for the specified date.
	 */
	public Map<String, Shift> getShifts(Date today) throws DaoException, ContextException;

	/**
	 * Should return attendance exceptions for one cardholder. Implementation
	 * may hard-code this to empty list if shift desk does not support this.
	 */
	public List<AttendanceEntry> getAttendanceExceptions(Cardholder ch) throws ContextException;
}
