/*
 * Context node for a single favourite. Setup exposes the favourite's record as an editable
 * variable and registers configure, launch (the default), delete, replicate and help actions. It
 * also turns on a status that shows whether the favourite is enabled or disabled. The status is
 * refreshed each time the record is written.
 */
package com.renretec.linkserver.favourite;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;

public class FavouriteContext extends EditableChildContext {
	static final String A_LAUNCH = "launch";

	private static final int STATUS_ENABLED = 0;
	private static final int STATUS_DISABLED = 1;

	public FavouriteContext(String name) {
		super(name, true);
	}

	@Override
	public void setupMyself() throws ContextException {
		super.setupMyself();

		// Cloned so that unhiding name and description leaves the shared Favourite.FORMAT
		// unchanged.
		TableFormat format = Favourite.FORMAT.clone();
		format.getField(Favourite.FIELD_NAME).setHidden(false);
		format.getField(Favourite.FIELD_DESCRIPTION).setHidden(false);
		addChildInfoVariable(format, false, Favourite.class, "ls_favourites_properties");

		addConfigureAction(false);

		ServerActionDefinition launch = new ServerActionDefinition(A_LAUNCH, Lsres.get().getString("favLaunchAction"), LaunchAction.class);
		// Made the default, so launching the favourite runs LaunchAction.
		launch.setDefault(true);
		addActionDefinition(launch);

		addDeleteAction();

		addReplicateAction(false, getType());

		setIconId("st_favourite");

		addHelpAction("ls_conref_favourite");

		enableStatus();

		updateStatus(getFavourite().isEnabled());
	}


	/**
	 * Maps true to status code 0 with the localized "enabled" label, and false to 1 with
	 * "disabled".
	 */
	private void updateStatus(boolean enabled) {
		setStatus(enabled ? STATUS_ENABLED : STATUS_DISABLED, enabled ? Cres.get().getString("enabled") : Cres.get().getString("disabled"));
	}

	@Override
	public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
		// The status is recomputed after the superclass stores the new value, so it reflects what
		// was just saved.
		super.setVchildInfo(def, caller, request, value);
		updateStatus(getFavourite().isEnabled());
	}
	
	/**
	 * Reads the childInfo variable as a Favourite bean, using the context manager's caller
	 * controller.
	 */
	public Favourite getFavourite() {
		return (Favourite) getVariableObject("childInfo", getContextManager().getCallerController());
	}

}
