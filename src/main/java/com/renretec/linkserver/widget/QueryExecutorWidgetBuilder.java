/*
 * Builds a query-executor widget template on a split panel. The left frame holds a heading, a
 * scrolling text area with a default query, and an execute button. The right frame holds a heading
 * and a data table editor for the results. A binding at the end links the button click, the query
 * text and the result table, so clicking runs the query and fills the table.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.component.WSplitPanelFrame;
import com.renretec.aggregate.common.widget.component.WTextArea;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.linkserver.Lsres;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;

public class QueryExecutorWidgetBuilder
{
	public static WidgetTemplate build()
	{
		WidgetTemplate template = new WidgetTemplate();
		
		// The root panel is light grey, 850 by 600.
		template.getRootPanel().setBackground(new Color(240, 240, 240));
		template.getRootPanel().setWidth(850);
		template.getRootPanel().setHeight(600);
		
		WSplitPanel splitPanel = new WSplitPanel("splitPanel");
		
		// The split panel takes the default constraints for the root panel's layout, so it fills
		// the whole root.
		template.getRootPanel().add(splitPanel, WidgetComponentUtils.getComponentDefaultConstraints(splitPanel.getKey(), template.getRootPanel().getLayout()));
		
		WSplitPanelFrame leftFrame = new WSplitPanelFrame("frame1");
		WSplitPanelFrame rightFrame = new WSplitPanelFrame("frame2");
		
		splitPanel.setLeftFrame(leftFrame);
		splitPanel.setRightFrame(rightFrame);
		
		WLabel queryTextLabel = new WLabel("queryTextLabel");
		queryTextLabel.setFont(new Font("Arial", Font.BOLD, 15));
		queryTextLabel.setText(Lsres.get().getString("widQbQueryText"));
		
		// Headings get weighty 0, so they keep their natural height; the rows with weighty 1 get
		// the extra vertical space.
		WGridConstraints queryTextLabelCons = new WGridConstraints(0, 0);
		queryTextLabelCons.setAnchor(GridBagConstraints.WEST);
		queryTextLabelCons.setInsets(7, 7, 7, 7);
		queryTextLabelCons.setWeighty(0);
		
		leftFrame.add(queryTextLabel, queryTextLabelCons);
		
		WLabel queryResultLabel = new WLabel("queryResultLabel");
		queryResultLabel.setFont(new Font("Arial", Font.BOLD, 15));
		queryResultLabel.setText(Lsres.get().getString("widQbQueryResult"));
		
		WGridConstraints queryResultLabelCons = new WGridConstraints(0, 0);
		queryResultLabelCons.setAnchor(GridBagConstraints.WEST);
		queryResultLabelCons.setInsets(7, 7, 7, 7);
		queryResultLabelCons.setWeighty(0);
		
		rightFrame.add(queryResultLabel, queryResultLabelCons);
		
		WPanel queryPanel = new WPanel("queryPanel");
		WTextArea query = new WTextArea("query");
		
		// The default query selects the description and sync and connection status fields from
		// every device of every user, so the widget shows data on first run.
		query.setText("SELECT\n data.info$description, data.status$syncTime, data.status$connectionStatus, data.status$syncStatus\nFROM\n users.*.devices.*:info:status as data");
		
		query.setOpaque(true);
		query.setLineWrap(true);
		
		query.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK),BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		
		WGridConstraints queryCons = new WGridConstraints(0, 0);
		queryCons.setWeighty(1);
		queryCons.setFill(GridBagConstraints.BOTH);
		
		// Zero width and height leave the text area's size to the BOTH fill of its grid cell
		// instead of a fixed size.
		query.setWidth(0);
		query.setHeight(0);
		
		queryPanel.add(query, queryCons);
		
		// Automatic scrolling on the wrapping panel lets long queries scroll inside the fixed
		// frame.
		queryPanel.setScrolling(1);
		queryPanel.setScrollingAuto(true);
		
		WGridConstraints qpcs = new WGridConstraints(0, 1);
		qpcs.setInsets(7, 7, 0, 7);
		qpcs.setWeighty(1);
		qpcs.setFill(GridBagConstraints.BOTH);
		
		leftFrame.add(queryPanel, qpcs);
		
		WDataTableEditor result = new WDataTableEditor("result");
		
		// The results editor sits under the right heading and fills the rest of the frame.
		WGridConstraints resultCons = new WGridConstraints(0, 1);
		resultCons.setInsets(7, 7, 7, 7);
		resultCons.setWeighty(1);
		resultCons.setFill(GridBagConstraints.BOTH);
		
		rightFrame.add(result, resultCons);
		
		WPanel buttonPanel = new WPanel("buttonPanel");
		buttonPanel.setBackground(new Color(240, 240, 240));
		
		// Horizontal fill with weighty 0 keeps the button row at its natural height across the
		// bottom of the left frame.
		WGridConstraints buttonPanelCons = new WGridConstraints(0, 2);
		buttonPanelCons.setInsets(7, 7, 7, 7);
		buttonPanelCons.setWeighty(0);
		buttonPanelCons.setFill(GridBagConstraints.HORIZONTAL);
		
		leftFrame.add(buttonPanel, buttonPanelCons);
		
		WButton execute = new WButton("execute");
		execute.setText(Lsres.get().getString("widQbExecute"));
		
		buttonPanel.add(execute, new WGridConstraints(0, 0));
		
		// The divider starts 200 from the left, so the results frame gets most of the 850 width.
		splitPanel.setDividerLocation(200);
		
		// When the execute button is clicked, the result component's dataTable is set to the value
		// of executeQuery, called with the current text of the query area.
		template.addBinding("form/result:dataTable", "{:executeQuery('{form/query:text}')}", false, "form/execute:click@");
		
		return template;
	}
}
