/*
 * Builds a per-user widget holding a single table editor whose format is pinned to the endpoint
 * details output format. The editor's dataTable is bound to an expression that calls
 * getEndpointDetails on the NetFlow configuration context. The finished widget is created through
 * WidgetManager for the given user and its path is added to this builder's group.
 */
package com.renretec.linkserver.plugin.context.netflow.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.builders.NetFlowWidgetBuilder;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetEndpointDetails;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

public class WidgetEndpointDetails extends NetFlowWidgetBuilder
{

	/**
	 * Passed to the superclass constructor and returned by getWidgetName, so both report the same
	 * name.
	 */
	static public String NAME = "endpointsDetails";
	/**
	 * Looked up through Lres once, when the class is initialized, not on each build.
	 */
	static public String DESCRIPTION = Lres.get().getString("widgetEndpointDetails");

	public WidgetEndpointDetails(Group group)
	{
		super(1, NAME, DESCRIPTION, group);
	}

	@Override
	public String getWidgetName()
	{
		return NAME;
	}

	@Override
	public String getWidgetDescription()
	{
		return DESCRIPTION;
	}

	@Override
	public void build(String username) throws ContextException
	{
		final String widgetEditorName = "editor";

		Widget widget = new Widget(getName(), getDescription());
		WidgetManager widgetManager = WidgetManager.get();
		WidgetTemplate template = new WidgetTemplate();

		WDataTableEditor dtEditor = new WDataTableEditor(widgetEditorName);
		// Fixing the format to FunctionGetEndpointDetails.makeOutputDataFormat() gives the table
		// the same columns that the bound function declares as its output.
		dtEditor.setFixedFormat(true);
		dtEditor.setTableFormat(FunctionGetEndpointDetails.makeOutputDataFormat());
		dtEditor.setAllowVerticalMode(true);
		template.getRootPanel().add(dtEditor, new WGridConstraints(0, 0, true, true));

		// The target is built from widgetEditorName, the same constant that named the editor, so
		// the binding and the component cannot drift apart.
		Binding b = new Binding("form/" + widgetEditorName + ":dataTable", makeFuncName());
		template.addBinding(b, new EvaluationOptions(true, true));

		widget.setTemplate(template);
		// Template and type are both set before create, which receives the finished widget.
		widget.setType(Widget.TYPE_RELATIVE);
		WidgetContext widgetContext = widgetManager.create(username, widget);
		addToGroup(widgetManager.getWidgetsContext(username), widgetContext.getPath());
	}

	/**
	 * With configuration path p and default parameter string q, the format string becomes
	 * "{p:%1$sq}" and formatting yields "{p:getEndpointDetailsq}".
	 */
	private String makeFuncName()
	{
		String path = NetFlowConfigurations.getConfigContext().getPath();
		String functionString = "{" + path + ":%1$s" + getDefault1ParametersForSubTopFunctionsString(null, false) + "}";
		return String.format(functionString, "getEndpointDetails");
	}
}
