/*
 * Builds a device widget as a vertical `GridBagLayout` stack: an optional row of TOP labels, then
 * the image, then an optional row of BOTTOM labels. TOP_OVERLAP, MIDDLE and BOTTOM_OVERLAP labels
 * go in three rows of a transparent panel that an `OverlayLayout` draws over the image.
 * `createLabels` builds the `JLabel` map beforehand, and `createRender` looks each label up by its
 * expression. `getImageComponent` shows the device's raster data as an icon and falls back to an
 * SVG canvas. `stopSVGProcessing` relies on that canvas sitting one `JPanel` below the returned
 * panel.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.DeviceLabel;
import com.renretec.aggregate.common.widget.WDevice;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererListener;

public class DeviceRendererHelper
{
  
  /**
   * The labels map must hold a `JLabel` for every label expression of the device, or a null would
   * be added.
   */
  public static JComponent createRender(final WDevice device, WidgetComponentRenderer renderer, AbstractSwingViewer viewer, Map<String, JLabel> labels, GVTTreeRendererListener listener) throws IOException, InterruptedException
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    
    final JComponent image = getImageComponent(device, panel, viewer, listener);
    image.setToolTipText(device.getToolTipText());
    
    JPanel beforePanel = new JPanel();
    beforePanel.setLayout(new GridBagLayout());
    beforePanel.setOpaque(false);
    GridBagConstraints cs = new GridBagConstraints();
    cs.gridx = 0;
    cs.gridy = 0;
    cs.weighty = 0;
    cs.weightx = 1.0;
    cs.fill = GridBagConstraints.NONE;

    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.TOP)
      {
        setHorizontalAnchor(le, cs);
        beforePanel.add(labels.get(le.getExpression()), cs);
        cs.gridy++;
      }
    }
    
    // `cs.gridy` now counts TOP labels; the before-panel is added only if there was at least one.
    // That puts the image in row 1, or in row 0 when there were none.
    if (cs.gridy > 0)
    {
      cs.gridy = 0;
      cs.weighty = 0;
      cs.weightx = 1;
      cs.anchor = GridBagConstraints.WEST;
      cs.fill = GridBagConstraints.HORIZONTAL;
      panel.add(beforePanel, cs);
      cs.gridy++;
    }

    // `topAndMedCS` is reused for every label panel after this, so each block resets `gridy` and
    // the weights before use.
    JPanel topLabels = new JPanel(new GridBagLayout());
    topLabels.setOpaque(false);
    GridBagConstraints topAndMedCS = new GridBagConstraints();
    topAndMedCS.gridx = 0;
    topAndMedCS.gridy = 0;
    topAndMedCS.weighty = 0;
    topAndMedCS.weightx = 1.0;
    topAndMedCS.fill = GridBagConstraints.NONE;
    
    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.TOP_OVERLAP)
      {
        setHorizontalAnchor(le, topAndMedCS);
        topLabels.add(labels.get(le.getExpression()), topAndMedCS);
        topAndMedCS.gridy++;
      }
    }

    JPanel middleLabels = new JPanel(new GridBagLayout());
    middleLabels.setOpaque(false);
    topAndMedCS.gridy = 0;
    topAndMedCS.weighty = 0;
    topAndMedCS.weightx = 1.0;
    
    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.MIDDLE)
      {
        setHorizontalAnchor(le, topAndMedCS);
        middleLabels.add(labels.get(le.getExpression()), topAndMedCS);
        topAndMedCS.gridy++;
      }
    }

    JPanel bottomLabels = new JPanel(new GridBagLayout());
    bottomLabels.setOpaque(false);
    topAndMedCS.gridy = 0;
    topAndMedCS.weighty = 0;
    topAndMedCS.weightx = 1.0;
    
    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.BOTTOM_OVERLAP)
      {
        setHorizontalAnchor(le, topAndMedCS);
        bottomLabels.add(labels.get(le.getExpression()), topAndMedCS);
        topAndMedCS.gridy++;
      }
    }

    // The overlay covers the image, so it gets the same tooltip, and the listener keeps both in
    // step when "toolTipText" changes.
    final JPanel overlapLabels = new JPanel(new GridBagLayout());

    device.addPropertyChangeListener(new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        if (evt.getPropertyName().equals("toolTipText"))
        {
          image.setToolTipText(device.getToolTipText());
          overlapLabels.setToolTipText(device.getToolTipText());
        }
      }
    });
    overlapLabels.setToolTipText(device.getToolTipText());
    overlapLabels.setOpaque(false);
    // Each of the three overlay rows has `weighty` 1, so they share the image height equally: the
    // top row sits north, the middle row centred and the bottom row south.
    topAndMedCS.gridy = 0;
    topAndMedCS.weighty = 1;
    topAndMedCS.weightx = 1;
    topAndMedCS.fill = GridBagConstraints.HORIZONTAL;
    topAndMedCS.anchor = GridBagConstraints.NORTH;
    overlapLabels.add(topLabels, topAndMedCS);
    topAndMedCS.gridy = 1;
    topAndMedCS.anchor = GridBagConstraints.CENTER;
    overlapLabels.add(middleLabels, topAndMedCS);
    topAndMedCS.gridy = 2;
    topAndMedCS.anchor = GridBagConstraints.SOUTH;
    overlapLabels.add(bottomLabels, topAndMedCS);
    
    // With `OverlayLayout`, the component added first is painted on top, so the labels are drawn
    // over the image.
    JPanel imagePanel = new JPanel();
    imagePanel.setOpaque(false);
    imagePanel.setLayout(new OverlayLayout(imagePanel));
    imagePanel.add(overlapLabels);
    imagePanel.add(image);

    // `cs` still holds the image row (0 or 1); fill BOTH with weight 1 lets the image take all the
    // extra space.
    cs.weighty = 1;
    cs.weightx = 1;
    cs.anchor = GridBagConstraints.WEST;
    cs.fill = GridBagConstraints.BOTH;
    panel.add(imagePanel, cs);
    
    JPanel afterPanel = new JPanel();
    afterPanel.setLayout(new GridBagLayout());
    afterPanel.setOpaque(false);
    topAndMedCS.gridy = 0;
    topAndMedCS.weighty = 0;
    topAndMedCS.weightx = 1.0;
    topAndMedCS.fill = GridBagConstraints.NONE;
    
    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.BOTTOM)
      {
        setHorizontalAnchor(le, topAndMedCS);
        afterPanel.add(labels.get(le.getExpression()), topAndMedCS);
        topAndMedCS.gridy++;
      }
    }
    
    // `topAndMedCS.gridy` now counts BOTTOM labels; the after-panel goes one row below the image
    // only if there is at least one.
    if (topAndMedCS.gridy > 0)
    {
      cs.gridy++;
      cs.weighty = 0;
      cs.weightx = 1;
      cs.fill = GridBagConstraints.HORIZONTAL;
      cs.anchor = GridBagConstraints.WEST;
      panel.add(afterPanel, cs);
    }
    
    return panel;
  }
  
  /**
   * An alignment other than LEFT, CENTER or RIGHT leaves the anchor from the previous label, or
   * the default set by the caller.
   */
  private static void setHorizontalAnchor(DeviceLabel le, GridBagConstraints cs)
  {
    if (le.getHorizontalAlignment() == DeviceLabel.LEFT)
    {
      cs.anchor = GridBagConstraints.WEST;
    }
    else if (le.getHorizontalAlignment() == DeviceLabel.CENTER)
    {
      cs.anchor = GridBagConstraints.CENTER;
    }
    else if (le.getHorizontalAlignment() == DeviceLabel.RIGHT)
    {
      cs.anchor = GridBagConstraints.EAST;
    }
  }

  public static JComponent getImageComponent(WDevice device, JComponent parent, AbstractSwingViewer viewer, GVTTreeRendererListener listener) throws IOException, InterruptedException
  {
    // An empty `ImageIcon` reports a height below 1, so either missing data or data that does not
    // decode as an image leads to the SVG canvas.
    ImageIcon pic = new ImageIcon(); 
    
    if (device.getImage().getData() != null)
    {
      pic = new ImageIcon(device.getImage().getData());
    }
    
    if (pic.getIconHeight() <= 0)
    {
      JSVGCanvas svg = VectorDrawingRendererHelper.getSVGComponent(device, device.getName(), listener);
      return svg;
    }
    
    JLabel label = new JLabel();
    
    label.setIcon(pic);
    
    return label;
  }

  public static Map<String, JLabel> createLabels(List<DeviceLabel> labelEntries)
  {
    // Insertion order is kept, and each label starts with its expression as text. Labels sharing
    // an expression end up with one `JLabel`, built from the last of them.
    Map<String, JLabel> labels = new LinkedHashMap<String, JLabel>();
    for (DeviceLabel le : labelEntries)
    {
      JLabel lab = new JLabel(le.getExpression());
      lab.setFont(le.getFont());
      lab.setForeground(le.getForeground());
      labels.put(le.getExpression(), lab);
    }
    
    return labels;
  }

  /**
   * The search checks only direct `JPanel` children and their children, matching the image panel
   * that `createRender` builds. It stops at the first canvas and does nothing if none is found.
   */
  public static void stopSVGProcessing(JComponent component)
  {
    for (Component child : component.getComponents())
    {
      if (child instanceof JPanel)
      {
        for (Component childOfChild : ((JComponent) child).getComponents())
        {
          if (childOfChild instanceof JSVGCanvas)
          {
            ((JSVGCanvas)childOfChild).stopProcessing();
            return;
          }
        }
      }
    }
  }
}
