/*
 * Supplies shift data for a fixed set of cardholders on behalf of one caller. Shifts for a date
 * come from AttendanceEventHelper, keyed by cardholder name. A holder's attendance exceptions are
 * read from its context.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BasicShiftsDesk implements ShiftsDesk{
    private Map<Cardholder, CardholderContext> cardholdersMap;
    private CallerController caller;
    public BasicShiftsDesk(Map<Cardholder, CardholderContext> cardholdersMap, CallerController caller){
        this.cardholdersMap = cardholdersMap;
        this.caller = caller;
    }
    
    @Override
    public Map<String, Shift> getShifts(Date date) throws DaoException, ContextException {
        return AttendanceEventHelper.getShiftToCardholderNameMap(date, caller, cardholdersMap);
    }

    @Override
    public List<AttendanceEntry> getAttendanceExceptions(Cardholder holder) throws ContextException {
        CardholderContext context = cardholdersMap.get(holder);
        // Reads the "attendance" variable that AttendanceContextPlugin defines on cardholder
        // contexts. Each record becomes one AttendanceEntry, so an empty table gives an empty
        // list; a holder missing from the map causes a NullPointerException.
        DataTable val = context.getVariable(AttendanceContextPlugin.V_ATTENDANCE, caller);
        List<AttendanceEntry> list = new ArrayList<>();
        for(DataRecord record: val){
            AttendanceEntry entry = new AttendanceEntry();
            ShiftContext.readAttendanceEntryFromRecord(entry, record);
            list.add(entry);
        }
        return list;
    }
    
}
