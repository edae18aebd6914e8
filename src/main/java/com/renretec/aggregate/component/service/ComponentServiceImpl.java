/*
 * Implements the component service by forwarding startup to static setup calls and by showing two
 * dialogs: a properties editor for one context and an event log viewer over a supplied entity
 * list. Each dialog method builds its view, wraps it in a dialog and then calls the dialog's run.
 */
package com.renretec.aggregate.component.service;

import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.gui.dialog.PropertiesDialog;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.services.ComponentService;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.eventlog.EventLog;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.resource.Resource;

import java.awt.BorderLayout;
import java.net.URI;
import java.util.Arrays;

public class ComponentServiceImpl implements ComponentService
{
	
	@Override
	public void initialize()
	{
		ComponentHelper.initialStartup();
	}
	
	@Override
	public void start(URI customizationUrl)
	{
		ResourceManager.initialize(customizationUrl, Resource.class);
	}
	
	@Override
	public int editProperties(String title, Context con)
	{
		PropertiesEditor pe = new PropertiesEditor(null, con, null, null, false, true, false, false, "default");
		// The editor's model gets its caller controller from the context's own manager, so both
		// use the same controller.
		pe.getModel().setCallerController(con.getContextManager().getCallerController());
		PropertiesDialog pd = new PropertiesDialog(null, title, true, pe);
		
		// The result of the dialog's run is returned unchanged to the caller.
		return pd.run();
	}
	
	@Override
	public void showEventLog(ContextManager cm, EntityList events)
	{
		EventLog el = new EventLog(cm, cm.getCallerController(), new UserSettings(), events, true, false, false, false, false, true, false, false);
		el.setIgnoreListenerCode(true);
		el.start(false);
		
		// The title is looked up by resource key in Cres.
		OkCancelDialog dial = new OkCancelDialog(null, Cres.get().getString("elEventLog"), true, false);
		dial.getContentPane().add(el, BorderLayout.CENTER);
		// Packing on run is turned off so that the fixed 1000 by 600 size set next is the one the
		// dialog uses.
		dial.setPackOnRun(false);
		dial.setSize(1000, 600);
		// One server icon is supplied at six sizes, from 16 to 128 pixels.
		dial.setIconImages(Util.getIconImages("server", Arrays.asList(16, 24, 32, 48, 64, 128)));
		dial.run();
	}
	
}
