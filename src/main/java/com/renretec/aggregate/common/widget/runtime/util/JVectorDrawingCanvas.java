/*
 * Extends the Batik Swing SVG canvas to show an SVG read from a byte stream, stretched to fill the
 * component and tinted by a color filter taken from a device. The constructor registers the
 * caller's listeners and a ColorFilterAppender, then parses the document. It records the
 * document's original size and position and rewrites the root to fill the canvas. After a tree
 * build, the appender adds a filter holding a color matrix and points the root at it, then calls
 * initFinished. initFinished enables painting and either repaints or notifies the update-manager
 * listeners. setMatrixColor later rewrites that matrix in place.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.svg.SVGUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.bridge.UpdateManagerListener;
import org.apache.batik.dom.AbstractDocument;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGOMDefsElement;
import org.apache.batik.dom.svg.SVGOMFEColorMatrixElement;
import org.apache.batik.dom.svg.SVGOMFilterElement;
import org.apache.batik.parser.DefaultLengthHandler;
import org.apache.batik.parser.LengthParser;
import org.apache.batik.parser.ParseException;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererListener;
import org.apache.batik.swing.svg.GVTTreeBuilderAdapter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderListener;
import org.apache.batik.swing.svg.SVGUserAgentAdapter;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JVectorDrawingCanvas extends JSVGCanvas
{
    /**
     * Passes every channel through unchanged; used when no color is given.
     */
    public static final String IDENTITY_COLOR_MATRIX = "1 0 0 0 0  0 1 0 0 0  0 0 1 0 0  0 0 0 1 0";
    /**
     * Fixed ids: setMatrixColor finds the matrix again through COLOR_MATRIX_ID, and the root's
     * filter attribute refers to FILTER_ID.
     */
    public static final String FILTER_ID = "filter-id";
    public static final String COLOR_MATRIX_ID = "color-matrix-id";
    
    /**
     * Size and position read from the document root before it is rewritten to percentages; null
     * when never set by rememberOriginalWidthAndHeight.
     */
    private Float originalWidth;
    private Float originalHeight;
    
    private Float originalX;
    private Float originalY;
    
    /**
     * The filter region is the whole bounding box of the filtered element, and its only primitive
     * is the color matrix.
     */
    private static SVGOMFilterElement buildFilter(Document document, Color color)
    {
        SVGOMFilterElement filterElement = new SVGOMFilterElement(null, (AbstractDocument) document);
        
        filterElement.setAttribute("id", FILTER_ID);
        filterElement.setAttribute("filterUnits", "objectBoundingBox");
        filterElement.setAttribute("x", "0%");
        filterElement.setAttribute("y", "0%");
        filterElement.setAttribute("width", "100%");
        filterElement.setAttribute("height", "100%");
        addColorMatrixFilter(document, filterElement, color);

        return filterElement;
    }
    
    private static void addColorMatrixFilter(Document document, SVGOMFilterElement filterElement, Color color)
    {
        SVGOMFEColorMatrixElement colorMatrixElement = new SVGOMFEColorMatrixElement(null, (AbstractDocument) document);
        
        colorMatrixElement.setAttribute("id", COLOR_MATRIX_ID);
        colorMatrixElement.setAttribute("in", "SourceGraphic");
        colorMatrixElement.setAttribute("type", "matrix");  // all possible types of matrix: "matrix" | "saturate" | "hueRotate" | "luminanceToAlpha"
        colorMatrixElement.setAttribute("values", getColorMatrixValues(color));

        filterElement.appendChild(colorMatrixElement);
    }
    
    /**
     * Builds a 4×5 feColorMatrix: each color row holds the same weight three times followed by two
     * zeros, then an alpha row that keeps alpha unchanged.
     */
    private static String getColorMatrixValues(Color color)
    {
        if ( color == null )
            return IDENTITY_COLOR_MATRIX;
        
        String matrixString = "";        
        Float averageColor;
        
        // These components exclude alpha, so the color's own transparency never reaches the
        // matrix; the alpha row is appended separately below.
        float[] colorComponents = color.getColorComponents(null);
        for ( float component : colorComponents )
        {
            averageColor = component;
            
            // Each row averages the three input channels and scales the result by this component.
            // For pure red the first row is 0.33333334 three times, and the green and blue rows
            // are all zeros, so brightness is drawn in red.
            for (int i = 0; i < 3; i++) matrixString += ((1f / 3) * averageColor) + " ";
            matrixString += "0 0 ";
        }
        
        matrixString += "0 0 0 1 0 ";
        
        return matrixString;
    }
    
    /**
     * getElementsByTagName searches all descendants, so the first defs anywhere under the root is
     * reused; a new one is created only when there is none. The assert is checked only when
     * assertions are enabled.
     */
    private static Element getOrCreateDefsElement(Document document, Element svgElement)
    {
        NodeList defsElements = svgElement.getElementsByTagName("defs");
        assert (defsElements.getLength() <= 1);

        return (Element) (defsElements.getLength() > 0 ? defsElements.item(0) : buildAndAddDefsElement(document, svgElement));
    }
    
    private static Node buildAndAddDefsElement(Document document, Element svgElement)
    {
        SVGOMDefsElement defsElement = new SVGOMDefsElement(null, (AbstractDocument)document);
        // Puts the new defs first; with no first child, insertBefore with a null reference appends
        // it instead.
        return svgElement.insertBefore(defsElement, svgElement.getFirstChild());
    }

    
    
    
    
    /**
     * Stays false until the task queued by initFinished runs; until then paintComponent draws
     * nothing.
     */
    private boolean initFinished = false; 

    public JVectorDrawingCanvas(String name, ByteArrayInputStream baos, GVTTreeRendererListener rendererListener, GVTTreeBuilderListener builderListener,
                                UpdateManagerListener managerListener,

                                WDevice device) throws IOException
    {
        // Batik's canvas with events enabled and text selection disabled.
        super(new SVGUserAgentAdapter(), true, false);

        // Listeners are added before the document is set, so the first tree build already reaches
        // them.
        addListeners(rendererListener, builderListener, managerListener);
        addGVTTreeBuilderListener(new ColorFilterAppender(device));

        prepareAndSetDocument(name, baos);
        enableInteractors();

        setDoubleBufferedRendering(true);
        // Fully transparent background, so whatever lies behind shows through the undrawn areas.
        setBackground(new Color(0, 0, 0, 0));
    }

    @Override
    public void paintComponent(Graphics g)
    {
        if ( initFinished )
        {
            super.paintComponent(g);
        }
    }

    /**
     * The listener lists are cleared before disposing, so no registered listener is notified after
     * this call.
     */
    @Override
    public void dispose()
    {
        gvtTreeBuilderListeners.clear();
        gvtTreeRendererListeners.clear();

        updateManagerListeners.clear();

        super.dispose();
    }

    /**
     * Queues its work through SVGUtils.updateSVG. There, the flag is set later on the Swing event
     * thread. Then either a repaint is queued on that thread, or each update-manager listener is
     * told at once that an update completed.
     */
    public void initFinished()
    {
        SVGUtils.updateSVG(this, new Runnable()
        {
            @Override
            public void run()
            {

                // Set on the event thread, where paintComponent reads it.
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initFinished = true;
                    }
                });

                if ( updateManagerListeners.isEmpty() )
                {

                    // Queued after the flag task, so the flag is already true when this repaint
                    // runs.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            repaint();
                        }
                    });

                }
                else
                {

                    // A synthetic completion event carrying the current image and an empty
                    // dirty-area list stands in for a real update.
                    for ( Object listener : updateManagerListeners )
                    {
                        ((UpdateManagerListener) listener).updateCompleted(new UpdateManagerEvent(getUpdateManager(), image, Collections.emptyList()));
                    }
                }

            }

        });
    }


    /**
     * Does nothing when no document is loaded or it has no element with COLOR_MATRIX_ID, for
     * example when the device was null or the filter has not been added yet. A null color restores
     * the identity matrix.
     */
    public void setMatrixColor(Color color)
    {
        final Element matrix = svgDocument != null ? svgDocument.getElementById(COLOR_MATRIX_ID) : null;

        if ( matrix != null )
        {
            SVGUtils.updateSVG(this, new Runnable() 
            {
                @Override public void run()
                {
                    matrix.setAttribute("values", getColorMatrixValues(color));
                    SVGUtils.resetRootElement(svgDocument);
                }
            });
        }
    }

    private void enableInteractors()
    {
        setEnableImageZoomInteractor(true);
        setEnablePanInteractor(true);
        setEnableResetTransformInteractor(true);
        setEnableRotateInteractor(true);
        setEnableZoomInteractor(true);
    }

    private void addListeners(GVTTreeRendererListener rendererListener, GVTTreeBuilderListener builderListener, UpdateManagerListener managerListener)
    {
        if (rendererListener != null)
            addGVTTreeRendererListener(rendererListener);

        if (builderListener != null)
            addGVTTreeBuilderListener(builderListener);

        if (managerListener != null)
            addUpdateManagerListener(managerListener);
    }

    private void prepareAndSetDocument(String name, ByteArrayInputStream baos) throws IOException
    {
        // Set before setDocument so that Batik treats the document as dynamic, which the later DOM
        // edits made through updateSVG depend on; a null stream leaves the canvas without a
        // document.
        setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);

        if(baos != null)
        {
            String xmlParserClassName = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(xmlParserClassName);

            Document document = factory.createDocument(name, baos);
            Element rootElement = document.getDocumentElement();

            // Must run before the attributes below are overwritten, or the original values would
            // be lost.
            rememberOriginalWidthAndHeight(rootElement);

            // With position 0 and size 100%, the root fills the canvas, so the drawing follows the
            // component's size.
            rootElement.setAttribute("x", "0%");
            rootElement.setAttribute("y", "0%");
            rootElement.setAttribute("width", "100%");
            rootElement.setAttribute("height", "100%");

            setDocument(document);
        }
    }

    public Float getOriginalWidth()
    {
        return originalWidth;
    }

    public void setOriginalWidth(Float originalWidth)
    {
        this.originalWidth = originalWidth;
    }

    public Float getOriginalHeight()
    {
        return originalHeight;
    }

    public void setOriginalHeight(Float originalHeight)
    {
        this.originalHeight = originalHeight;
    }

    public Float getOriginalX()
    {
        return originalX;
    }

    public void setOriginalX(Float originalX)
    {
        this.originalX = originalX;
    }

    public Float getOriginalY()
    {
        return originalY;
    }

    public void setOriginalY(Float originalY)
    {
        this.originalY = originalY;
    }

    /**
     * Width and height are stored only as a pair, and so are x and y. If either value of a pair is
     * a percentage or throws while parsing, neither field is changed. For example, width "200px"
     * with height "50%" stores no size.
     */
    private void rememberOriginalWidthAndHeight(Element rootElement)
    {
        Float width = null;
        Float height = null;
        Parser parser = new Parser();

        try
        {
            width = parser.parse(rootElement.getAttribute("width"));
            height = parser.parse(rootElement.getAttribute("height"));
        }
        catch (Exception ignore) {}

        if (width != null && height != null)
        {
            setOriginalWidth(width);
            setOriginalHeight(height);
        }

        Float x = null;
        Float y = null;

        try
        {
            x = parser.parse(rootElement.getAttribute("x"));
            y = parser.parse(rootElement.getAttribute("y"));
        }
        catch (Exception ignore) {}

        if (x != null && y != null)
        {
            setOriginalX(x);
            setOriginalY(y);
        }
    }

    /**
     * After a completed tree build, adds the device's color filter and then calls initFinished
     * even if adding it threw, so the canvas still becomes paintable.
     */
    private class ColorFilterAppender extends GVTTreeBuilderAdapter
    {
        private final WDevice device;

        public ColorFilterAppender(final WDevice device)
        {
            this.device = device;
        }

        @Override
        public void gvtBuildCompleted(GVTTreeBuilderEvent e)
        {
            SVGUtils.updateSVG(JVectorDrawingCanvas.this, new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        Document document = getSVGDocument();
                        // With no device or no document, nothing is filtered, but initialization
                        // still completes below.
                        if (device != null && document != null)
                        {
                            Element svgRootElement = document.getDocumentElement();
                            Element defsElement = getOrCreateDefsElement(document, svgRootElement);

                            SVGOMFilterElement filterElement = buildFilter(document, device.getColor());
                            defsElement.appendChild(filterElement);
                            svgRootElement.setAttribute("filter", "url(#" + FILTER_ID + ")");
                        }
                    }
                    catch (Throwable ex)
                    {
                        Log.WIDGETS.error(ex.getMessage(), ex);
                    }

                    initFinished();
                }
            });

            resumeProcessing();
        }
    }

    /**
     * Wraps Batik's LengthParser. The handler keeps the number of each parsed length and clears it
     * when a percent unit follows. As a result, parse returns 120 for "120" or "120px" and null
     * for "50%".
     */
    private class Parser
    {
        private final LengthParser lengthParser = new LengthParser();
        private Float value;

        private Parser()
        {
            lengthParser.setLengthHandler(new DefaultLengthHandler()                {
                @Override public void lengthValue(float length) throws ParseException
                {
                    value = length;
                }

                @Override public void percentage() throws ParseException
                {
                    value = null;
                }
            });
        }

        public Float parse(String length)
        {
            lengthParser.parse(length);
            return value;
        }
    }

    /**
     * A non-null minimum size doubles as the preferred size; otherwise the canvas's own preferred
     * size is used.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension dim = getMinimumSize();

        if ( dim != null ) return dim;

        return super.getPreferredSize();
    }
}
