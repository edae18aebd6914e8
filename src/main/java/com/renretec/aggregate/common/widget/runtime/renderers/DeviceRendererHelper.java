/*
 * Builds the Swing view of a device widget: an image, or a vector drawing if the image data does
 * not load, with text labels arranged around it and on top of it. createRender stacks optional
 * label rows above and below a middle cell, and that cell overlays the image with three bands of
 * labels. The labels come prebuilt from createLabels, keyed by expression, so the caller can later
 * change their text in place. Mouse listeners added to the outer panel are also passed to the
 * image, and findVectorDrawingCanvas relies on the nesting built here to reach the drawing again.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.DeviceLabel;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.util.JVectorDrawingCanvas;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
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

public class DeviceRendererHelper
{
  /**
   * Label rows are taken from the labels map by each DeviceLabel's expression, so the map should
   * come from createLabels over the same label list. The outer panel uses grid rows: row 0 holds
   * TOP labels if there are any, the overlay cell comes next, and BOTTOM labels follow if there
   * are any.
   */
  public static JComponent createRender(final WDevice device, final WidgetComponentRenderer renderer, final AbstractSwingViewer viewer, Map<String, JLabel> labels, Runnable runnable) throws IOException, InterruptedException
  {
    DevicePanel panel = new DevicePanel();

    panel.setLayout(new GridBagLayout());

    // The image is created before any layout so that the tooltip listener and the overlay can both
    // refer to the same instance.
    final JComponent image = getImageComponent(device, panel, viewer, runnable);
    image.setToolTipText(device.getToolTipText());

    // This must happen before callers add mouse listeners to the panel, because DevicePanel only
    // forwards listeners once the image is known.
    panel.setImage(image);

    JPanel beforePanel = new JPanel();

    beforePanel.setLayout(new GridBagLayout());
    beforePanel.setOpaque(false);

    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weighty = 0;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.NONE;

    // Each TOP label gets its own grid row, so gridy ends up equal to the number of TOP labels.
    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.TOP)
      {
        setHorizontalAnchor(le, constraints);

        beforePanel.add(labels.get(le.getExpression()), constraints);

        constraints.gridy++;
      }
    }

    // The TOP row is added only when at least one TOP label exists, and the image cell then moves
    // down to row 1. Otherwise the image stays at row 0 and no empty row is added.
    if (constraints.gridy > 0)
    {
      constraints.gridy = 0;
      constraints.weighty = 0;
      constraints.weightx = 1;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;

      panel.add(beforePanel, constraints);

      constraints.gridy = 1;
    }

    JPanel topLabels = new JPanel(new GridBagLayout());
    topLabels.setOpaque(false);

    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.gridx = 0;
    labelConstraints.gridy = 0;
    labelConstraints.weighty = 0;
    labelConstraints.weightx = 1;
    labelConstraints.fill = GridBagConstraints.NONE;

    // TOP_OVERLAP, MIDDLE and BOTTOM_OVERLAP labels are drawn over the image, not beside it, and
    // each kind gets its own stacked sub-panel.
    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.TOP_OVERLAP)
      {
        setHorizontalAnchor(le, labelConstraints);

        topLabels.add(labels.get(le.getExpression()), labelConstraints);

        labelConstraints.gridy++;
      }
    }

    JPanel middleLabels = new JPanel(new GridBagLayout());
    middleLabels.setOpaque(false);

    labelConstraints.gridy = 0;
    labelConstraints.weighty = 0;
    labelConstraints.weightx = 1;

    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.MIDDLE)
      {
        setHorizontalAnchor(le, labelConstraints);

        middleLabels.add(labels.get(le.getExpression()), labelConstraints);

        labelConstraints.gridy++;
      }
    }

    JPanel bottomLabels = new JPanel(new GridBagLayout());
    bottomLabels.setOpaque(false);

    labelConstraints.gridy = 0;
    labelConstraints.weighty = 0;
    labelConstraints.weightx = 1;

    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.BOTTOM_OVERLAP)
      {
        setHorizontalAnchor(le, labelConstraints);

        bottomLabels.add(labels.get(le.getExpression()), labelConstraints);

        labelConstraints.gridy++;
      }
    }
    
    // The overlay panel carries the device tooltip as well, because it lies over the image and
    // would otherwise hide the image's tooltip.
    final JPanel overlapLabels = new JPanel(new GridBagLayout());
    
    // Keeps both tooltips in step with the device's toolTipText property after the view is built.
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

    labelConstraints.gridy = 0;
    // Weight 1 on each of the three bands splits the image height evenly, and the NORTH, CENTER
    // and SOUTH anchors push the bands to the top, middle and bottom.
    labelConstraints.weighty = 1;
    labelConstraints.weightx = 1;
    labelConstraints.fill = GridBagConstraints.HORIZONTAL;
    labelConstraints.anchor = GridBagConstraints.NORTH;

    overlapLabels.add(topLabels, labelConstraints);

    labelConstraints.gridy = 1;
    labelConstraints.anchor = GridBagConstraints.CENTER;

    overlapLabels.add(middleLabels, labelConstraints);

    labelConstraints.gridy = 2;
    labelConstraints.anchor = GridBagConstraints.SOUTH;

    overlapLabels.add(bottomLabels, labelConstraints);

    JPanel imagePanel = new JPanel();
    imagePanel.setOpaque(false);
    // In an OverlayLayout the child added first is painted on top, so the labels, added before the
    // image, are drawn over it.
    imagePanel.setLayout(new OverlayLayout(imagePanel));
    imagePanel.add(overlapLabels);
    imagePanel.add(image);

    // The image cell takes all spare space in both directions. Its row is 0 or 1, depending on
    // whether a TOP row was added.
    constraints.weighty = 1;
    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.BOTH;

    panel.add(imagePanel, constraints);

    JPanel afterPanel = new JPanel();

    afterPanel.setLayout(new GridBagLayout());
    afterPanel.setOpaque(false);

    labelConstraints.gridy = 0;
    labelConstraints.weighty = 0;
    labelConstraints.weightx = 1;
    labelConstraints.fill = GridBagConstraints.NONE;

    for (DeviceLabel le : device.getLabels())
    {
      if (le.getVerticalAlignment() == DeviceLabel.BOTTOM)
      {
        setHorizontalAnchor(le, labelConstraints);

        afterPanel.add(labels.get(le.getExpression()), labelConstraints);

        labelConstraints.gridy++;
      }
    }

    // labelConstraints.gridy now counts the BOTTOM labels. The row below the image is added only
    // if that count is above zero. Example: with a TOP row the image is at row 1, so this row
    // becomes 2.
    if (labelConstraints.gridy > 0)
    {
      constraints.gridy++;
      constraints.weighty = 0;
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.WEST;

      panel.add(afterPanel, constraints);
    }

    return panel;
  }

  /**
   * Sets the grid anchor from the label's horizontal alignment. Any other value leaves the anchor
   * from the previous label or setup unchanged.
   */
  private static void setHorizontalAnchor(DeviceLabel le, GridBagConstraints cs)
  {
    if (le.getHorizontalAlignment() == DeviceLabel.LEFT)
      cs.anchor = GridBagConstraints.WEST;
    else if (le.getHorizontalAlignment() == DeviceLabel.CENTER)
      cs.anchor = GridBagConstraints.CENTER;
    else if (le.getHorizontalAlignment() == DeviceLabel.RIGHT)
      cs.anchor = GridBagConstraints.EAST;
  }

  /**
   * Returns a JLabel with the raster image when the data decodes to an icon of positive height.
   * Missing or undecodable data, which gives a height of 0 or less, falls back to an SVG canvas
   * built from the device.
   */
  public static JComponent getImageComponent(final WDevice device, JComponent parent, AbstractSwingViewer viewer, Runnable runnable) throws IOException, InterruptedException
  {
    ImageIcon pic = new ImageIcon();

    if (device.getImage().getData() != null)
    {
      pic = new ImageIcon(device.getImage().getData());
    }
    if (pic.getIconHeight() <= 0)
    {
      final JSVGCanvas svg = VectorDrawingRendererHelper.getSVGComponent(device, device.getName(), runnable);
      final AffineTransform identityTransform = new AffineTransform();
      
      // Reset the rendering transform on every resize
      svg.addComponentListener(new ComponentAdapter()
      {
        @Override
        public void componentResized(ComponentEvent e)
        {
          // Setting the identity transform on each resize drops any pan or zoom that was applied
          // earlier.
          svg.setRenderingTransform(identityTransform);
        }
      });

      return svg;
    }

    JLabel label = new JLabel();

    label.setIcon(pic);

    return label;
  }

  /**
   * Each JLabel starts with its expression as text until an evaluated value replaces it. Labels
   * with the same expression share one map key, and the later label replaces the earlier one in
   * the earlier one's position.
   */
  public static Map<String, JLabel> createLabels(List<DeviceLabel> labels)
  {
    Map<String, JLabel> ret = new LinkedHashMap<String, JLabel>();

    for (DeviceLabel le : labels)
    {
      JLabel lab = new JLabel(le.getExpression());
      lab.setFont(le.getFont());
      lab.setForeground(le.getForeground());

      ret.put(le.getExpression(), lab);
    }

    return ret;
  }
  
  public static void stopSVGProcessing(JComponent component)
  {
    JVectorDrawingCanvas canvas = findVectorDrawingCanvas(component);
    
    if (canvas != null)
    {
      canvas.stopProcessing();
    }
  }
  
  /**
   * Looks only at direct children of the component and at the children of those children that are
   * JPanels. This matches the outer panel → imagePanel → canvas nesting built by createRender.
   * Returns null when no JSVGCanvas is found at that depth.
   */
  public static JVectorDrawingCanvas findVectorDrawingCanvas(JComponent component)
  {
    for (Component child : component.getComponents())
    {
      if (child instanceof JPanel)
      {
        for (Component childOfChild : ((JComponent) child).getComponents())
        {
          if (childOfChild instanceof JSVGCanvas)
          {
            return (JVectorDrawingCanvas) childOfChild;
          }
        }
      }
    }
    
    return null;
  }

  /**
   * Passes mouse listener registration through to the image as well, so a click on the image
   * reaches the same listeners as a click on the panel. Listeners added before setImage are not
   * passed on.
   */
  private final static class DevicePanel extends JPanel
  {
    private JComponent image;

    @Override
    public synchronized void addMouseListener(MouseListener l)
    {
      super.addMouseListener(l);

      if (image != null)
      {
        image.addMouseListener(l);
      }
    }

    @Override
    public synchronized void removeMouseListener(MouseListener l)
    {
      super.removeMouseListener(l);

      if (image != null)
      {
        image.removeMouseListener(l);
      }
    }

    public void setImage(JComponent image)
    {
      this.image = image;
    }
  }
}
