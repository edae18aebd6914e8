/*
 * Links the Swing toggle buttons of a named group into one Swing ButtonGroup, while the group
 * itself renders as an empty label. The group is built lazily from the renders of the toggle
 * buttons registered under the group's name. It is checked again whenever the selected button or
 * value changes, either through the component's own property listener or through
 * componentPropertyChanged. Rebuilding calls createButtonGroup, which applies the component's
 * selection to the Swing buttons again.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WButtonGroupContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

public class ButtonGroupSwingRenderer extends DefaultSwingComponentRenderer<WButtonGroup, WButtonGroupContext, JLabel, SwingRendererSupport>
{
	private ButtonGroup buttonGroup;
	
	public ButtonGroupSwingRenderer(WButtonGroupContext compContext, AbstractSwingWidgetEngine engine)
	{
		super((WAbstractContext) compContext, engine);
		getComponent().addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (evt.getPropertyName().equals("selectedValue"))
					reviewButtonGroup(getEngine().getViewer(), getComponentContext(), buttonGroup);
			}
		});
	}
	
	@Override
	public JLabel createRender()
	{
		// Called only to build the group as a side effect; the label itself shows nothing.
		getButtonGroup();
		return new JLabel();
	}
	
	public ButtonGroup getButtonGroup()
	{
		// If createButtonGroup returns null the field stays null, so a later call tries again once
		// every button has a renderer.
		if (buttonGroup == null)
			buttonGroup = createButtonGroup(getEngine().getViewer(), getComponentContext());
		return buttonGroup;
	}
	
    @Override
    public void componentPropertyChanged(String prop)
    {
    	if (prop.equals("selectedButton") || prop.equals("selectedValue"))
    		reviewButtonGroup(getEngine().getViewer(), getComponentContext(), buttonGroup);
    	super.componentPropertyChanged(prop);
    }
	
	public static void reviewButtonGroup(AbstractSwingViewer viewer, WButtonGroupContext compContext, ButtonGroup buttonGroup)
	{
		if (buttonGroup == null)
			return;
		String seltd = compContext.getComponent().getSelectedButton();
		// Rebuilds when a button is named as selected but no Swing button is selected, and that
		// button's value equals the selected value (two nulls count as equal).
		if (seltd != null && ((buttonGroup.getSelection() == null) || (buttonGroup.getSelection().getSelectedObjects() == null) || (buttonGroup.getSelection().getSelectedObjects().length == 0)))
		{
			WComponentContext butC = viewer.getComponentContextByName(seltd);
			if (butC != null)
			{
				WToggleButton but = (WToggleButton)butC.getComponent();
				Object sv = compContext.getComponent().getSelectedValue();
				if (seltd != null && (but.getValue() == null ? sv == null : but.getValue().equals(sv)))
				{
					buttonGroup = createButtonGroup(viewer, compContext);
					return;
				}
			}
		}
		// With no selected button, createButtonGroup clears the Swing selection.
		if (seltd == null)
			buttonGroup = createButtonGroup(viewer, compContext);
		if (buttonGroup == null)
			return;
		for (WToggleButton tb : WidgetUtils.getToggleButtonsForGroup(compContext.getWidget(), compContext.getName()))
		{
			boolean present = false;
			Enumeration<AbstractButton> en = buttonGroup.getElements();
			while (en.hasMoreElements())
			{
				AbstractButton ab = en.nextElement();
				// Buttons are matched by text, so a toggle button whose text is absent from the
				// group causes a rebuild.
				if (ab.getText().equals(tb.getText()))
				{
					present = true;
					break;
				}
			}
			if (!present)
			{
				buttonGroup = createButtonGroup(viewer, compContext);
				return;
			}
		}
	}
	
	public static ButtonGroup createButtonGroup(AbstractSwingViewer viewer, WButtonGroupContext bg)
	{
		ButtonGroup buttonGroup = new ButtonGroup();
		boolean empty = true;
		for (WToggleButton tb : WidgetUtils.getToggleButtonsForGroup(bg.getWidget(), bg.getName()))
		{
			WidgetComponentRenderer renderer = viewer.getComponentRenderer(tb.getName());
			if (renderer == null)
			{
				// If any button has no renderer yet, the whole group is dropped and null is
				// returned.
				return null;
			}
			JToggleButton jtb = (JToggleButton)renderer.getRender();
			buttonGroup.add(jtb);
			if (bg.getComponent().getSelectedButton() != null && bg.getComponent().getSelectedButton().equals(tb.getName()))
			{
				buttonGroup.setSelected(jtb.getModel(), true);
				empty = false;
			}
		}
		// Example: with buttons a and b and selectedButton b, b's model is selected. With
		// selectedButton null, or naming no member, empty stays true and the selection is cleared.
		if (empty)
			buttonGroup.clearSelection();
		return buttonGroup;
	}
}
