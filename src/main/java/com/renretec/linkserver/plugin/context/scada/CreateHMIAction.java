/*
 * A server action that asks the caller for a widget name, a description, an optional background
 * image and an image alignment. It asks again for as long as the caller already has a widget with
 * that name. It then creates an absolute widget whose root panel takes the image's size, or 500 by
 * 500 without an image, and whose default context is the caller's devices context. It opens the
 * new widget in the processor's widget editor and saves the edited template when one is returned.
 * Cancelling the dialog and completing normally both return null, and any exception is rethrown as
 * a ContextRuntimeException.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.awt.Point;

import javax.swing.ImageIcon;

public class CreateHMIAction extends ServerAction {
    
    private static final String V_NAME = "name";
    
    private static final String V_DESCRIPTION = "description";
    
    private static final String V_BACKGROUND_IMAGE = "backgroundImage";
    
    private static final String V_BACKGROUND_IMAGE_ALIGNMENT = "backgroundImageAlignment";
    
    /**
     * One static format shared by every execution. The static block adds its four fields once,
     * when the class is loaded.
     */
    private static final TableFormat FORMAT = new TableFormat(1, 1);
    
    static {
        FieldFormat<String> ffName = FieldFormat.create(V_NAME, 'S', Lsres.get().getString("widWidgetName"));
        ffName.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        ffName.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        FORMAT.addField(ffName);
        FieldFormat<String> ffDescription = FieldFormat.create(V_DESCRIPTION, 'S', Lsres.get().getString("widWidgetDescription"));
        ffDescription.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        ffDescription.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
        FORMAT.addField(ffDescription);
        // The image field may be null, so the caller can leave out a background. In that case
        // getSizeOf falls back to 500 by 500.
        FieldFormat ffBackground = FieldFormat.create(V_BACKGROUND_IMAGE, 'A', Cres.get().getString("background"));
        ffBackground.setEditor("image");
        ffBackground.setNullable(true);
        FORMAT.addField(ffBackground);
        // The alignment field is taken from the root panel's own background-alignment format, so
        // it offers the same choices as the panel property it sets.
        FORMAT.addField(WRootPanelContext.VFT_BACKGROUND_IMAGE_ALIGNMENT.getField(V_BACKGROUND_IMAGE_ALIGNMENT));
    }
    
    @Override
    protected ActionResult execute(ServerActionInput input) throws ContextException {
        try {
            String username = getCallerController().getUsername();
            DataRecord mapData = getHmiData(username);
            if (mapData == null) {
                return null;
            }
            Widget mapWidget = buildHmiWidget(mapData, ContextUtils.devicesContextPath(username));
            WidgetContext widgetContext = WidgetManager.get().create(username, mapWidget);
            String editedTemplate = editTemplate(widgetContext, mapWidget);
            saveTemplate(editedTemplate, widgetContext);
        } catch (Exception ex) {
            throw new ContextRuntimeException(ex);
        }
        return null;
    }
    
    /**
     * Opens the processor's widget editor, passing the widget description, the root context name,
     * the new widget's path and the initial template. It returns the edited template, or null.
     */
    private String editTemplate(WidgetContext widgetContext, Widget mapWidget) {
        return getProcessor().editWidget(mapWidget.getDescription(), Server.getContextManager().getRoot().getName(),
                widgetContext.getPath(), mapWidget.getTemplate());
    }
    
    private void saveTemplate(String editedTemplate, WidgetContext widgetContext) throws ContextException {
        // A null result leaves the template stored at creation unchanged.
        if (editedTemplate == null) {
            return;
        }
        widgetContext.setVariableField("childInfo", "template", editedTemplate, getCallerController());
    }
    
    private Widget buildHmiWidget(DataRecord mapData, String devicesContext) {
        // The alignment is read as an int and boxed to Integer for buildWidgetTemplate, and the
        // image Data may be null.
        WidgetTemplate mapTemplate = buildWidgetTemplate(mapData.getData(V_BACKGROUND_IMAGE), mapData.getInt(V_BACKGROUND_IMAGE_ALIGNMENT));
        Widget mapWidget = new Widget(mapData.getString(V_NAME), mapData.getString(V_DESCRIPTION));
        mapWidget.setType(Widget.TYPE_ABSOLUTE);
        mapWidget.setTemplate(mapTemplate);
        mapWidget.setDefaultContext(devicesContext);
        return mapWidget;
    }
    
    private DataRecord getHmiData(String userName) {
        // The table is passed back into editData on each round, so values entered before a
        // rejected name are shown again.
        DataTable dataTable = new DataTable(FORMAT, true);
        DataRecord dataRecord;
        boolean show;
        // Ask again until the user enters a name that is not taken yet
        do {
            dataTable = getProcessor().editData(Lres.get().getString("widgetSettings"), dataTable);
            // A null table from the dialog means the caller cancelled, and execute then stops
            // without creating anything.
            if (dataTable == null) {
                return null;
            }
            dataRecord = dataTable.rec();
            String widgetName = dataRecord.getString(V_NAME);
            // Whether the name exists is checked only among this user's widgets. The loop goes on
            // while the name is taken, after showing an error message that ends with the rejected
            // name.
            show = WidgetManager.get().exists(userName, widgetName);
            if (show) {
                getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("mapWidgetExists") + widgetName,
                        4);
            }
        } while (show);
        return dataRecord;
    }
    
    private WidgetTemplate buildWidgetTemplate(Data imageData, Integer imageAlignment) {
        Point size = getSizeOf(imageData);
        WidgetTemplate template = new WidgetTemplate();
        template.setName("template");
        // The root panel is sized first. Then the background image, the alignment and absolute
        // layout are set on it, so components can be placed at fixed coordinates on the image.
        WRootPanel rootPanel = buildRootPanel(size, template);
        rootPanel.setBackgroundImage(imageData);
        rootPanel.setBackgroundImageAlignment(imageAlignment);
        rootPanel.setLayout(WContainer.LAYOUT_ABSOLUTE);
        return template;
    }
    
    private WRootPanel buildRootPanel(Point size, WidgetTemplate template) {
        WRootPanel rootPanel = template.getRootPanel();
        rootPanel.setSize(size);
        return rootPanel;
    }
    
    /**
     * The Point holds a width and a height, not a location. For example, an 800 by 600 image gives
     * Point(800, 600). When there is no Data or no bytes, the result is 500 by 500. ImageIcon
     * reports -1 for both sizes when the bytes cannot be decoded as an image.
     */
    private Point getSizeOf(Data imageData) {
        if (imageData != null && imageData.getData() != null) {
            ImageIcon icon = new ImageIcon(imageData.getData());
            return new Point(icon.getIconWidth(), icon.getIconHeight());
        }
        return new Point(500, 500);
    }
}
