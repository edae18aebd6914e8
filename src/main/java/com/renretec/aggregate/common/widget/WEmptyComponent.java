/*
 * A placeholder widget component built with "empty" for both identifying strings and no other
 * settings. By default it sits in a single grid cell, fills that cell, and takes no extra space.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;

import java.awt.GridBagConstraints;

public class WEmptyComponent extends WAbstractComponent
{

    public WEmptyComponent()
    {
        super("empty", "empty", null, null, null, null);
    }

    @Override
    public boolean isBasic()
    {
        return false;
    }

    @Override
    public WEmptyComponent clone()
    {
        return (WEmptyComponent) super.clone();
    }

    @Override
    public WGridConstraints getDefaultGridConstrains()
    {
        WGridConstraints defaultC = new WGridConstraints();
        defaultC.setGridx(0);
        defaultC.setGridy(0);
        defaultC.setFill(GridBagConstraints.BOTH);
        defaultC.setGridheight(1);
        defaultC.setGridwidth(1);
        // With zero weights, a GridBag container gives this cell none of its spare width or height
        // when it grows.
        defaultC.setWeightx(0);
        defaultC.setWeighty(0);
        return defaultC;
    }
}
