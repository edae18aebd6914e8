/*
 * Widget component wrapping a JFreeChart CompassPlot together with a list of needles and a list of
 * single-value datasets. A new instance is 200 by 200 with one dataset at 45.0 and one needle.
 * Each setter fires a property change carrying the old and new object. clone deep-copies all three
 * fields so a copy shares no plot, needle or dataset with the original.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import org.jfree.chart.plot.CompassPlot;
import org.jfree.data.general.DefaultValueDataset;

public class WCompass extends WAbstractComponent
{
  private CompassPlot plot;
  /**
   * Getters hand out these live lists, so callers that add to or remove from them directly fire no
   * property change.
   */
  private List<CompassNeedle> needles = new LinkedList<CompassNeedle>();
  private List<DefaultValueDataset> datasets = new LinkedList<DefaultValueDataset>();

  public WCompass(String name)
  {
    super(name, "compass", WCompassContext.class, (Cres.get().getString("wCompass")),
        "gb_component_compass", "ls_widgets_compass");
    setWidth(200);
    setHeight(200);
    // Index 0 of this list is the row that WCompassContext writes bound values into when a binding
    // targets row 0.
    datasets.add(new DefaultValueDataset(45.0d));
    plot = new CompassPlot();
    plot.setRosePaint(Color.RED);
    plot.setRoseHighlightPaint(Color.GRAY);
    plot.setRoseCenterPaint(Color.WHITE);
    plot.setDrawBorder(false);
    needles.add(new CompassNeedle());
  }

  public CompassPlot getPlot()
  {
    return plot;
  }

  public void setPlot(CompassPlot plot)
  {
    Object old = this.plot;
    this.plot = plot;
    firePropertyChange("plot", old, plot);
  }

  public List<DefaultValueDataset> getDatasets()
  {
    return datasets;
  }

  public void setDatasets(List<DefaultValueDataset> datasets)
  {
    Object old = this.datasets;
    this.datasets = datasets;
    firePropertyChange("datasets", old, datasets);
  }

  public List<CompassNeedle> getNeedles()
  {
    return needles;
  }

  public void setNeedles(List<CompassNeedle> needles)
  {
    Object old = this.needles;
    this.needles = needles;
    firePropertyChange("needles", old, needles);
  }
  
  @Override
  public WCompass clone()
  {
    try
    {
      // super.clone copies field references only, so the plot and both lists are replaced below to
      // stop the copy and the original from sharing them.
      WCompass clone = (WCompass)super.clone();
      clone.plot = (CompassPlot)plot.clone();
      clone.needles = CloneUtils.deepClone(needles);
      clone.datasets = CloneUtils.deepClone(datasets);
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

}
