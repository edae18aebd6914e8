/*
 * Pairs a JFreeChart category marker with the rendering layer it is drawn on and describes both
 * through a shared format. The marker field defaults to an empty-key CategoryMarker converted with
 * FCCategoryMarker's format, and the layer field's format comes from the layer converter. Cloning
 * deep-copies both values through CloneUtils.
 */
package com.renretec.aggregate.common.widget.chart.properties;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCCategoryMarker;

import org.jfree.chart.plot.CategoryMarker;
import org.jfree.ui.Layer;

public class CategoryMarkerProperties implements Cloneable, PublicCloneable
{
	public static final TableFormat FORMAT = new TableFormat(1, 1);
	public static final String VF_MARKER = "marker";
	public static final String VF_LAYER = "layer";
	
	static
	{
		FORMAT.addField(FieldFormat.create(VF_MARKER, FieldFormat.TABLE_FIELD, Res.get().getString("chMarker"),
				FCCategoryMarker.toTable(new CategoryMarker(""), FCCategoryMarker.FORMAT)));
		FORMAT.addField(ChartConverters.FC_LAYER.createFieldFormat(VF_LAYER, Res.get().getString("chLayer")));
	}
	
	private CategoryMarker marker;
	private Layer layer;
	
	public CategoryMarkerProperties()
	{
	}
	
	public CategoryMarkerProperties(CategoryMarker m, Layer l)
	{
		// The values are stored as given; nothing checks them against each other or for null.
		this();
		marker = m;
		layer = l;
	}
	
	@Override
	public CategoryMarkerProperties clone()
	{
		try
		{
			CategoryMarkerProperties clone = (CategoryMarkerProperties)super.clone();
			clone.marker = CloneUtils.genericClone(marker);
			// Each field is cloned after super.clone, which only copied references.
			clone.layer = CloneUtils.genericClone(layer);
			return clone;
		} catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	public CategoryMarker getMarker()
	{
		return marker;
	}
	
	public void setMarker(CategoryMarker marker)
	{
		this.marker = marker;
	}
	
	public Layer getLayer()
	{
		return layer;
	}
	
	public void setLayer(Layer layer)
	{
		this.layer = layer;
	}
}
