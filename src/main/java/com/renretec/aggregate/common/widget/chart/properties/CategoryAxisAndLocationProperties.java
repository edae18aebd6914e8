/*
 * Pairs a JFreeChart category axis with its axis location and exposes both to the data-table layer
 * through a shared two-field format. The axis field defaults to a converted CategoryAxis3D, and
 * the location field's format comes from the axis-location converter. Cloning copies each field
 * through CloneUtils, so original and clone do not hold the same field references.
 */
package com.renretec.aggregate.common.widget.chart.properties;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCCategoryAxis;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;

public class CategoryAxisAndLocationProperties implements Cloneable, PublicCloneable
{
	/**
	 * Built once in the static block; the field names match V_AXIS and V_LOCATION so table fields
	 * and properties line up.
	 */
	public static final TableFormat FORMAT = new TableFormat(1, 1);
	public static final String V_AXIS = "axis";
	public static final String V_LOCATION = "location";
	
	static
	{
		FORMAT.addField(FieldFormat.create(V_AXIS, FieldFormat.TABLE_FIELD, Res.get().getString("chAxis"),
				FCCategoryAxis.toTable(new CategoryAxis3D())));
		FORMAT.addField(ChartConverters.FC_AXIS_LOCATION.createFieldFormat(V_LOCATION, Res.get().getString("chLocation")));
	}
	
	protected CategoryAxis axis;
	protected AxisLocation location;
	
	public CategoryAxisAndLocationProperties()
	{
	}
	
	public CategoryAxisAndLocationProperties(CategoryAxis a, AxisLocation l)
	{
		// Chains to the empty constructor, then stores both arguments without copying; either may
		// be null.
		this();
		axis = a;
		location = l;
	}
	
	@Override
	public CategoryAxisAndLocationProperties clone()
	{
		try
		{
			CategoryAxisAndLocationProperties clone = (CategoryAxisAndLocationProperties)super.clone();
			clone.axis = CloneUtils.genericClone(axis);
			// Both fields are cloned one by one after the shallow super.clone, so a later change
			// to the clone's axis or location leaves the original untouched.
			clone.location = CloneUtils.genericClone(location);
			return clone;
		} catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	public CategoryAxis getAxis()
	{
		return axis;
	}
	
	public void setAxis(CategoryAxis axis)
	{
		this.axis = axis;
	}
	
	public AxisLocation getLocation()
	{
		return location;
	}
	
	public void setLocation(AxisLocation location)
	{
		this.location = location;
	}
	
}
