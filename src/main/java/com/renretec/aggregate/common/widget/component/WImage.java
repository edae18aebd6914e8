/*
 * Defines an image widget that holds alignment values, an insertion-ordered map from string ids to
 * image data, and an expression string. The constructor seeds the map with a single IMAGE1_ID
 * entry holding null data. It sets the expression to that id wrapped in single quotes, "'image1'",
 * so a new widget's expression names its only entry. Setters fire property changes, and clone()
 * deep-copies the map.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.widget.context.WImageContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class WImage extends WAbstractComponent
{
	public static final String IMAGE1_ID = "image1";

	private int horizontalAlignment;
	private int verticalAlignment;
	/**
	 * A LinkedHashMap keeps entries in insertion order. setImageTable replaces this map with the
	 * caller's map without copying it.
	 */
	private Map<String, Data> imageTable = new LinkedHashMap<String, Data>();
	private String expression;

	public WImage(String name)
	{
		super(name, "image", WImageContext.class, Cres.get().getString("wImage"), "gb_component_image", "ls_widgets_image");
		
		// Routes the initial table and expression through the setters, so property-change events
		// fire during construction. The entry's null value is kept as a placeholder.
		Map<String, Data> imageTable = new LinkedHashMap<String, Data>(); 
		imageTable.put(IMAGE1_ID, null);
		setImageTable(imageTable); 
		setExpression("'" + IMAGE1_ID + "'"); 
	}

	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		String oldExpression = this.expression;
		this.expression = expression;
		firePropertyChange("expression", oldExpression, expression);
	}

	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int horizontalAlignment)
	{
		int oldHA = this.horizontalAlignment;
		this.horizontalAlignment = horizontalAlignment;
		firePropertyChange("horizontalAlignment", oldHA, horizontalAlignment);
	}

	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	public void setVerticalAlignment(int verticalAlignment)
	{
		int oldSA = this.verticalAlignment;
		this.verticalAlignment = verticalAlignment;
		firePropertyChange("verticalAlignment", oldSA, verticalAlignment);
	}

	public Map<String, Data> getImageTable()
	{
		return imageTable;
	}

	public void setImageTable(Map<String, Data> imageTable)
	{
		Map<String, Data> oldIT = this.imageTable;
		this.imageTable = imageTable;
		firePropertyChange("imageTable", oldIT, imageTable);
	}
	
	@Override
	public WImage clone()
	{
		WImage clone = (WImage) super.clone();
		// Deep-copies the table so the clone and the original do not share the image entries.
		clone.imageTable = CloneUtils.deepClone(imageTable);
		return clone;
	}	
}
