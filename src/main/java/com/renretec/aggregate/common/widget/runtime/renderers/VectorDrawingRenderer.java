package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.context.WVectorDrawingContext;
import com.renretec.aggregate.common.widget.svg.SVGController;

import org.apache.batik.swing.JSVGCanvas;

/**
 * Defines what a vector drawing renderer exposes: the Batik SVG canvas it renders into, the
 * drawing model and its context, an SVG controller, and doIgnoreSavingChanges, which takes a
 * Runnable target.
 */
public interface VectorDrawingRenderer {

    JSVGCanvas getRender();

    WVectorDrawing getComponent();

    WVectorDrawingContext getComponentContext();

    SVGController getSvgController();

    void doIgnoreSavingChanges(Runnable target);
}
