/*
 * Manual helpers that drive the attendance context on a running server. One builds attendance
 * report data for employees matched by a wildcard context path and writes it to a file as XML. The
 * others fire pseudo in events for fixed cards and days.
 */
package com.renretec.linkserver.plugin.context.attendance.test;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.EncodingUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.attendance.AttendanceContext;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEventHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class Helper {

	public static void getDataForAttendanceReport() {
		String contextPath = "organizations.*.divisions.*.departments.*.employees.*";
		// GregorianCalendar months are zero-based, so each month argument here is one less than
		// the calendar month.
		Date startDate = new GregorianCalendar(2008, 03, 13, 0, 0, 0).getTime();
		Date endDate = new GregorianCalendar(2008, 04, 13, 0, 0, 0).getTime();

		try {
			DataTable dt = AttendanceEventHelper.createAttendanceReportData(contextPath, startDate, endDate,
			        Server.getCallerController());

			String xml = EncodingUtils.encodeToXML(dt, Server.getCallerController(), Server.getContextManager());

			Writer output = new BufferedWriter(new FileWriter("D:\\common\\reportData.xml"));
			try {
				output.write(xml);
			} finally {
				// The writer is closed even when the write fails.
				output.close();
			}
		} catch (Exception ex) {
			// Any failure, from building the report to writing the file, is only logged and never
			// passed to the caller.
			Logger.getLogger("ag.attendance").error("Error while getDataForAttendanceReport: " + ex.getMessage(), ex);
		}
	}
	
	public static void generateEventForCardholder(AttendanceContext atCtx) {
		ConfiguredEventGenerator generator = new ConfiguredEventGenerator(2011, 4, 13);
		generator.setDevice("dc1");
		generator.setShiftEntry(TestEvents.DEFAULT_SHIFT_ENTRY);
		// parseTime needs all four parts, so seconds and milliseconds are given as 0.
		Event event = generator.generateEvent("134", "08:49:0:0", "in");

		atCtx.fireEvent("attendance", event.getData());
	}
	
	public static void generateTestEvents(AttendanceContext atCtx, String cardId) {
		String dc = "dc1";

		Event ev;

		Date date = new Date();
		Calendar calendar = new GregorianCalendar();
		calendar.set(2010, 1, 2, 11, 0, 0);
		date.setTime(calendar.getTimeInMillis());

		ev = AttendanceEventHelper.generatePseudoEvent(date, "in", cardId, dc);

		atCtx.fireEvent("attendance", ev.getData());

		calendar.set(2010, 1, 2, 12, 13, 14);
		// Only the second event sets milliseconds; the first keeps whatever value the calendar
		// held when it was created.
		calendar.set(Calendar.MILLISECOND, 999);
		
		date.setTime(calendar.getTimeInMillis());
		ev = AttendanceEventHelper.generatePseudoEvent(date, "in", cardId, dc);

		atCtx.fireEvent("attendance", ev.getData());
	}
}
