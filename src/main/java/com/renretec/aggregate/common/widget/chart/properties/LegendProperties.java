/*
 * Holds the legend shape, text font and text paint, each described by a nullable table field whose
 * default comes from the matching AbstractRenderer default constant. No constructor sets a value,
 * so all three start null until a setter is called. Cloning copies each value through CloneUtils.
 */
package com.renretec.aggregate.common.widget.chart.properties;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;

import org.jfree.chart.renderer.AbstractRenderer;

public class LegendProperties implements Cloneable, PublicCloneable
{
	public static final TableFormat FORMAT = new TableFormat(1, 1);
	
	static
	{
		// setNullable(true) on each field lets a table carry no shape, paint or font.
		FORMAT.addField(FieldFormat.create("shape", FieldFormat.TABLE_FIELD, Res.get().getString("chShape"),
				FCShape.toTable(AbstractRenderer.DEFAULT_SHAPE)).setNullable(true));
		
		FORMAT.addField(FieldFormat.create("paint", FieldFormat.TABLE_FIELD, Res.get().getString("chTextPaint"),
				FCPaint.createTable(AbstractRenderer.DEFAULT_VALUE_LABEL_PAINT)).setNullable(true));
		
		FORMAT.addField(FieldFormat.create("font", FieldFormat.TABLE_FIELD, Res.get().getString("chTextFont"),
				FCFont.createTable(AbstractRenderer.DEFAULT_VALUE_LABEL_FONT)).setNullable(true));
	}
	
	/**
	 * Null until setShape runs.
	 */
	private Shape shape;
	private Font font;
	private Paint paint;
	
	public Shape getShape()
	{
		return shape;
	}
	
	public void setShape(Shape shape)
	{
		this.shape = shape;
	}
	
	public Font getFont()
	{
		return font;
	}
	
	public void setFont(Font font)
	{
		this.font = font;
	}
	
	public Paint getPaint()
	{
		return paint;
	}
	
	public void setPaint(Paint paint)
	{
		this.paint = paint;
	}
	
	@Override
	public LegendProperties clone()
	{
		try
		{
			LegendProperties clone = (LegendProperties)super.clone();
			// Right after super.clone, clone.shape still refers to the original's shape, so this
			// replaces it with a copy of that value; the same holds for font and paint.
			clone.shape = CloneUtils.genericClone(clone.shape);
			clone.font = CloneUtils.genericClone(clone.font);
			clone.paint = CloneUtils.genericClone(clone.paint);
			return clone;
		} catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
