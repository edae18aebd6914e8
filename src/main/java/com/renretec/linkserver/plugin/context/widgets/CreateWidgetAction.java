/*
 * Creates a new widget from a property form and then opens it in the widget editor. The
 * drag-and-drop source, if there is one, becomes the widget's default context and makes the widget
 * relative; otherwise the widget is absolute and defaults to the root context. The form is shown
 * again until the "create" function accepts it or the user cancels. The new child context is then
 * looked up by the entered name, and the edited template is stored back into it. Any exception is
 * rethrown wrapped in ContextRuntimeException.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.util.ValidityListenerInfo;

public class CreateWidgetAction extends ServerAction {

    @SuppressWarnings("unchecked")
    @Override
    public ActionResult execute(ServerActionInput params) {
        final WidgetsContext<ServerContext> ctx = (WidgetsContext<ServerContext>) getDefiningContext();

        try {
            Context defaultContext = getProcessor().getDnDSourceContext(params, getCallerController());
            Widget widget = new Widget();
            if (defaultContext == null) {
                defaultContext = Server.getContextManager().getRoot();
                widget.setType(Widget.TYPE_ABSOLUTE);
            } else {
                widget.setType(Widget.TYPE_RELATIVE);
            }
            widget.setDefaultContext(defaultContext.getPath());
            // The expression limits the widget to contexts whose type equals the default context's
            // type, and the listener added next ties validity to infoChanged events of any device
            // context.
            widget.setValidityExpression("{.:#type} == '" + defaultContext.getType() + "'");
            widget.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "infoChanged"));

            DataTable instructions = widget.toDataTable();

            boolean error = false;

            // Each pass shows the form again with the values entered before, so a rejected create
            // lets the user correct them; null from editData means cancel and ends the action.
            do {
                error = false;

                instructions = getProcessor().editData(Cres.get().getString("properties") + ": " + ctx.getObjectName(),
                        instructions, "st_widget", "ls_widgets_properties", null);

                if (instructions == null) {
                    return null;
                }

                try {
                    ctx.callFunction("create", getCallerController(), instructions);
                } catch (Exception ex) {
                    getProcessor().showError(ex);
                    error = true;
                }
            } while (error);

            final String widgetName = instructions.rec().getString("name");
            final String template = instructions.rec().getString("template");
            final ServerContext widgetContext = ctx.getChild(widgetName, getCallerController());

            if (widgetContext == null) {
                return null;
            }

            final CreateActionResult result = new CreateActionResult(widgetContext);

            final String editedTemplate = getProcessor().editWidget(Lsres.get().getString("widNewWidget"),
                    defaultContext.getPath(), widgetContext.getPath(), template);

            // Cancelling the template editor still returns the created widget, with its template
            // left unchanged.
            if (editedTemplate == null) {
                return result;
            }

            widgetContext.setVariableField("childInfo", "template",
                    editedTemplate, getCallerController());

            return result;
        } catch (Exception ex) {
            throw new ContextRuntimeException(ex);
        }
    }
}
