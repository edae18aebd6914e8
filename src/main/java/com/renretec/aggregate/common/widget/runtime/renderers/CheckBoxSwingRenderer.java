/*
 * Builds a JCheckBox that shows the WCheckBox's text and selection. In interactive mode it copies
 * each click's state back into the component. createRender and stop both take the listener off the
 * current box, so only the most recently built box writes back.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WCheckBoxContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class CheckBoxSwingRenderer extends DefaultSwingComponentRenderer<WCheckBox, WCheckBoxContext, JCheckBox, SwingRendererSupport>
{
	/**
	 * Copies the Swing check state into the component on every click. It is attached only in
	 * interactive mode.
	 */
	private ActionListener listener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Reads the checkBox field when the click arrives, so it refers to the box built by
			// the latest createRender.
			getComponentContext().getComponent().setSelected(checkBox.isSelected());
		}
	};
	
	/**
	 * Holds the most recent box from createRender and is replaced on each call.
	 */
	private JCheckBox checkBox;
	
	public CheckBoxSwingRenderer(WCheckBoxContext cb, AbstractSwingWidgetEngine engine)
	{
		super((WAbstractContext) cb, engine);
	}
	
	@Override
	public JCheckBox createRender()
	{
		// Detach from the previous check box so it can no longer overwrite the selection.
		if (getRendererSupport().isInteractive() && checkBox != null)
		{
			checkBox.removeActionListener(listener);
		}
		
		checkBox = new JCheckBox();
		checkBox.setText(getComponentContext().getComponent().getText());
		checkBox.setSelected(getComponentContext().getComponent().isSelected());
		
		if (getRendererSupport().isInteractive())
		{
			checkBox.addActionListener(listener);
		}
		
		return checkBox;
	}
	
	@Override
	public void stop()
	{
		// The null check covers a stop before any createRender.
		if (getRendererSupport().isInteractive() && checkBox != null)
		{
			checkBox.removeActionListener(listener);
		}
		
		super.stop();
	}
}
