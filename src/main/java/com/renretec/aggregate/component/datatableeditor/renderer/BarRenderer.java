/*
 * Renders a numeric cell as a red progress bar, with a label to its right showing the rounded
 * value. One panel, bar and label are built in the constructor and reused for every cell, so each
 * call overwrites what the previous cell set. The bar's maximum comes from the editor options
 * string and defaults to 100. A percent sign is added only when the maximum is exactly 100.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class BarRenderer implements TableCellRenderer
{
    private int max = 100;
    
    private JPanel panel = new JPanel();
    
    private JLabel label = new JLabel();
    
    private JProgressBar bar = new JProgressBar();
    
    public BarRenderer(String editorOptions)
    {        
        if (editorOptions != null && editorOptions.length() > 0)
        {
            // Integer.parseInt throws NumberFormatException for options that are not an integer.
            // With "500", the bar is full at a value of 500.
            max = Integer.parseInt(editorOptions);         
        }
        
        bar.setMaximum(max);
        bar.setForeground(Color.RED);
        
        panel.setLayout(new BorderLayout());
        panel.add(bar, BorderLayout.CENTER);
        panel.add(label, BorderLayout.EAST);
        
        panel.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 0));
        label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        if (isSelected)
            label.setBackground(table.getSelectionBackground());
        else
            label.setBackground(table.getBackground());

        Number nval = Util.convertToNumber(value, false, false);

        // intValue truncates but the label rounds, so 42.7 fills the bar to 42 while the label
        // reads 43.
        int val = nval.intValue();
           
        // Fixed widths of 100 for the bar and 45 for the label keep the bar the same width in
        // every row, whatever text the label holds.
        bar.setPreferredSize(new Dimension(100, bar.getPreferredSize().height));
        label.setPreferredSize(new Dimension(45, label.getPreferredSize().height));
        bar.setValue(val);

        // For 42.7, a maximum of 100 gives "43 %" and a maximum of 500 gives "43".
        label.setText(Math.round(nval.floatValue()) + (max == 100 ? " %" : ""));

        return panel;
    }
}
