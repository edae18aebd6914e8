/*
 * Shows an event level number as its EventLevel name, next to an icon whose resource id is
 * "el_level_" plus the level. Level 3, for example, uses "el_level_3". Both methods convert the
 * value to an int first.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.Util;

import javax.swing.Icon;

public class EventLevelRenderer extends TextAndIconRenderer
{

    @Override
    public Icon getIcon(Object value)
    {
        return ResourceManager.getImageIcon("el_level_"+String.valueOf(Util.convertToNumber(value, false, false).intValue()));
    }

    @Override
    public String getText(Object value)
    {
        return EventLevel.getName(Util.convertToNumber(value, false, false).intValue());
    }
}
