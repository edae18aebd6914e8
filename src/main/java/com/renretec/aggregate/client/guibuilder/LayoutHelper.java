/*
 * Declares the layout-specific operations the GUI builder relies on for a container layout: hooks
 * around a drag, offset calculation for a point within a group, z-order and default-size
 * adjustment, creation of the editable container renderer, and handling of start coordinates.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.AbstractContainerEditableComponent;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.awt.Container;
import java.awt.Point;
import java.awt.dnd.DragSourceDropEvent;

public interface LayoutHelper {

    void dragDropEnd(DragSourceDropEvent e);

    void beforeDrag();

    Point calculateDiff(WComponent widgetComponent, int x, int y, WContainer group);

    void setZOrderForChildComponent(WComponentContext ctx, WComponent child, WConstraints constraints);

    void changeContainerDefaultSize(WComponent component);

    AbstractContainerEditableComponent createContainerEditableComponent(GUIBuilder guiBuilder, WContainerContext<WComponentContext, WContainer> context);

    /**
     * Declared to throw ContextException, so callers must handle a failure while resolving the
     * component context.
     */
    void handleStartCoordinates(Container editableComponent, int x, int y, WComponentContext componentContext) throws ContextException;

}
