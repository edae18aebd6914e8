/*
 * Wraps a component context and its GUI builder as a Swing Transferable for moving a component
 * within the same JVM. It offers one flavor, the JVM-local object MIME type bound to the
 * ComponentAndGUIBuilder class. For that flavor getTransferData returns the same wrapper object
 * made in the constructor, and for any other flavor it returns null.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class TransferableComponentContext implements Transferable
{

  /**
   * Built once when the class loads; if the flavor cannot be constructed the array's only entry is
   * null.
   */
  private static final DataFlavor[] dataFlavors =
  {
    getFormComponentFlavor()
  };

  private ComponentAndGUIBuilder componentAndGUIBuilder;
  

  public TransferableComponentContext(WComponentContext ctx, GUIBuilder guiBuilder)
  {
    componentAndGUIBuilder = new ComponentAndGUIBuilder(ctx, guiBuilder);
  }

  public static DataFlavor getFormComponentFlavor()
  {
    try
    {
      // getName gives the binary name of the nested class, so the string reads
      // javaJVMLocalObjectMimeType followed by
      // ;class="com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext$ComponentAndGUIBuilder".
      String sFormComponentFlavor = DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + ComponentAndGUIBuilder.class.getName() + "\"";

      return new DataFlavor(sFormComponentFlavor);
    }
    catch (ClassNotFoundException ex)
    {
      Logger.getLogger("ag.widgets").warn("Some necessary class not found", ex);

      return null;
    }
  }

  public DataFlavor[] getTransferDataFlavors()
  {
    return dataFlavors;
  }

  /**
   * Compares the requested flavor against each offered one with equals.
   */
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    for (int i = 0; i < dataFlavors.length; i++)
    {
      if (flavor.equals(dataFlavors[i]))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Any flavor other than the first offered one yields null rather than an
   * UnsupportedFlavorException.
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
  {
    if (flavor.equals(dataFlavors[0]))
    {
      return componentAndGUIBuilder;
    }

    return null;
  }
  
  /**
   * As a non-static inner class, each holder also keeps a reference to the transferable that
   * created it; both fields can be replaced through the setters.
   */
  public class ComponentAndGUIBuilder
  {
    private WComponentContext compContext;
    private GUIBuilder guiBuilder;
    
    public ComponentAndGUIBuilder(WComponentContext compContext, GUIBuilder guiBuilder)
    {
      this.compContext = compContext;
      this.guiBuilder = guiBuilder;
    }

    public WComponentContext getCompContext()
    {
      return compContext;
    }

    public void setCompContext(WComponentContext compContext)
    {
      this.compContext = compContext;
    }

    public GUIBuilder getGuiBuilder()
    {
      return guiBuilder;
    }

    public void setGuiBuilder(GUIBuilder guiBuilder)
    {
      this.guiBuilder = guiBuilder;
    }
  }
}
