/*
 * Builds a 400 by 400 absolute widget holding one chart and registers it for a user, optionally
 * adding it to a group. build calls buildWidget, which asks buildTemplate for a template whose
 * root panel holds the component from the subclass's buildChart. The widget is then created
 * through WidgetManager and, if a group was given, put into that group. addBinding and
 * adjustAxisIn are helpers for subclasses that set up their chart's data and domain-axis labels.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererChart;
import com.renretec.aggregate.common.widget.chart.properties.CategoryAxisAndLocationProperties;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public abstract class NetChartBuilder extends DefaultResourceBuilder {
    protected final static String CHART_NAME = "chart";
    /**
     * Group the built widget joins; null means build adds it to no group.
     */
    private final Group group;

    public NetChartBuilder(String name, String description, Group group) {
        super(1, ContextUtils.widgetsContextName("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), description, true);
        this.group = group;
    }

    /**
     * Binds the expression to the sourceData property of the component chartName inside form; for
     * chartName "chart" the target is form/chart:sourceData.
     */
    protected void addBinding(WidgetTemplate template, String dataExpression, String chartName) {
        template.addBinding(new Binding("form/" + chartName + ":" + "sourceData", dataExpression),
            new EvaluationOptions(true, false, 60000L));
    }

    /**
     * Finds the group by its name in the groups context of the user's widgets context and creates
     * it from group if it is missing. It then adds the widget's path as a member, so a second
     * build with the same group reuses the existing group.
     */
    private void addToGroup(String username, WidgetContext context) throws ContextException {
        GroupManager groupManager = GroupManager.get();
        final WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
        final GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
        DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, group.getName());
        if (defaultGroupContext == null) {
            defaultGroupContext = groupManager.create(widgetGroupsContext, group);
        }
        groupManager.addMember(defaultGroupContext, context.getPath());
    }

    /**
     * Replaces the label position used when the first domain axis sits at the left edge: labels
     * anchored right, unrotated (0 radians), with width limited to 0.7 of the range. The top,
     * bottom and right positions stay as they were. The chart must have at least one domain axis
     * property, or get(0) throws.
     */
    protected void adjustAxisIn(WCategoryItemRendererChart chart) {
        final CategoryAxisAndLocationProperties domainAxisProperties =
                chart.getDomainAxisProperties().get(0);
        final CategoryAxis axis = domainAxisProperties.getAxis();
        final CategoryLabelPosition clp = new CategoryLabelPosition(RectangleAnchor.RIGHT,
                TextBlockAnchor.CENTER_RIGHT, TextAnchor.CENTER, Math.toRadians(0), CategoryLabelWidthType.RANGE,
                0.7f);
        final CategoryLabelPositions clps = CategoryLabelPositions.replaceLeftPosition(axis.getCategoryLabelPositions(), clp);
        axis.setCategoryLabelPositions(clps);
    }

    public void build(String username) throws ContextException {
        Widget widget = this.buildWidget(username, this.getName(), this.getDescription());
        WidgetContext context = WidgetManager.get().create(username, widget);
        // group is checked here because addToGroup reads group.getName().
        if (group != null) this.addToGroup(username, context);
    }

    protected abstract WComponent buildChart();

    protected WidgetTemplate buildTemplate(String username) {
        WidgetTemplate template = new WidgetTemplate();

        template.setWidth(400);
        template.setHeight(400);

        template.getRootPanel().add(buildChart(), new WGridConstraints(0, 0, true, true));
        return template;
    }

    protected Widget buildWidget(String username, String widgetName, String widgetDescription) {
        Widget widget = new Widget(widgetName, widgetDescription);
        widget.setType(Widget.TYPE_ABSOLUTE);
        widget.setTemplate(this.buildTemplate(username));
        return widget;
    }
}
