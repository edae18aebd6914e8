package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WDevice;

import java.awt.Color;
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.batik.bridge.UpdateManagerListener;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererListener;
import org.apache.batik.swing.svg.GVTTreeBuilderListener;
import org.apache.batik.swing.svg.SVGUserAgentAdapter;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class JVectorDrawingCanvas.
 * 
 */
class JVectorDrawingCanvas extends JSVGCanvas
{

  /**
   * Painting stays off until initFinished() is called, so paintComponent draws nothing before
   * then.
   */
  private boolean initFinished = false;
  
  /**
   * Instantiates a new JVectorDrawingCanvas.
   * 
   * @param name the name
   * @param baos the baos
   * @param rendererListener the renderer listener
   * @param builderListener the builder listener
   * @param managerListener the manager listener
   * @param device the device
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public JVectorDrawingCanvas(String name, ByteArrayInputStream baos, GVTTreeRendererListener rendererListener, GVTTreeBuilderListener builderListener, UpdateManagerListener managerListener, WDevice device) throws IOException
  {
    // Batik canvas with an empty user agent, event dispatch enabled and text selection disabled.
    super(new SVGUserAgentAdapter(), true, false);

    // Listeners are attached before the document is set so they receive the build and render
    // events for this document.
    addRemoveListeners(rendererListener, builderListener, managerListener);
    prepareAndSetDocument(name, baos);
    this.enableInteractors();
    setDoubleBufferedRendering(true);
    setBackground(new Color(0, true));
    
  }

  /**
   * Skips painting entirely until initFinished() has run, so the canvas shows nothing while its
   * tree is still being built.
   */
  public void paintComponent(Graphics g)
  {
    if (initFinished)
    {
      super.paintComponent(g);
    }
  }
  
  public void initFinished()
  {
    initFinished = true;
  }    
  
  /**
   * Enables the image zoom, pan, reset transform, rotate and zoom interactors.
   */
  private void enableInteractors()
  {
    setEnableImageZoomInteractor(true);
    setEnablePanInteractor(true);
    setEnableResetTransformInteractor(true);
    setEnableRotateInteractor(true);
    setEnableZoomInteractor(true);
  }

  /**
   * Adds the remove listeners.
   * 
   * @param rendererListener the renderer listener
   * @param builderListener the builder listener
   * @param managerListener the manager listener
   */
  private void addRemoveListeners(GVTTreeRendererListener rendererListener, GVTTreeBuilderListener builderListener, UpdateManagerListener managerListener)
  {
    if (rendererListener != null)
    {
      // Removing before adding keeps one listener instance from being registered twice; null
      // listeners are skipped.
      removeGVTTreeRendererListener(rendererListener);
      addGVTTreeRendererListener(rendererListener);
    }

    if (builderListener != null)
    {
      removeGVTTreeBuilderListener(builderListener);
      addGVTTreeBuilderListener(builderListener);
    }

    if (managerListener != null)
    {
      removeUpdateManagerListener(managerListener);
      addUpdateManagerListener(managerListener);
    }
  }

  /**
   * Prepare and fill document in Batik canvas.
   * 
   * @param name the name
   * @param baos the baos
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private void prepareAndSetDocument(String name, ByteArrayInputStream baos) throws IOException
  {
    // Must be set before setDocument, because Batik reads the state when the document is
    // installed; dynamic mode also starts the update manager that managerListener listens to.
    setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);

    // With a null stream no document is loaded and the canvas stays empty.
    if (baos != null)
    {
      String s = XMLResourceDescriptor.getXMLParserClassName();
      SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(s);
      // The name is passed as the document URI, against which relative references are resolved.
      Document document = f.createDocument(name, baos);
      Element documentElement = document.getDocumentElement();
      // Forces the root element to fill the canvas, whatever position and size the source
      // declares.
      documentElement.setAttribute("x", "0%");
      documentElement.setAttribute("y", "0%");
      documentElement.setAttribute("width", "100%");
      documentElement.setAttribute("height", "100%");
      setDocument(document);
    }
  }

}
