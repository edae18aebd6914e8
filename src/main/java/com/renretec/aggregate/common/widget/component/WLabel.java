/*
 * Defines a label text widget that adds horizontal and vertical alignment, an icon, a separate
 * icon for the disabled state, and the gap between icon and text. Each setter stores the new value
 * and fires a property change. The alignment events use literal names, while the icon events use
 * the V_ constants.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.context.WLabelContext;

public class WLabel extends WTextComponent
{
	public static final String V_ICON = "icon";
	public static final String V_DISABLED_ICON = "disabledIcon";
	public static final String V_ICON_TEXT_GAP = "iconTextGap";
	
	private int horizontalAlignment;
	private int verticalAlignment;
	private Data icon;
	/**
	 * The default gap between icon and text is 4.
	 */
	private int iconTextGap = 4;
	private Data disabledIcon;
	
	public WLabel(String name)
	{
		super(name, "label", WLabelContext.class, Cres.get().getString("wLabel"), "gb_component_label", "ls_widgets_label");
	}

	public int getVerticalAlignment()
	{
		return verticalAlignment;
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

	public void setVerticalAlignment(int verticalAlignment)
	{
		int oldVA = this.verticalAlignment;
		this.verticalAlignment = verticalAlignment;
		firePropertyChange("verticalAlignment", oldVA, verticalAlignment);
	}

	public void setIcon(Data icon)
	{
		Data oldIcon = this.icon;
		this.icon = icon;
		firePropertyChange(V_ICON, oldIcon, icon);
	}

	public Data getIcon()
	{
		return icon;
	}
	
	public int getIconTextGap()
	{
		return iconTextGap;
	}
	
	public void setIconTextGap(int iconTextGap)
	{
		Object o = this.iconTextGap;
		this.iconTextGap = iconTextGap;
		// The new value sent is the field just assigned, which equals the argument.
		firePropertyChange(V_ICON_TEXT_GAP, o, this.iconTextGap);
	}

	public void setDisabledIcon(Data disabledIcon)
	{
		Data olddisabledIcon = this.disabledIcon;
		this.disabledIcon = disabledIcon;
		firePropertyChange(V_DISABLED_ICON, olddisabledIcon, disabledIcon);
	}

	public Data getDisabledIcon()
	{
		return disabledIcon;
	}	

	@Override
	public WLabel clone()
	{
		// A plain cast is enough because nothing in this class needs its own copy step.
		return (WLabel) super.clone();
	}
}
