/*
 * Builds the Swing layout of a properties editor from a tree of entity groups. createRootPanel
 * either returns one panel with subgroups nested as collapsible GroupPanels, or in tab mode puts
 * the root's own properties and each subgroup on separate tabs. createGroupPanel adds an optional
 * bold header row, then createGroupLayout adds one grid row per property through createRowLayout
 * and recurses into subgroups. Afterwards name labels and editors are widened to the largest
 * preferred width in the group. Columns and the header row come from the editor model's indices,
 * where -1 means that column or row is absent.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.resource.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class LayoutHelper {
  /**
   * Border styles for getGridComponent: a raised bevel for header cells, a gray line frame, and a
   * frame with inner padding for name labels.
   */
  private static final int BORDER_BEVEL    = 0;
  private static final int BORDER_FRAME    = 1;
  private static final int BORDER_COMPOUND = 2;

  static JComponent createRootPanel(final PropertiesEditor editor, final EntityGroupInfo<ClientPropertyInfo> group, boolean tabs) {
    if (tabs)
    {      
      // The root panel is built without subgroups here because each subgroup gets its own tab.
      final JComponent mainGroupPanel = createGroupPanel(editor, group, tabs, false);
      
      if(group.getSubgroups().size() > 0)
      {
        JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
        
        // The basic properties tab is added only when the root group has properties of its own.
        if(group.getEntities().size() > 0)
          tabbedPane.addTab(Cres.get().getString("peBasicProperties"), mainGroupPanel);
                  
        for(EntityGroupInfo subgroup : group.getSubgroups())        
          tabbedPane.addTab(subgroup.getName(), ResourceManager.getImageIcon(subgroup.getIconId()), createGroupPanel(editor, subgroup, tabs, true), subgroup.getDescription());
                
        return tabbedPane;
      }
      
      // With no subgroups, tab mode yields the root group's panel alone, with no tabbed pane.
      return mainGroupPanel;
      
    }
    
    // Without tabs the whole tree goes into one panel, with subgroups nested below the root
    // properties.
    return createGroupPanel(editor, group, tabs, true);
  }

  static JComponent createGroupPanel(final PropertiesEditor editor, final EntityGroupInfo<ClientPropertyInfo> group, boolean tabs, boolean includeSubgroups) {
    JPanel panel = new JPanel();
    // A single editor means exactly one property, no subgroups, and neither a status nor a name
    // column; that editor then takes the free vertical space, and no strut or scroll pane is
    // added.
    final boolean singleEditor = group.getEntities().size() == 1 && group.getSubgroups().size() == 0 && editor.getModel().getStatusColIndex() == -1 && editor.getModel().getNameColIndex() == -1;

    GridBagLayout layout = new GridBagLayout();
    panel.setLayout(layout);

    if (editor.getModel().getHeaderRowIndex() != -1) {
      // The header row is skipped when subgroups are nested into this panel.
      if (group.getSubgroups().size() == 0 || !includeSubgroups) {
        if (editor.getModel().getStatusColIndex() != -1) {
          JLabel label = new JLabel("  ", SwingConstants.CENTER);
          label.setFont(label.getFont().deriveFont(Font.BOLD));
  
          GridBagConstraints gbc = new GridBagConstraints();
          gbc.gridx = editor.getModel().getStatusColIndex();
          gbc.gridy = editor.getModel().getHeaderRowIndex();
          gbc.weightx = 0;
          gbc.fill = GridBagConstraints.BOTH;
  
          // The border flags are passed here too, but the bevel style does not use them.
          panel.add(getGridComponent(editor, label, BORDER_BEVEL, true, gbc.gridx == editor.getModel().getMaxColIndex()), gbc);
        }
  
        if (editor.getModel().getNameColIndex() != -1) {
          JLabel label = new JLabel(Cres.get().getString("property"), SwingConstants.CENTER);
          label.setFont(label.getFont().deriveFont(Font.BOLD));
  
          GridBagConstraints gbc = new GridBagConstraints();
          gbc.gridx = editor.getModel().getNameColIndex();
          gbc.gridy = editor.getModel().getHeaderRowIndex();
          gbc.weightx = 1;
          gbc.fill = GridBagConstraints.BOTH;
  
          panel.add(getGridComponent(editor, label, BORDER_BEVEL, true, gbc.gridx == editor.getModel().getMaxColIndex()), gbc);
        }
  
        JLabel label = new JLabel(Cres.get().getString("value"), SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
  
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = editor.getModel().getValueColIndex();
        gbc.gridy = editor.getModel().getHeaderRowIndex();
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
  
        panel.add(getGridComponent(editor, label, BORDER_BEVEL, true, gbc.gridx == editor.getModel().getMaxColIndex()), gbc);
      }
    }
    
    // Direct subgroups start expanded; createGroupLayout passes false when it recurses, so deeper
    // ones start collapsed.
    createGroupLayout(editor, group, panel, includeSubgroups, true, singleEditor);
    
    // Making preferred width for name labels of the same group equal to the biggest one
    if (group.getEntities().size() > 0) {
      int namesWidth = getNameLabelsMaxPreferredWidth(group.getEntities());
      // Editor widths are equalized as well, but they are applied below only when a name column
      // exists.
      int editorsWidth = getEditorsMaxPreferredWidth(group.getEntities());
      for (ClientPropertyInfo pi : group.getEntities()) {
        pi.getNameLabel().setPreferredSize(new Dimension(namesWidth, pi.getNameLabel().getPreferredSize().height));
        if (editor.getModel().getNameColIndex() != -1) {
          pi.getEditorComponent().setPreferredSize(new Dimension(editorsWidth, pi.getEditorComponent().getPreferredSize().height));
        }
      }
    }    

    if (!singleEditor) {
      // The strut takes weighty 1 in a row after everything else, pushing the rows to the top
      // instead of letting them spread out.
      JPanel strut = new JPanel();
  
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = GridBagConstraints.RELATIVE;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      panel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
      
      panel.add(strut, gbc);
    }

    // Lays out the children now so they have bounds before the panel is wrapped or returned.
    layout.layoutContainer(panel);

    if (tabs) {
      if (singleEditor) {
        return panel;        
      } else {
        JScrollPane scrollPane = new JScrollPane();
        
        // Each arrow or wheel step scrolls 10 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
        scrollPane.setViewportView(panel);
        
        return scrollPane;
      }
    } else {
      return panel;
    }
  }
  
  static void createGroupLayout(final PropertiesEditor editor, final EntityGroupInfo<ClientPropertyInfo> group, final JPanel panel, boolean includeSubgroups, final boolean expand, final boolean expandEditors) {
    Logger.getLogger("ag.properties_editor").debug("Creating group layout: property " + group);
    
    // Properties take rows 1..n in order and subgroups continue after them; three properties and
    // two subgroups use rows 1 to 5.
    int index = 1;
    for (Iterator ipi = group.getEntities().iterator(); ipi.hasNext(); index++) {
      ClientPropertyInfo pi = (ClientPropertyInfo) ipi.next();

      VariableDefinition vd = pi.getVariableDefinition();
      if (vd == null) {
        Logger.getLogger("ag.properties_editor").debug("Variable definition not found: " + pi);
      }

      // The last property passes true so its cells draw the bottom border that closes the grid.
      createRowLayout(editor, pi, panel, index, index == group.getEntities().size(), expandEditors);
    }
    
    if (includeSubgroups)
      for (EntityGroupInfo gi : group.getSubgroups()) {
        // Each subgroup panel spans three columns of this grid, and its contents are filled by the
        // same method with expand false.
        GroupPanel gp = new GroupPanel(gi, expand);
        createGroupLayout(editor, gi, gp.getContents(), true, false, expandEditors);
               
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = index;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;

        panel.add(gp, gbc);
        
        index++;
      }    
  }

  static void createRowLayout(final PropertiesEditor editor, final ClientPropertyInfo pi, final JPanel panel, final int index, final boolean last, boolean expandEditor) {
    Logger.getLogger("ag.properties_editor").debug("Creating row layout: property " + pi.getVariableDefinition().getName() + ", index " + index);
    
    // Each cell goes in the column the model assigns; status and name are optional, and the value
    // cell is always added.
    if (editor.getModel().getStatusColIndex() != -1) {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = editor.getModel().getStatusColIndex();
      gbc.gridy = index;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.BOTH;

      panel.add(getGridComponent(editor, pi.getStatusLabel(), BORDER_FRAME, last, gbc.gridx == editor.getModel().getMaxColIndex()), gbc);
    }
    
    if (editor.getModel().getNameColIndex() != -1) {  
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = editor.getModel().getNameColIndex();
      gbc.gridy = index;
      // Name and value share horizontal growth evenly at 0.5 each, while the status cell keeps its
      // preferred width.
      gbc.weightx = 0.5;
      gbc.fill = GridBagConstraints.BOTH;

      panel.add(getGridComponent(editor, pi.getNameLabel(), BORDER_COMPOUND, last, gbc.gridx == editor.getModel().getMaxColIndex()), gbc);
    }
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = editor.getModel().getValueColIndex();
    gbc.gridy = index;
    gbc.weightx = 0.5;
    
    // An expanded editor takes all free vertical space
    if(expandEditor)
      gbc.weighty = 1;
    
    gbc.fill = GridBagConstraints.BOTH;
    
    panel.add(getGridComponent(editor, pi.getEditorComponent(), BORDER_FRAME, last, gbc.gridx == editor.getModel().getMaxColIndex()), gbc);
  }

  static JComponent getGridComponent(final PropertiesEditor editor, JComponent source, int borderType, boolean bottomBorder, boolean rightBorder) {
    // In single-window mode components keep whatever border they already have.
    if (!editor.getModel().isSingleWindowMode())
      switch (borderType) {
        case BORDER_FRAME:
          // Matte widths are top, left, bottom, right, so every cell draws top and left lines and
          // adjacent cells share single lines. The bottom line is drawn only on the last row and
          // the right line only in the last column; a middle row in the last column gets 1, 1, 0,
          // 1.
          source.setBorder(BorderFactory.createMatteBorder(1, 1, bottomBorder ? 1 : 0, rightBorder ? 1 : 0, Color.GRAY));
          break;
        case BORDER_COMPOUND:
          Border mb = BorderFactory.createMatteBorder(1, 1, bottomBorder ? 1 : 0, rightBorder ? 1 : 0, Color.GRAY);
          Border cb = BorderFactory.createEmptyBorder(2, 4, 2, 4);
          source.setBorder(BorderFactory.createCompoundBorder(mb, cb));
          break;
        case BORDER_BEVEL:
          Border mbh = BorderFactory.createBevelBorder(BevelBorder.RAISED);
          Border cbh = BorderFactory.createEmptyBorder(0, 4, 0, 4);
          source.setBorder(BorderFactory.createCompoundBorder(mbh, cbh));
          break;
      }

    return source;
  }

  static int getEditorsMaxPreferredWidth(List<ClientPropertyInfo> props) {
    // Starts at 0, so an empty list yields width 0.
    int max = 0;
    for (ClientPropertyInfo pi : props) {
      Dimension ps = pi.getEditorComponent().getPreferredSize();
      if (pi != null && ps.width > max) max = ps.width;
    }

    return max;
  }

  static int getNameLabelsMaxPreferredWidth(List<ClientPropertyInfo> props) {
    int max = 0;
    for (ClientPropertyInfo pi : props) {
      Dimension ps = pi.getNameLabel().getPreferredSize();
      if (pi != null && pi.getNameLabel() != null && ps.width > max) max = ps.width;
    }

    return max;
  }
  
}
