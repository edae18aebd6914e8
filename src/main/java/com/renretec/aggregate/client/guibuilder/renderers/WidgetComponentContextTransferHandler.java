/*
 * Lets a form component in the builder be dragged or copied as its component context. The static
 * helper maps the Swing component to its editor renderer through the builder's viewer and returns
 * that renderer's context. createTransferable wraps that context, with the builder, in a
 * TransferableComponentContext. A component with no renderer, or whose component is a dependent
 * container, yields null, so no transfer starts. Copy and move are both offered.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class WidgetComponentContextTransferHandler extends TransferHandler
{
  private GUIBuilder guiBuilder;
  
  public WidgetComponentContextTransferHandler(GUIBuilder guiBuilder)
  {
    this.guiBuilder = guiBuilder;
  }

  public static WComponentContext exportComponentContext(GUIBuilder guiBuilder, JComponent c)
  {
    WComponentContext tElement = null;
    
    AbstractEditorRenderer rend = guiBuilder.getViewer().getCorrespondingRenderer(c);
    
    if (rend == null)
      return null;
    
    tElement = rend.getComponentContext();
    
    if (tElement.getComponent().isDependentContainer())
      return null;
    
    return tElement;
  }
  
  @Override
  protected Transferable createTransferable(JComponent c)
  {
    WComponentContext ctx = exportComponentContext(guiBuilder, c);
    
    if (ctx != null)
      return new TransferableComponentContext(ctx, guiBuilder);
    
    return null;
  }

  @Override
  public int getSourceActions(JComponent c)
  {
    return TransferHandler.COPY | TransferHandler.MOVE;
  }
}
