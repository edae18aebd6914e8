/*
 * Builds a device widget and prepares it for display: a quoted title label, one label per status
 * expression read from the device context's "statusExpressions" variable, a status-to-color table
 * with three entries, and a binding from the widget's status to the context's connection status.
 * create makes the WDevice and passes it to setupDeviceWidget. setupDeviceWidget runs the steps in
 * a fixed order, so the title label comes before the status labels in the device's label list. The
 * device height then grows by the summed line heights of the status labels.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.component.WDevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.util.LinkedList;
import java.util.List;

public class WDeviceHelper
{
    private static final float TITLE_LABEL_FONT_SIZE = 9;
    private static final float STATUS_LABEL_FONT_SIZE = 9;

    public static WDevice create(String nameString, Context aContext, WidgetTemplate aWidgetTemplate, CallerController aCallerController,
                                 String defaultDeviceNameString, Data imageData, int width, int height,
                                 Color labelColor)
    {
        WDevice device = new WDevice(nameString, imageData, width, height);
        // The device starts with the given width and height; setupDeviceWidget then adds the
        // height of the status labels to that height.
        setupDeviceWidget(device, aContext, aWidgetTemplate, aCallerController, defaultDeviceNameString, labelColor);
        return device;
    }

    public static void setupDeviceWidget(WDevice device, Context remoteContext, WidgetTemplate aWidgetTemplate, CallerController aCallerController,
                                         String defaultDeviceNameString, Color labelColor)
    {
        addTitleLabel(device, remoteContext, defaultDeviceNameString, labelColor);
        addStatusLabels(device, remoteContext, aCallerController, labelColor);
        fillStatusTable(device);
        // Each call adds one binding. For a device named "dev1" in a context with path "a.b.c",
        // the target is "form/dev1:status" and the expression is
        // "{a.b.c:status$connectionStatus}".
        aWidgetTemplate.addBinding("form/" + device.getName() + ":" + "status",
                "{" + remoteContext.getPath() + ":" + "status" + "$" + "connectionStatus" + "}", true, true);
    }

    private static void fillStatusTable(WDevice device)
    {
        // Appends to what the device already holds without clearing it, so running setup twice on
        // one device leaves six entries, each code listed twice.
        List<DeviceStatus> statusTable = device.getStatusTable();
        statusTable.add(new DeviceStatus(0, new Color(0xFF, 0x31, 0x31)));
        statusTable.add(new DeviceStatus(1, new Color(0x31, 0xFF, 0x31)));
        statusTable.add(new DeviceStatus(2, new Color(0x97, 0x97, 0x97)));
    }

    private static void addTitleLabel(WDevice device, Context context, String defaultName, Color labelColor)
    {
        // A null default name falls back to the context's toString(). Either way the text is
        // wrapped in single quotes, so Pump becomes 'Pump'.
        DeviceLabel titleLabel = new DeviceLabel("'" + (defaultName == null ? context.toString() : defaultName) + "'");
        titleLabel.setHorizontalAlignment(DeviceLabel.CENTER);
        // The size is changed only when the label already has a font; otherwise it keeps none,
        // unlike status labels, which get a fallback font.
        if(titleLabel.getFont() != null)
            titleLabel.setFont(titleLabel.getFont().deriveFont(TITLE_LABEL_FONT_SIZE));
        titleLabel.setForeground(labelColor);
        device.getLabels().add(titleLabel);
    }

    private static void addStatusLabels(WDevice device, Context context, CallerController aCallerController, Color labelColor)
    {
        float labelsHeight = 0;
        try
        {
            // All expressions are read before any label is added. A ContextException from the
            // variable lookup therefore leaves the device with no status labels and its height
            // unchanged, and the exception is dropped.
            for(String each : getStatusExpressionsFrom(context, aCallerController))
            {
                DeviceLabel lbl = addStatusLabel(device, each, labelColor);
                // Measures with the font addStatusLabel just set on the label, using an identity
                // transform and default hints, so the result does not depend on any screen.
                labelsHeight += lbl.getFont().getLineMetrics(each, new FontRenderContext(null, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT, RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT)).getHeight();
            }
            // The sum is cast once, after adding: with a base height of 60 and three lines of 11.6
            // each, 60 + 34.8 becomes 95.
            device.setHeight((int) (device.getHeight() + labelsHeight));
        }
        catch(ContextException ignored)
        {
        }
    }

    private static List<String> getStatusExpressionsFrom(Context context, CallerController aCallerController) throws ContextException
    {
        List<String> expressions = new LinkedList<String>();
        // Gives one expression per record, in record order, taken from its "expression" field; an
        // empty table gives no labels.
        DataTable varStatusExpressions = context.getVariable("statusExpressions", aCallerController);
        for(DataRecord eachRecord : varStatusExpressions.getRecords())
        {
            expressions.add(eachRecord.getString("expression"));
        }
        return expressions;
    }

    private static DeviceLabel addStatusLabel(WDevice aDevice, String labelExpressionString, Color labelColor)
    {
        DeviceLabel lbl = new DeviceLabel(labelExpressionString);
        lbl.setVerticalAlignment(DeviceLabel.BOTTOM);
        Font font = lbl.getFont();
        // The plain Monospaced fallback gives the 9-point derive below, and the line-metrics call
        // in addStatusLabels, a font to work from.
        if(font == null)
        {
            font = new Font("Monospaced", Font.PLAIN, 10);
        }
        lbl.setFont(font.deriveFont(STATUS_LABEL_FONT_SIZE));
        lbl.setForeground(labelColor);
        aDevice.getLabels().add(lbl);
        return lbl;
    }

}
