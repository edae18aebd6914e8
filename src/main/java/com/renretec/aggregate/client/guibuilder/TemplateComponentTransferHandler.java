/*
 * Drag source handler for palette entries: it wraps the dragged component's TemplateComponent in a
 * TransferableTemplateComponent and supports copying only.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentRepresentation;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * This handler is used at <code>TemplateComponentsPalette</code>
 */
public class TemplateComponentTransferHandler extends TransferHandler
{
   /**
    * A component that is not a TemplateComponentRepresentation, or whose lookup throws, yields
    * null and not an exception.
    */
   protected TemplateComponent exportTemplateComponent(JComponent c)
   {
	   TemplateComponent tComp = null;
	   try
	   {
		   tComp = ((TemplateComponentRepresentation) c).getComponent();
		   return tComp;
	   }
	   catch (Exception ex)
	   {
		   return null;
	   }
   }
   
   @Override
   protected Transferable createTransferable(JComponent c) 
   {
     return new TransferableTemplateComponent(exportTemplateComponent(c)); 
   }
   
   @Override
   public int getSourceActions(JComponent c) 
   {
     // Palette entries can only be copied out, never moved.
     return COPY;
   }
}
