/*
 * Holds three int values (work time, overtime and break time), set in the constructor and read
 * through getters; no unit is fixed here.
 */
package com.renretec.linkserver.plugin.context.attendance;

public class WorkTimeAndOT {
	
	int workTime;
	int overTime;
	int breakTime;
	
	public WorkTimeAndOT(int _workTime, int _overTime, int _breakTime) {
		workTime = _workTime;
		overTime = _overTime;
		breakTime = _breakTime;
	}
	
	public int getWorkTime(){
		return workTime;
	}
	
	
	public int getOverTime(){
		return overTime;
	}
	
	public int getBreakTime(){
		return breakTime;
	}
}
