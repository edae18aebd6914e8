/*
 * Holds the item label positions used for positive and for negative values and registers a
 * ChartFormatConverter for this class when it is first loaded. Both format fields start from the
 * same default, a converted ItemLabelPosition built with its no-argument constructor. Cloning
 * copies both positions through CloneUtils.
 */
package com.renretec.aggregate.common.widget.chart.properties;

import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.ChartFormatConverter;
import com.renretec.aggregate.common.widget.chart.converters.FCItemLabelPosition;

import org.jfree.chart.labels.ItemLabelPosition;

/**
 * Item label position container
 * 
 */
public class ItemLabelPositionProperties implements Cloneable, PublicCloneable
{
	/**
	 * Two table fields, one per sign, filled in the static block below.
	 */
	public static final TableFormat FORMAT = new TableFormat(1, 1);
	
	private ItemLabelPosition positiveItemLabelPosition;
	private ItemLabelPosition negativeItemLabelPosition;
	
	static
	{
		// One default table object is built here and used for both fields.
		Object def = FCItemLabelPosition.toTable(new ItemLabelPosition(), null);
		FORMAT.addField(FieldFormat.TABLE_FIELD, "positiveItemLabelPosition", Res.get()
				.getString("chPositiveItemLabelPosition"), def, true);
		FORMAT.addField(FieldFormat.TABLE_FIELD, "negativeItemLabelPosition", Res.get()
				.getString("chNegativeItemLabelPosition"), def, true);
		
		// Registration runs in the static initializer, so DataTableConversion knows this class
		// only after the class has been loaded.
		DataTableConversion.registerFormatConverter(new ChartFormatConverter(ItemLabelPositionProperties.class, FORMAT));
	}
	
	public ItemLabelPositionProperties()
	{
	}
	
	/**
	 * The positive and negative positions are stored as given and are not copied.
	 */
	public ItemLabelPositionProperties(ItemLabelPosition positiveItemLabelPositionFallback,
			ItemLabelPosition negativeItemLabelPositionFallback)
	{
		this();
		this.positiveItemLabelPosition = positiveItemLabelPositionFallback;
		this.negativeItemLabelPosition = negativeItemLabelPositionFallback;
	}
	
	@Override
	public ItemLabelPositionProperties clone()
	{
		try
		{
			ItemLabelPositionProperties clone = (ItemLabelPositionProperties)super.clone();
			clone.positiveItemLabelPosition = CloneUtils.genericClone(positiveItemLabelPosition);
			// Positive and negative positions are cloned separately, so changing one in the clone
			// affects neither the other field nor the original.
			clone.negativeItemLabelPosition = CloneUtils.genericClone(negativeItemLabelPosition);
			return clone;
		} catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	public ItemLabelPosition getPositiveItemLabelPosition()
	{
		return positiveItemLabelPosition;
	}
	
	public void setPositiveItemLabelPosition(ItemLabelPosition positiveItemLabelPosition)
	{
		this.positiveItemLabelPosition = positiveItemLabelPosition;
	}
	
	public ItemLabelPosition getNegativeItemLabelPosition()
	{
		return negativeItemLabelPosition;
	}
	
	public void setNegativeItemLabelPosition(ItemLabelPosition negativeItemLabelPosition)
	{
		this.negativeItemLabelPosition = negativeItemLabelPosition;
	}
	
}
