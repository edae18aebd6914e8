/*
 * Loads event filters for a group of sections and hands them the result on the Swing event thread.
 * Each section first gets global state event 1, and then every filters folder matched by the
 * wildcard path is walked. One FilterListElement is built per filter child, and listeners are
 * registered so sections hear about filter updates, additions and removals. done is then queued,
 * which gives each section state event 2 and the shared list.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.event.EventLogHelper;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.web.eventlog.FilterListElement;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

class FiltersLoader implements Runnable {
	private final EventLog eventLog;

	private final EventLogSection[] sections;

	public FiltersLoader(EventLog eventLog, EventLogSection... sections) {
		this.eventLog = eventLog;
		this.sections = sections;
	}

	@Override
	public void run() {
		Log.EVENTLOG.debug("Loading event filters");

		List<FilterListElement> elements = new LinkedList<FilterListElement>();

		// Firing loading filters start event
		for (int i = 0; i < sections.length; i++) {
			EventLogSection section = sections[i];
			// Paired with state event 2 in done, so sections see the start and end of the load.
			section.fireGlobalStateEvent(1);
		}

		// Loading filters
		List<Context> filtersContexts =
				ContextUtils.expandMaskToContexts(ContextUtils.eventFiltersContextPath("*"), eventLog.getContextManager(), eventLog.getCallerController());

		Context usersContext = eventLog.getContextManager().get("users");

		// The users listeners go only to eventLog's own filters change listener; if no "users"
		// context exists, none are registered.
		if (usersContext != null) {
			usersContext.addEventListener("childAdded", eventLog.getFiltersChangeListener(), true);
			usersContext.addEventListener("childRemoved", eventLog.getFiltersChangeListener(), true);
		}

		for (Context<Context, ?> filtersContext : filtersContexts) {
			Collection<Context> filters = filtersContext.getChildren();
			for (Context filterContext : filters) {
				FilterListElement fle = new FilterListElement(filterContext.getPath(), EventLogHelper.createFilterDescription(filterContext));

				// True only when the folder's parent name matches the connector caller's username
				// and the filter's status code is 1.
				boolean defaultFilter =
						Util.equals(filtersContext.getParent().getName(), eventLog.getConnector().getCallerController().getUsername())
								&& filterContext.getStatus().getStatus() == 1;

				fle.setDefaultFilter(defaultFilter);

				elements.add(fle);

				// Each filter gets one "updated" listener per section.
				for (int i = 0; i < sections.length; i++) {
					filterContext.addEventListener("updated", sections[i].getFilterChangeListener(), true);
				}
			}

			// Adding listeners to users' filter folders
			for (int i = 0; i < sections.length; i++) {
				filtersContext.addEventListener("childAdded", sections[i].getFilterAddedListener(), true);
				filtersContext.addEventListener("childRemoved", sections[i].getFilterRemovedListener(), true);
			}
		}

		// elements is not changed after this point, so the queued done reads the completed list.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				done(elements);
			}
		});

	}

	private void done(List<FilterListElement> elements) {
		try {
			for (int i = 0; i < sections.length; i++) {
				EventLogSection section = sections[i];
				section.fireGlobalStateEvent(2);
				section.updateFiltersList(elements);
			}
		} catch (Exception ex) {
			// An exception from any section ends the loop, so later sections get neither state 2
			// nor the list.
			throw new IllegalStateException(ex);
		}
	}
}
