/*
 * A collapsible panel for one entity group: a bold, left-aligned toggle button with the group name
 * fills the header. Below it, the contents panel, a GridBagLayout that callers fill, is visible
 * only while the button is selected. Toggling also swaps the icon and tooltip.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.resource.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class GroupPanel extends JPanel
{

  private EntityGroupInfo         group;

  private JPanel        header             = new JPanel();
  private JPanel        contents           = new JPanel();
  private JToggleButton hideButton         = new JToggleButton();
  
  public GroupPanel(EntityGroupInfo gi, boolean expand) {
    group = gi;
    // Collapsed groups get a 3-pixel empty margin around the raised bevel; expanded ones get none.
    final int ext = expand ? 0 : 3; 
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(ext, ext, ext, ext), BorderFactory.createRaisedBevelBorder()));
    setLayout(new BorderLayout());

    setToolTipText(group.getDescription());

    // The selection state is set first because the icon choice and the contents visibility below
    // are both read from it.
    hideButton.setSelected(expand);
    hideButton.setText(group.getName());
    hideButton.setToolTipText(group.getDescription());
    hideButton.setFont(hideButton.getFont().deriveFont(Font.BOLD));
    hideButton.setHorizontalAlignment(SwingConstants.LEFT);
    hideButton.setIcon(getButtonIcon());
    hideButton.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        contents.setVisible(hideButton.isSelected());
        hideButton.setIcon(getButtonIcon());
        // After the first toggle the tooltip changes from the group description to a hide or show
        // hint.
        hideButton.setToolTipText(hideButton.isSelected() ? Cres.get().getString("hide") : Cres.get().getString("show"));
      }
    });

    header.setLayout(new BorderLayout());
    header.add(hideButton, BorderLayout.CENTER);

    contents.setLayout(new GridBagLayout());
    contents.setVisible(hideButton.isSelected());

    add(header, BorderLayout.NORTH);
    add(contents, BorderLayout.CENTER);

  }

  private ImageIcon getButtonIcon() {
    // A group icon, when present, is used in both states; otherwise the hide icon shows while
    // expanded and the show icon while collapsed.
    return (group.getIconId() != null) ? ResourceManager.getImageIcon(group.getIconId()) : (hideButton.isSelected() ? ResourceManager.getImageIcon("pe_hide_panel") : ResourceManager.getImageIcon("pe_show_panel"));
  }

  public JPanel getContents() {
    return contents;
  }

  public JPanel getHeader() {
    return header;
  }
}
