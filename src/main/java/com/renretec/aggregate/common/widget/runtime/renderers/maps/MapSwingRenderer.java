/*
 * Swing renderer for the map widget that builds a BorderLayout panel and hands drawing to an OSM
 * map delegate. createRender must run before property changes or stop, since both use the delegate
 * it creates. A "mapSource" change replaces the delegate and re-renders it into the same panel.
 * Every property is then forwarded to the delegate and the superclass.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.widget.component.WMap;
import com.renretec.aggregate.common.widget.context.WMapContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class MapSwingRenderer extends DefaultSwingComponentRenderer<WMap, WMapContext, JPanel, SwingRendererSupport> {

	/**
	 * Null until createRender runs.
	 */
	private MapRendererDelegate delegate;
	
	public MapSwingRenderer(final WMapContext componentContext, final AbstractSwingWidgetEngine engine) {
		super(componentContext,engine);

	}

	@Override
	public JPanel createRender() {

		delegate = new OsmMapRendererDelegate(this);
		
		final JPanel render = new JPanel(new BorderLayout());

        delegate.render(render);

		return render;
	}

	@Override
	public void componentPropertyChanged(final String property) {

		if ("mapSource".equals(property)) {
			// The old delegate is stopped before its components are removed and a new one draws
			// into the emptied panel.
			delegate.stop();
			getRender().removeAll();
			delegate = new OsmMapRendererDelegate(this);
			delegate.render(getRender());
		}
		
		// Runs after any replacement, so the new delegate also sees the "mapSource" change.
		delegate.componentPropertyChanged(property);
		
		super.componentPropertyChanged(property);
	}

	@Override
	public void stop()
	{
		delegate.stop();
		
		super.stop();
	}
}
