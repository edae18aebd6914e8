/*
 * Ties split panel widgets to the editor renderer base, with SplitPanelEditableComponent as the
 * editable type and JPanel as the render type; the constructor only forwards the builder and
 * context.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.SplitPanelEditableComponent;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WSplitPanelContext;

import javax.swing.JPanel;

/**
 * Split panel editor whose rendered panel is the editable component itself.
 */
public class SplitPanelEditorRenderer extends AbstractEditorRenderer<WSplitPanel, WSplitPanelContext, SplitPanelEditableComponent, JPanel>
{
	public SplitPanelEditorRenderer(GUIBuilder guiBuilder, WSplitPanelContext sp)
	{
		super(guiBuilder, sp);
	}

	@Override
	public JPanel createRender()
	{
		// No wrapper is built here, so any change to the editable panel shows directly in the
		// render.
		return getEditableComponent();
	}
}
