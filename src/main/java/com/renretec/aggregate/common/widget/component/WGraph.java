/*
 * Configures a graph widget built on the topology component. It holds a vertex mask, a layout
 * choice, an interaction mode, an edge shape and an update period, plus numeric tuning values for
 * layout forces, gravity adjustment, disconnected parts and edge length. Every setter stores the
 * value and fires a property change named after the field; none of them validates its input. New
 * instances use the static default size.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.widget.context.WGraphContext;

public class WGraph extends WTopologyComponent
{
	/**
	 * Layout choices for setLayout. The default is LAYOUT_FR.
	 */
	public static final int LAYOUT_KK = 0;
	public static final int LAYOUT_FR = 1;
	public static final int LAYOUT_CIRCLE = 2;
	public static final int LAYOUT_ISOM = 3;

	/**
	 * Interaction modes for setMode. The default is MODE_TRANSFORMING.
	 */
	public static final int MODE_TRANSFORMING = 0;
	public static final int MODE_PICKING = 1;

	/**
	 * Edge-shape choices for setEdgeShape. The default is EDGE_SHAPE_LINE.
	 */
	public static final int EDGE_SHAPE_LINE = 0;
	public static final int EDGE_SHAPE_WEDGE = 1;
	public static final int EDGE_SHAPE_QUAD_CURVE = 2;
	public static final int EDGE_SHAPE_CUBIC_CURVE = 3;

    /**
     * These defaults are mutable statics that are read only in the constructor, so changing them
     * resizes only graphs created afterwards.
     */
    public static int DEFAULT_WIDTH = 400; 
    public static int DEFAULT_HEIGHT = 400;

	/**
	 * Computed per instance from two "*" wildcard arguments passed to
	 * ContextUtils.deviceContextPath.
	 */
	private String vertexMask = ContextUtils.deviceContextPath("*", "*");
	private int edgeShape = EDGE_SHAPE_LINE;
	private int layout = LAYOUT_FR;
	private int mode = MODE_TRANSFORMING;
	/**
	 * Defaults to 0 because no initializer is given.
	 */
	private long updatePeriod;

	/**
	 * The attraction and repulsion defaults are both 0.75. The setters accept any double,
	 * including negative values and NaN.
	 */
	private double attraction = 0.75;
	private double repulsion = 0.75;
	private boolean adjustForGravity = true;
	private double disconnectedMultiplier = 0.5;

	/**
	 * Defaults to true, so vertex exchange is on unless it is turned off.
	 */
	private boolean exchangeVertices = true;

	/**
	 * The default length factor is 0.9.
	 */
	private double lengthFactor = 0.9;

	public WGraph(String name)
	{
		super(name, "graph", WGraphContext.class, Cres.get().getString("wGraph"), "gb_component_graph", "ls_widgets_graph");
		
		setWidth(DEFAULT_WIDTH);
		setHeight(DEFAULT_HEIGHT);
	}

	public String getVertexMask()
	{
		return vertexMask;
	}

	public void setVertexMask(String vertexMask)
	{
		Object old = this.vertexMask;
		this.vertexMask = vertexMask;
		firePropertyChange("vertexMask", old, vertexMask);
	}

	public int getLayout()
	{
		return layout;
	}

	public void setLayout(int layout)
	{
		Object old = this.layout;
		this.layout = layout;
		firePropertyChange("layout", old, layout);
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		Object old = this.mode;
		this.mode = mode;
		firePropertyChange("mode", old, mode);
	}

	public long getUpdatePeriod()
	{
		return updatePeriod;
	}

	public void setUpdatePeriod(long updatePeriod)
	{
		Object old = this.updatePeriod;
		this.updatePeriod = updatePeriod;
		firePropertyChange("updatePeriod", old, updatePeriod);
	}

	public int getEdgeShape()
	{
		return edgeShape;
	}

	public void setEdgeShape(int edgeShape)
	{
		Object old = this.edgeShape;
		this.edgeShape = edgeShape;
		firePropertyChange("edgeShape", old, edgeShape);
	}

	public double getAttraction()
	{
		return attraction;
	}

	public void setAttraction(double attraction)
	{
		Object old = this.attraction;
		this.attraction = attraction;
		firePropertyChange("attraction", old, attraction);
	}

	public double getRepulsion()
	{
		return repulsion;
	}

	public void setRepulsion(double repulsion)
	{
		Object old = this.repulsion;
		this.repulsion = repulsion;
		firePropertyChange("repulsion", old, repulsion);
	}

	public boolean isAdjustForGravity()
	{
		return adjustForGravity;
	}

	public void setAdjustForGravity(boolean adjustForGravity)
	{
		Object old = this.adjustForGravity;
		this.adjustForGravity = adjustForGravity;
		firePropertyChange("adjustForGravity", old, adjustForGravity);
	}

	public double getDisconnectedMultiplier()
	{
		return disconnectedMultiplier;
	}

	public void setDisconnectedMultiplier(double disconnectedMultiplier)
	{
		Object old = this.disconnectedMultiplier;
		this.disconnectedMultiplier = disconnectedMultiplier;
		firePropertyChange("disconnectedMultiplier", old, disconnectedMultiplier);
	}

	public boolean isExchangeVertices()
	{
		return exchangeVertices;
	}

	public void setExchangeVertices(boolean exchangeVertices)
	{
		Object old = this.exchangeVertices;
		this.exchangeVertices = exchangeVertices;
		firePropertyChange("exchangeVertices", old, exchangeVertices);
	}

	public double getLengthFactor()
	{
		return lengthFactor;
	}

	public void setLengthFactor(double lengthFactor)
	{
		Object old = this.lengthFactor;
		this.lengthFactor = lengthFactor;
		firePropertyChange("lengthFactor", old, lengthFactor);
	}
}
