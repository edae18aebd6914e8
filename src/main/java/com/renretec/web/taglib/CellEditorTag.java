/*
 * JSP tag that names the cell editor's component type and renderer type; UICellEditor reads both
 * constants.
 */
package com.renretec.web.taglib;

import javax.faces.webapp.UIComponentELTag;

public class CellEditorTag extends UIComponentELTag{

    public static final String COMPONENT_TYPE="com.renretec.web.taglib.CellEditor";
    public static final String RENDERER_TYPE="com.renretec.web.taglib.CellEditorRenderer";

	public String getComponentType() {
		return COMPONENT_TYPE;
	}

	public String getRendererType() {
		return RENDERER_TYPE;
	}

}
