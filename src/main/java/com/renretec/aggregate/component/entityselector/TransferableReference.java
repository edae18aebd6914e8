/*
 * Packages an array of references, and optionally the entity nodes they came from, as transferable
 * data for drag-and-drop or clipboard use. Three flavors are offered in a fixed order: a JVM-local
 * object reference to Reference, plain text, and a JVM-local object reference to EntityNode.
 * getTransferData picks the payload by matching the requested flavor against each slot of that
 * array. The two custom flavors are created lazily by static getters and cached in static fields
 * that every instance shares.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class TransferableReference implements Transferable
{
	/**
	 * Set on the first call of getReferenceFlavor; stays null until then, or if creating the
	 * flavor fails.
	 */
	private static DataFlavor REFERENCE_FLAVOR;
	private static DataFlavor ENTITY_NODE_FLAVOR;
	
	/**
	 * Order matters: getTransferData identifies the requested flavor by index 0, 1 and 2 of this
	 * array.
	 */
	private DataFlavor[] flavors =
	{
			getReferenceFlavor(),
			DataFlavor.stringFlavor,
			getEntityNodeFlavor()
	};
	
	private Reference[] references;
	private EntityNode[] nodes;
	
	/**
	 * Nodes stay null here, so a request for the entity-node flavor yields null.
	 */
	public TransferableReference(final Reference[] references)
	{
		this.references = references;
	}
	
	public TransferableReference(final Reference[] references, final EntityNode[] nodes)
	{
		this.references = references;
		this.nodes = nodes;
	}
	
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return flavors;
	}
	
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		for (int i = 0; i < flavors.length; i++)
		{
			if (flavor.equals(flavors[i]))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		if (flavor.equals(flavors[0]))
		{
			return references;
		}
		else if (flavor.equals(flavors[1]))
		{
			// A single reference returns its image unchanged; several images are collected in
			// reference order and joined by StringUtils.print with a comma separator.
			if (references.length == 1)
			{
				return references[0].getImage();
			}
			else
			{
				String strs[] = new String[references.length];
				
				int index = 0;
				
				for (Reference ref : references)
				{
					strs[index] = ref.getImage();
					
					index++;
				}
				
				return StringUtils.print(Arrays.asList(strs), ",", true);
			}
		}
		else if (flavor.equals(flavors[2]))
		{
			return nodes;
		}
		
		else
			return null;
	}
	
	/**
	 * Builds the flavor from a JVM-local object reference MIME type naming the Reference class; if
	 * the DataFlavor constructor cannot load that class, a warning is logged and null is returned,
	 * which then fills slot 0 of the flavors array.
	 */
	public static DataFlavor getReferenceFlavor()
	{
		try
		{
			if (REFERENCE_FLAVOR == null)
			{
				REFERENCE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;class=\"" + Reference.class.getName() + "\"");
			}
			
			return REFERENCE_FLAVOR;
		}
		catch (ClassNotFoundException ex)
		{
			Logger.getLogger("ag.core").warn("Some necessary class not found", ex);
			
			return null;
		}
	}
	
	public static DataFlavor getEntityNodeFlavor()
	{
		try
		{
			if (ENTITY_NODE_FLAVOR == null)
			{
				ENTITY_NODE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;class=\"" + EntityNode.class.getName() + "\"");
			}
			
			return ENTITY_NODE_FLAVOR;
		}
		catch (ClassNotFoundException ex)
		{
			Logger.getLogger("ag.core").warn("Some necessary class not found", ex);
			
			return null;
		}
	}
	
	public EntityNode[] getNodes()
	{
		return nodes;
	}
	
}
