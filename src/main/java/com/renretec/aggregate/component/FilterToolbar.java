/*
 * Builds a filter bar of a label, a mode button and a text field with a grey hint overlay, and
 * passes the field's text with the current mode to a Filterable. The constructor only creates
 * components; install adds them to a toolbar, wires listeners and switches to text mode, so it
 * must run before the bar is used. The mode button cycles through text, regular-expression and
 * expression mode, changing the tooltip, icon, field tint and hint, and filters again at once.
 */
package com.renretec.aggregate.component;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayTextField;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.resource.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class FilterToolbar
{
    /**
     * Field tints per mode; text mode uses white.
     */
    private static final Color FILTER_BACKGROUND_EXPRESSION = new Color(239, 249, 229);
    private static final Color FILTER_BACKGROUND_REGEXP = new Color(249, 247, 226);

    private final Filterable filterable;
    private DataTableUtils.FilterMode filterMode;
    private final JLabel filterLabel;
    private final OverlayTextField filterText;
    private final JLabel filterOverlay;
    private final JPanel filterTextPanel;
    private final JButton filterModeButton;
    private final DefaultOverlayable filterOverlayable;
    
    public FilterToolbar(Filterable filterable, int filterWidth)
    {
	// Replaced by text mode when install runs.
	this.filterMode = DataTableUtils.FilterMode.EXPRESSION;
	this.filterable = filterable;
	this.filterLabel = new JLabel();
	this.filterText = new OverlayTextField();
        // Width comes from the caller, while the height stays the field's own preferred height.
        this.filterText.setPreferredSize(new Dimension(filterWidth, filterText.getPreferredSize().height));
	this.filterOverlay = new JLabel(Pres.get().getString("mEnterSearchString"));
        this.filterOverlay.setForeground(Color.GRAY);
        this.filterOverlay.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
	// The hint label sits on the west edge of the field, indented 10 pixels by its empty border.
	this.filterOverlayable = new DefaultOverlayable(this.filterText, this.filterOverlay, SwingConstants.WEST);
	this.filterTextPanel = new JPanel(new BorderLayout());
	this.filterTextPanel.add(this.filterOverlayable, BorderLayout.CENTER);
	this.filterModeButton = new JButton();
    }

    public void install(JToolBar toolBar, Window owner)
    {
	this.filterLabel.setText(Cres.get().getString("dteFilter"));
	this.filterLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        // A 1x1 panel serves as a small gap between the mode button and the field.
        JPanel strut = new JPanel();
        strut.setPreferredSize(new Dimension(1, 1));
        
	toolBar.add(this.filterLabel);
	toolBar.add(this.filterModeButton);
        toolBar.add(strut);
	toolBar.add(this.filterTextPanel);
	toolBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

	// Pressing Enter in the field applies the filter.
	this.filterText.addActionListener(new ActionListener()
	{
	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		filter();
	    }
	});

        this.filterText.addMouseListener(new MouseAdapter()
	{
	    @Override
	    public void mousePressed(MouseEvent e)
	    {
                // In expression mode, a left click lets the Filterable build an expression from
                // the current text; a null result leaves both the text and the filter unchanged.
                if (e.getButton() == MouseEvent.BUTTON1 && filterMode == DataTableUtils.FilterMode.EXPRESSION)
                {
                    String newText = filterable.buildFilterExpression(filterText.getText());
                    
                    if (newText != null)
                    {
                        filterText.setText(newText);
                        filter();
                    }
                }
	    }
	});
        
        // The hint hides while the field has focus and returns on focus loss only when the field
        // is empty.
        this.filterText.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                filterOverlayable.setOverlayVisible(false);
            }
            
            @Override
            public void focusLost(FocusEvent e)
            {
                if (filterText.getText().length() == 0)
                {
                    filterOverlayable.setOverlayVisible(true);
                }
            }
        });

	this.filterModeButton.addActionListener(new ActionListener()
	{
	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		rotateRowFilterMode();
	    }
	});

	enableFilterModeText();
    }

    /**
     * Cycles TEXT to REGEXP to EXPRESSION and back to TEXT, then filters with the new mode and the
     * unchanged text.
     */
    private void rotateRowFilterMode()
    {
	switch (this.filterMode)
	{
	case TEXT:
	    enableFilterModeRegexp();
	    break;
	case REGEXP:
	    enableFilterModeExpression();
	    break;
	case EXPRESSION:
	    enableFilterModeText();
	    break;
	default:
	    break;
	}

	filter();
    }

    /**
     * Passes the text as typed, including an empty string, together with the current mode.
     */
    public void filter()
    {
	this.filterable.filter(this.filterText.getText(), this.filterMode);
    }

    /**
     * Each enable method sets the mode, tooltip, icon, field background and hint text together.
     */
    private void enableFilterModeText()
    {
	this.filterMode = DataTableUtils.FilterMode.TEXT;
	this.filterModeButton.setToolTipText(Cres.get().getString("dteFilterText"));
	this.filterModeButton.setIcon(ResourceManager.getImageIcon("dte_filter_text"));
	this.filterText.setBackground(Color.WHITE);
        this.filterOverlay.setText(Pres.get().getString("mEnterSearchString"));
    }

    private void enableFilterModeExpression()
    {
	this.filterMode = DataTableUtils.FilterMode.EXPRESSION;
	// The tooltip is a MessageFormat pattern filled with the localized "aggregate" string.
	this.filterModeButton.setToolTipText(MessageFormat.format(Cres.get().getString("dteFilterExpression"), Cres.get().getString("aggregate")));
	this.filterModeButton.setIcon(ResourceManager.getImageIcon("dte_filter_expression"));
	this.filterText.setBackground(FILTER_BACKGROUND_EXPRESSION);
        this.filterOverlay.setText(Pres.get().getString("mClickToOpenExpressionEditor"));
    }

    private void enableFilterModeRegexp()
    {
	this.filterMode = DataTableUtils.FilterMode.REGEXP;
	this.filterModeButton.setToolTipText(Cres.get().getString("dteFilterRegexp"));
	this.filterModeButton.setIcon(ResourceManager.getImageIcon("dte_filter_regexp"));
	this.filterText.setBackground(FILTER_BACKGROUND_REGEXP);
        this.filterOverlay.setText(Pres.get().getString("mEnterRegularExpression"));
    }

    public DataTableUtils.FilterMode getFilterMode()
    {
	return this.filterMode;
    }

    public String getFilterText()
    {
	return this.filterText.getText();
    }
}
