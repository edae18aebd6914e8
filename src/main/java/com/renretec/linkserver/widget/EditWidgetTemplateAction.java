/*
 * Opens the template editor for the widget that defines this action and saves the edited template
 * into the childInfo template field. The widget's own default context is used, unless the input
 * data has the AFT_EDIT_TEMPLATE format; in that case the data's string value replaces it.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.WidgetContextConstants;
import com.renretec.aggregate.common.action.ServerAction;

public class EditWidgetTemplateAction extends ServerAction
{
	@Override
	public ActionResult execute(ServerActionInput parameters) throws ContextException
	{
		WidgetContext widgetContext = (WidgetContext) getDefiningContext();
		Widget widget = widgetContext.getWidget();
		String template = widget.getTemplate();
		String defaultContext = widget.getDefaultContext();
		
		// Each part is checked for null first, so an action called without input data keeps the
		// widget's default context.
		if(parameters != null && parameters.getData() != null && WidgetContextConstants.AFT_EDIT_TEMPLATE.equals(parameters.getData().getFormat()))
		{
			defaultContext = parameters.getData().get().toString();
		}
		
		boolean errors;

		do
		{
			errors = false;
			String editedTemplate = getProcessor().editWidget(widgetContext.getDescription(), defaultContext, widgetContext.getPath(), template);
			
			// A null result leaves the stored template as it was.
			if (editedTemplate == null)
			{
				return null;
			}
			
			widgetContext.setVariableField("childInfo", "template", editedTemplate, getCallerController());
		} while (errors);

		return null;
	}
}
