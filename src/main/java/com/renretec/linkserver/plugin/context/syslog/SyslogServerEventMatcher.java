/*
 * Hamcrest matcher that accepts a syslog server event when its message ends with the expected
 * text.
 */
package com.renretec.linkserver.plugin.context.syslog;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.productivity.java.syslog4j.server.SyslogServerEventIF;

final class SyslogServerEventMatcher extends TypeSafeMatcher<SyslogServerEventIF> {

	private final String message;

	SyslogServerEventMatcher(String message) {
		this.message = message;
	}

	@Override
	public boolean matchesSafely(SyslogServerEventIF item) {
		// A suffix match still accepts the event if the sender put text in front of the message
		// body.
		return item.getMessage().endsWith(message);
	}

	public void describeTo(Description description) {
		description.appendText("equals to syslog message");
	}
}
