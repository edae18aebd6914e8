/*
 * Offers one flavor, built once into a static array and matched by equality in
 * isDataFlavorSupported; getTransferData hands back the same component instance it was given.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.widget.TemplateComponent;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Drag-and-drop payload carrying a palette template component. Its flavor is JVM-local, so the
 * component is passed by reference.
 */
public class TransferableTemplateComponent implements Transferable
{
  /**
   * Built when the class loads; if the flavor cannot be made, the array holds null and no flavor
   * is ever supported.
   */
  private static final DataFlavor[] dataFlavors =
  {
    getTemplateComponentFlavor()
  };
  
  private final TemplateComponent component;
  
  public TransferableTemplateComponent(TemplateComponent component)
  {
    this.component = component;
  }
  
  /**
   * Creates a new flavor on each call; flavors with the same MIME type and class compare equal, so
   * drop handlers can check against a fresh one.
   */
  public static DataFlavor getTemplateComponentFlavor()
  {
    try
    {
      return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + TemplateComponent.class.getName() + "\"");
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
  
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    // DataFlavor.equals with a null entry is false, so a failed flavor matches nothing.
    return flavor != null && flavor.equals(dataFlavors[0]);
  }
  
  /**
   * Null for a flavor it does not carry, as the other payloads of the builder: the drop handlers ask
   * for each flavor in turn.
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
  {
    return isDataFlavorSupported(flavor) ? component : null;
  }
}
