/*
 * Builds a table format with three hidden string fields, context, icon and status, plus one
 * binding that derives the options of the test field from those fields and the username given at
 * construction.
 */
package com.renretec.linkserver.plugin.context.ipsla.queries;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class IpSlaQueryTableFormat extends TableFormat {
	protected static final String TEST = "test";
	
	private String username;

	public IpSlaQueryTableFormat(String username) {
		this.username = username;
		addFieldsAndBindings();
	}

	/**
	 * As above, with the number of records kept between minRecords and maxRecords.
	 */
	public IpSlaQueryTableFormat(String username, int minRecords, int maxRecords) {
		super(minRecords, maxRecords);
		this.username = username;
		addFieldsAndBindings();
	}
	
	/**
	 * Called from both constructors after the username is set, because the action name embeds it.
	 */
	private void addFieldsAndBindings() {
		addField(FieldFormat.create("context", FieldFormat.STRING_FIELD).setHidden(true));
		addField(FieldFormat.create("icon", FieldFormat.STRING_FIELD).setHidden(true));
		addField(FieldFormat.create("status", FieldFormat.STRING_FIELD).setHidden(true));

		String action = "dashboard_" + username + "_" + "dashboardTest";
		
		// With context c, icon i, username u and a null status, the options become
		// action/c:dashboard_u_dashboardTest$i; a non-null status s appends _s.
		addBinding(TEST + "#options", "'action/'+{context}+':" + action + "$' + {icon} + " + 
				"({status} != null ? '_' + {status} : '')");
	}

}
