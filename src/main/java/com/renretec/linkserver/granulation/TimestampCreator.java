/*
 * Supplies the current time as a new Date on each call.
 */
package com.renretec.linkserver.granulation;

import java.util.Date;

public class TimestampCreator {
	public Date now() {
		return new Date();
	}
}
