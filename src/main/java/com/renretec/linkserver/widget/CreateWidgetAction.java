/*
 * Creates a new widget under the widgets context through a dialog. It takes the default context
 * from the drag-and-drop source, or the root if there is none. It then pre-fills a widget and
 * shows its properties editor again and again until the create call succeeds or the user cancels.
 * After creation it opens the template editor and stores the result in the child's childInfo
 * template field. Any exception is wrapped in a ContextRuntimeException.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.util.ValidityListenerInfo;

public class CreateWidgetAction extends ServerAction
{
	@Override
	public ActionResult execute(ServerActionInput params)
	{
		WidgetsContext ctx = (WidgetsContext) getDefiningContext();
		
		try
		{
			Context defaultContext = getProcessor().getDnDSourceContext(params, getCallerController());
			
			Widget widget = new Widget();
			
			// Without a drag-and-drop source the root is used and the widget gets type 1; with one
			// it gets type 0.
			if(defaultContext == null)
			{
				defaultContext = Server.getContextManager().getRoot();
				widget.setType(1);
			}
			else
			{
				widget.setType(0);
			}
			
			widget.setDefaultContext(defaultContext.getPath());
			// The expression compares a context's type with the default context's type; for a
			// default of type X it reads {.:#type} == 'X'.
			widget.setValidityExpression("{.:#type} == '" + defaultContext.getType() + "'");
			widget.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextName("*", "*"), "infoChanged"));
			
			DataTable data = widget.toDataTable();
			boolean error;
			
			// Each pass reopens the editor with the data from the last pass, so a failed create
			// keeps the user's edits; a null from the editor ends the action with no result.
			do
			{
				error = false;
				
				data = getProcessor().editData(Cres.get().getString("properties") + ": " + ctx.getObjectName(), data, "st_widget", "ls_widgets_properties", null);
				
				if (data == null)
				{
					return null;
				}
				else
				{
					try
					{
						ctx.callFunction("create",getCallerController(), data);
					}
					catch(Exception ex)
					{
						getProcessor().showError(ex);
						
						error = true;
					}
				}
			} while (error);
			
			// Name and template are read from the record that create accepted.
			String widgetName = data.rec().getString("name");
			String template = data.rec().getString("template");
			
			ServerContext widgetContext = (ServerContext)ctx.getChild(widgetName,getCallerController());
			
			if (widgetContext == null)
			{
				return null;
			}
			
			CreateActionResult result = new CreateActionResult(widgetContext);
			
			String editedTemplate = getProcessor().editWidget(Lsres.get().getString("widNewWidget"), defaultContext.getPath(), widgetContext.getPath(), template);
			
			// If the template editor returns null, the widget still exists with its first template
			// and the result is returned unchanged.
			if (editedTemplate == null)
			{
				return result;
			}
			
			widgetContext.setVariableField("childInfo", "template", editedTemplate, getCallerController());
			
			return result;
		}
		catch (Exception ex)
		{
			throw new ContextRuntimeException(ex);
		}
	}
}
