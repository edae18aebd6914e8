/*
 * Renders a button component as a Swing JButton, copying its text, alignment, margin, focus
 * painting, content fill and icons. In interactive mode one action listener fires the component's
 * button actions and then its click event. Any exception from either is reported as an exception
 * event naming the component instead of being propagated. Because createRender builds a new button
 * each time, the listener is taken off the previous button first, and removed again in stop.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WButtonContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class ButtonSwingRenderer extends DefaultSwingComponentRenderer<WButton, WButtonContext, JButton, SwingRendererSupport>
{
	private final ActionListener listener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// Button actions run before the click event, so a failure in the actions skips the
				// click event.
				getComponentContext().fireButtonActions();
				getComponentContext().fireClickEvent(e);
			}
			catch (Exception ex)
			{
				getComponentContext().fireExceptionEvent(Res.get().getString("errFailedFireButtonEvents") + ": " + getComponentContext().getName(), ex);
			}
		}
	};
	
	private JButton objectButton;
	
	public ButtonSwingRenderer(WButtonContext compContext, AbstractSwingWidgetEngine engine)
	{
		super((WAbstractContext) compContext, engine);
	}
	
	@Override
	public JButton createRender()
	{
		if (getRendererSupport().isInteractive() && objectButton != null)
		{
			objectButton.removeActionListener(listener);
		}
		
		WButton wButton = getComponentContext().getComponent();
		objectButton = new JButton(wButton.getText());
		objectButton.setHorizontalAlignment(wButton.getHorizontalAlignment());
		objectButton.setVerticalAlignment(wButton.getVerticalAlignment());
		objectButton.setMargin(wButton.getMargin());
		objectButton.setFocusPainted(wButton.isFocusPainted());
		objectButton.setContentAreaFilled(wButton.isContentAreaFilled());
		
		setupIcons(objectButton, wButton);
		
		if (getRendererSupport().isInteractive())
		{
			objectButton.addActionListener(listener);
		}
		
		return objectButton;
	}
	
	@Override
	public void stop()
	{
		if (getRendererSupport().isInteractive() && objectButton != null)
		{
			objectButton.removeActionListener(listener);
		}
		
		super.stop();
	}
	
	/**
	 * Converts each of the five icon slots from its Data bytes to an ImageIcon. A missing Data, or
	 * one with null bytes, clears that slot instead of keeping an older icon. It accepts any
	 * AbstractButton, not only a JButton.
	 */
	public static void setupIcons(AbstractButton jButton, WButton wButton)
	{
		Data icon = wButton.getIcon();
		jButton.setIcon(icon == null || icon.getData() == null ? null : new ImageIcon(icon.getData()));
		
		icon = wButton.getRolloverIcon();
		jButton.setRolloverIcon(icon == null || icon.getData() == null ? null : new ImageIcon(icon.getData()));
		
		icon = wButton.getPressedIcon();
		jButton.setPressedIcon(icon == null || icon.getData() == null ? null : new ImageIcon(icon.getData()));
		
		icon = wButton.getDisabledIcon();
		jButton.setDisabledIcon(icon == null || icon.getData() == null ? null : new ImageIcon(icon.getData()));
		
		icon = wButton.getSelectedIcon();
		jButton.setSelectedIcon(icon == null || icon.getData() == null ? null : new ImageIcon(icon.getData()));
		
		jButton.setIconTextGap(wButton.getIconTextGap());
	}
	
	@Override
	public void componentPropertyChanged(String property)
	{
		// Icon changes are applied in place on the existing button and followed by renderChanged.
		// Every other property goes to the default handling.
		if (WidgetComponentRendererUtilities.isIconProperty(property))
		{
			setupIcons(getRender(), getComponent());
			getRendererSupport().renderChanged();
		}
		else
		{
			super.componentPropertyChanged(property);
		}
	}
	
}
