/*
 * Builds the widget template for a query form: a split panel with a query text area and an execute
 * button in its left frame, and a result table in its right frame. Each frame stacks its parts
 * with grid constraints whose second argument grows by row: 0 for the label, 1 for the content and
 * 2 for the buttons. Label and button texts come from the resource bundle. Four bindings, all
 * triggered by the execute button's click, drive the form's behaviour.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.component.WSplitPanelFrame;
import com.renretec.aggregate.common.widget.component.WTextArea;
import com.renretec.linkserver.Lsres;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;

public class QueryExecutorWidgetBuilder {
    public static WidgetTemplate build() {
        WidgetTemplate template = new WidgetTemplate();
        template.getRootPanel().setBackground(new Color(240, 240, 240));
        template.getRootPanel().setWidth(850);
        template.getRootPanel().setHeight(600);

        WSplitPanel splitPanel = new WSplitPanel("splitPanel");
        // The split panel is the root's only child, so its default constraints are derived from
        // its key and the root panel's layout.
        template.getRootPanel().add(splitPanel, WidgetUtils.getComponentDefaultConstraints(splitPanel.getKey(), template.getRootPanel().getLayout()));

        WSplitPanelFrame leftFrame = new WSplitPanelFrame("frame1");
        WSplitPanelFrame rightFrame = new WSplitPanelFrame("frame2");
        splitPanel.setLeftFrame(leftFrame);
        splitPanel.setRightFrame(rightFrame);

        WLabel queryTextLabel = new WLabel("queryTextLabel");
        queryTextLabel.setFont(new Font("Arial", Font.BOLD, 15));
        queryTextLabel.setText(Lsres.get().getString("widQbQueryText"));
        WGridConstraints queryTextLabelCons = new WGridConstraints(0, 0);
        queryTextLabelCons.setAnchor(GridBagConstraints.WEST);
        queryTextLabelCons.setInsets(7, 7, 7, 7);
        // A weighty of 0 keeps the label at its natural height, so the rows below it get all the
        // spare vertical space.
        queryTextLabelCons.setWeighty(0.0);
        leftFrame.add(queryTextLabel, queryTextLabelCons);

        WLabel queryResultLabel = new WLabel("queryResultLabel");
        queryResultLabel.setFont(new Font("Arial", Font.BOLD, 15));
        queryResultLabel.setText(Lsres.get().getString("widQbQueryResult"));
        WGridConstraints queryResultLabelCons = new WGridConstraints(0, 0);
        queryResultLabelCons.setAnchor(GridBagConstraints.WEST);
        queryResultLabelCons.setInsets(7, 7, 7, 7);
        queryResultLabelCons.setWeighty(0.0);
        rightFrame.add(queryResultLabel, queryResultLabelCons);

        WPanel queryPanel = new WPanel("queryPanel");
        WTextArea query = new WTextArea("query");
        // The text area starts with a sample query, so the form has something to run as soon as it
        // opens.
        query.setText("SELECT\n data.info$description, data.status$syncTime, data.status$connectionStatus, data.status$syncStatus\nFROM\n users.*.devices.*:info:status as data");
        query.setOpaque(true);
        query.setLineWrap(true);
        query.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        WGridConstraints queryCons = new WGridConstraints(0, 0);
        // Weighty 1 with fill BOTH lets the text area grow into all the free space of its
        // scrolling panel.
        queryCons.setWeighty(1.0);
        queryCons.setFill(GridBagConstraints.BOTH);
        query.setWidth(0);
        query.setHeight(0);
        queryPanel.add(query, queryCons);
        queryPanel.setScrolling(1);
        queryPanel.setScrollingAuto(true);

        WGridConstraints qpcs = new WGridConstraints(0, 1);
        // The bottom inset is 0 because the button panel below adds its own 7-pixel top inset.
        qpcs.setInsets(7, 7, 0, 7);
        qpcs.setWeighty(1.0);
        qpcs.setFill(GridBagConstraints.BOTH);
        leftFrame.add(queryPanel, qpcs);

        WDataTableEditor result = new WDataTableEditor("result");
        WGridConstraints resultCons = new WGridConstraints(0, 1);
        resultCons.setInsets(7, 7, 7, 7);
        resultCons.setWeighty(1.0);
        resultCons.setFill(GridBagConstraints.BOTH);
        rightFrame.add(result, resultCons);

        WPanel buttonPanel = new WPanel("buttonPanel");
        buttonPanel.setBackground(new Color(240, 240, 240));
        WGridConstraints buttonPanelCons = new WGridConstraints(0, 2);
        buttonPanelCons.setInsets(7, 7, 7, 7);
        buttonPanelCons.setWeighty(0.0);
        // Horizontal fill with weighty 0 stretches the button row across the frame without taking
        // height from the query panel.
        buttonPanelCons.setFill(GridBagConstraints.HORIZONTAL);
        leftFrame.add(buttonPanel, buttonPanelCons);

        WButton execute = new WButton("execute");
        execute.setText(Lsres.get().getString("widQbExecute"));
        buttonPanel.add(execute, new WGridConstraints(0, 0));

        // The divider starts 200 pixels into the 850-pixel-wide root, leaving most of the width to
        // the result table.
        splitPanel.setDividerLocation(200);

        // The button is disabled on click, so the query cannot be started again while it runs.
        template.addBinding("form/execute:enabled", "false", false, "form/execute:click@");
        // The table is replaced with an empty one, so results from the previous query are cleared
        // first.
        template.addBinding("form/result:dataTable", "table(\"\")", false, "form/execute:click@");
        // The query text area's current text is put into the executeQuery call, and its result
        // becomes the table's data.
        template.addBinding("form/result:dataTable", "{:executeQuery('{form/query:text}')}", false, "form/execute:click@");
        // The button is enabled again after the query bindings, all on the same click trigger.
        template.addBinding("form/execute:enabled", "true", false, "form/execute:click@");

        return template;
    }
}
