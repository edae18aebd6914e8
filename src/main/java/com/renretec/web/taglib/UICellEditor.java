/*
 * Command component that uses the cell editor tag's component type as its family and, by default,
 * the tag's renderer type.
 */
package com.renretec.web.taglib;

import javax.faces.component.UICommand;

public class UICellEditor extends UICommand{

	public UICellEditor() {
		super();
		setRendererType(CellEditorTag.RENDERER_TYPE);
	}

	public String getFamily() {
		return  CellEditorTag.COMPONENT_TYPE;
	}

	
	
}
