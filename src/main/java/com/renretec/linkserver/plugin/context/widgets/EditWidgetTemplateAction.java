/*
 * Opens the editor for an existing widget's template and saves the edited text into the template
 * field of the widget context's childInfo variable. The editor's default context is the widget's
 * own, unless the input data has the AFT_EDIT_TEMPLATE format; in that case its value, turned into
 * a string, replaces it. Cancelling the editor returns without saving.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.EditWidgetTemplateFormat;
import com.renretec.aggregate.common.action.ServerAction;

public class EditWidgetTemplateAction extends ServerAction {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
        final WidgetContext widgetContext = (WidgetContext) getDefiningContext();
        final Widget widget = widgetContext.getWidget();

        String template = widget.getTemplate();

        String defaultContext = widget.getDefaultContext();

        // Input without data, or with data of any other format, keeps the widget's own default
        // context.
        if (parameters != null && parameters.getData() != null &&
                EditWidgetTemplateFormat.AFT_EDIT_TEMPLATE.equals(parameters.getData().getFormat())) {
            defaultContext = parameters.getData().get().toString();
        }

        boolean errors;

        do {
            errors = false;
            final String editedTemplate = getProcessor().editWidget(widgetContext.getDescription(),
                    defaultContext, widgetContext.getPath(), template);
            if (editedTemplate == null) {
                return null;
            }

            widgetContext.setVariableField("childInfo", "template",
                    editedTemplate, getCallerController());

        } while (errors);

        return null;
    }
}
