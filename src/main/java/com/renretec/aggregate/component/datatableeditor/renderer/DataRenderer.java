/*
 * Shows a Data cell centered between two horizontal glues: as an image preview when type is 2,
 * otherwise as its name. One label is reused for every cell, so each branch sets both its text and
 * its icon state.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.data.Data;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class DataRenderer extends JPanel implements TableCellRenderer
{
    private JLabel label = new JLabel();
    private int type;

    public DataRenderer(int type)
    {
        this.type = type;
        
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
        add(Box.createHorizontalGlue());
        add(label);
        add(Box.createHorizontalGlue());
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The value is cast, so it must be a Data instance.
        Data data = (Data) value;
        
        // Type 2 is rendered as an image preview
        if (type == 2)
        {
            if (data.getPreview() != null)
            {
                label.setIcon(new ImageIcon(data.getPreview()));
                // Clears text left by an earlier cell so that only the image shows.
                label.setText(""); 
                label.setToolTipText(data.getName());
            }
            else
            {
                // An empty ImageIcon has no image and so a height of zero or less, which routes it
                // to the no-preview text below.
                label.setIcon(new ImageIcon());
            }
            
            // Also catches preview bytes that produce no decodable image, not only a missing
            // preview.
            if (label.getIcon().getIconHeight() <= 0)
            {
                label.setText(Pres.get().getString("dteNoPreview"));
                label.setToolTipText(Pres.get().getString("dteNoPreview"));
            }
        }
        else
        {
            // A null name shows the localized no-file text in both the label and its tooltip.
            if (data.getName() != null)
            {
                label.setText(data.getName());
                label.setToolTipText(data.getName());
            }
            else
            {
                label.setText(Pres.get().getString("dteNoFile"));
                label.setToolTipText(Pres.get().getString("dteNoFile"));
            }
        }
        
        return this;
    }
}
