/*
 * Keeps the latest status of each variable and keeps running counts of variables now waiting or in
 * error, so getStatus can give one overall code without walking the map. The found flag works
 * apart from the counters and takes priority over them.
 */
package com.renretec.linkserver.device;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class SyncStatusProcessor {

	// Status codes: 20 = ok, 30 = waiting, 40 = error, 50 = not found
	private boolean found = false;
	private int waiting = 0;
	private int errors = 0;
	/**
	 * Stores the latest code per variable; waiting always equals the number of entries holding 30,
	 * and errors the number holding 40.
	 */
	private final HashMap<String, Integer> lastStatuses = new LinkedHashMap<String, Integer>();

	public void setFound() {
		this.found = true;
	}
	
	public boolean isFound() {
		return found;
	}

	public void setOk(String variable) {
		// The previous status decides which counter goes down, so moving a variable from 30 to 20
		// lowers waiting by one.
		Integer last = lastStatuses.put(variable, 20);
		if (last != null) {
			if (last == 30) {
				waiting--;
			} else if (last == 40) {
				errors--;
			}
		}
	}

	public void setWaiting(String variable) {
		Integer last = lastStatuses.put(variable, 30);
		if (last != null) {
			if (last == 40) {
				errors--;
			} else if (last == 30) {
				// A repeated waiting report returns before the increment, so waiting is not
				// counted twice.
				return;
			}
		}
		waiting++;
	}

	public void setError(String variable) {
		Integer last = lastStatuses.put(variable, 40);
		if (last != null) {
			if (last == 30) {
				waiting--;
			} else if (last == 40) {
				return;
			}
		}
		// For example, setWaiting("a") and then setError("a") leave waiting at 0 and errors at 1.
		errors++;
	}

	/**
	 * Priority is 50, then 40, then 30, then 20, so one variable in error outweighs any number of
	 * waiting ones.
	 */
	public int getStatus() {
		if (!found) {
			return 50;
		} else if (errors > 0) {
			return 40;
		} else if (waiting > 0) {
			return 30;
		} else {
			return 20;
		}
	}

}
