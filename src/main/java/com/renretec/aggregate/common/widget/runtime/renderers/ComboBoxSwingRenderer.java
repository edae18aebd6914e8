/*
 * Renders a combo box component as a Swing JComboBox whose entries are the display strings of the
 * component's options map, while the component's selectedItem holds the matching key. User choices
 * flow back by mapping the chosen string to its key. Component changes flow forward through
 * comboBoxPropertyChanged, with the listener detached meanwhile so that a programmatic selection
 * is not written back. The listener is attached only in interactive mode.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComboBoxContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ComboBoxSwingRenderer extends DefaultSwingComponentRenderer<WComboBox, WComboBoxContext, JComboBox, SwingRendererSupport>
{
	private final ActionListener listener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			WComboBoxContext cbContext = getComponentContext();
			JComboBox jcb = getRender();
			ComboBoxModel model = jcb.getModel();
			if (model.getSelectedItem() != null)
			{
				// True only when the source's class is JComboBox itself or one of its
				// superclasses.
				if (e.getSource().getClass().isAssignableFrom(JComboBox.class))
				{
					// Finds the key whose display string equals the chosen text. With options
					// 1→One and 2→Two, choosing Two sets selectedItem to 2.
					for (Object key : cbContext.getComponent().getOptions().keySet())
					{
						if (model.getSelectedItem().toString().equals(cbContext.getComponent().getOptions().get(key)))
						{
							try
							{
								cbContext.setVariable("selectedItem", key);
							}
							catch (ContextException ex)
							{
								cbContext.fireExceptionEvent(MessageFormat.format(Res.get().getString("errComponentChangingProperty"), "selectedItem", cbContext.getName()), ex);
							}
							return;
						}
					}
					// Typed text that matches no option is stored as the key itself, but only for
					// an editable combo; otherwise nothing is written.
					if (cbContext.getComponent().getEditable())
					{
						try
						{
							Object key = model.getSelectedItem();
							cbContext.setVariable("selectedItem", key);
						}
						catch (ContextException ex)
						{
							cbContext.fireExceptionEvent(MessageFormat.format(Res.get().getString("errComponentChangingProperty"), "selectedItem", cbContext.getName()), ex);
						}
						return;
					}
				}
			}
		}
	};
	
	private JComboBox comboBox;
	
	public ComboBoxSwingRenderer(WComboBoxContext combo, AbstractSwingWidgetEngine engine)
	{
		super((WAbstractContext) combo, engine);
	}
	
	@Override
	public void componentPropertyChanged(String prop)
	{
		// The options filled in select the first one: that is no choice of the user's to write back
		getRender().removeActionListener(listener);
		comboBoxPropertyChanged(getComponentContext(), prop, getRender());
		if (getRendererSupport().isInteractive())
		{
			getRender().addActionListener(listener);
		}
		super.componentPropertyChanged(prop);
	}
	
	@Override
	public JComboBox createRender()
	{
		if (comboBox != null)
		{
			comboBox.removeActionListener(listener);
		}
		
		WComboBoxContext cbContext = getComponentContext();
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		fillModelWithOptions(model, cbContext);
		comboBox = new JComboBox(model);
		comboBox.setMaximumRowCount(cbContext.getComponent().getMaximumRowCount());
		comboBox.setEditable(cbContext.getComponent().getEditable());
		// Selects the display string for the current key; a key with no option selects null.
		comboBox.getModel().setSelectedItem(cbContext.getComponent().getOptions().get(cbContext.getComponent().getSelectedItem()));
		
		if (getRendererSupport().isInteractive())
		{
			comboBox.addActionListener(listener);
		}
		
		return comboBox;
	}
	
	@Override
	public void stop()
	{
		getRender().removeActionListener(listener);
		super.stop();
	}
	
	public static void fillModelWithOptions(DefaultComboBoxModel model, WComboBoxContext comboContext)
	{
		// Clears the model first, so refilling never duplicates entries. Entries follow the key
		// iteration order of the options map.
		model.removeAllElements();
		for (Object opt : comboContext.getComponent().getOptions().keySet())
		{
			model.addElement(comboContext.getComponent().getOptions().get(opt));
		}
	}
	
	public static void comboBoxPropertyChanged(WComboBoxContext cbContext, String prop, JComboBox comboBox)
	{
		// Only these two properties affect the model or the selection. For options, the model is
		// refilled before the lookup so that the new map is used.
		if (!prop.equals("options") && !prop.equals("selectedItem"))
			return;
		Object selectedItem = cbContext.getComponent().getSelectedItem();
		if (prop.equals("options"))
		{
			fillModelWithOptions((DefaultComboBoxModel)comboBox.getModel(), cbContext);
		}
		Map<Object, String> options = cbContext.getComponent().getOptions();
		String string = options.get(selectedItem);
		Object jSelectedItem = comboBox.getModel().getSelectedItem();
		// Example: key 2 with options 1→One and 2→Two sets Two unless Two is already shown. A key
		// with no option writes null only if something is shown or the combo is editable.
		if (string == null)
		{
			if (jSelectedItem != null || comboBox.isEditable())
				comboBox.getModel().setSelectedItem(string);
		}
		else
		{
			if (jSelectedItem == null || !jSelectedItem.toString().equals(string))
				comboBox.getModel().setSelectedItem(string);
		}
	}
}
