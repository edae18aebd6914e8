/*
 * Holds one JFreeChart category annotation and describes it to the data-table layer through a
 * format whose single table field defaults to a text annotation. Cloning copies the annotation
 * through CloneUtils, so the clone does not share the annotation reference returned by the getter.
 */
package com.renretec.aggregate.common.widget.chart.properties;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.PublicCloneable;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.FCCategoryAnnotation;

import org.jfree.chart.annotations.CategoryAnnotation;
import org.jfree.chart.annotations.CategoryTextAnnotation;

/**
 * Chart annotation container.
 * 
 */
public class CategoryAnnotationProperties implements Cloneable, PublicCloneable
{
	
	public static final String V_ANNOTATION = "annotation";
	
	/**
	 * Filled once by the static block below; every instance shares this format.
	 */
	public static final TableFormat FORMAT = new TableFormat(1, 1);
	
	static
	{
		// Default value is a text annotation with localized text, an empty category and value 0,
		// converted to a table by FCCategoryAnnotation.
		Object def = FCCategoryAnnotation.toTable(new CategoryTextAnnotation(Cres.get().getString("text"), "", 0));
		FORMAT.addField(FieldFormat.create(V_ANNOTATION, FieldFormat.TABLE_FIELD, Res.get().getString("chAnnotation"), def));
	}
	
	protected CategoryAnnotation annotation;
	
	public CategoryAnnotationProperties()
	{
	}
	
	/**
	 * Stores the given annotation as-is; the no-argument constructor leaves it null.
	 */
	public CategoryAnnotationProperties(CategoryAnnotation annotation)
	{
		this.annotation = annotation;
	}
	
	@Override
	public CategoryAnnotationProperties clone()
	{
		try
		{
			CategoryAnnotationProperties clone = (CategoryAnnotationProperties)super.clone();
			// super.clone copies only the reference, so the annotation is cloned separately; a
			// null annotation is passed to CloneUtils unchanged by this code.
			clone.annotation = CloneUtils.genericClone(annotation);
			return clone;
		} catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so super.clone does not throw here; the wrap only
			// satisfies the checked exception.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	public CategoryAnnotation getAnnotation()
	{
		return annotation;
	}
	
	public void setAnnotation(CategoryAnnotation annotation)
	{
		this.annotation = annotation;
	}
}
