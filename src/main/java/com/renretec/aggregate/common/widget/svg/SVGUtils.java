/*
 * Renders parameter values as HTML through the SVG encoder matching the parameter's type, turns a
 * data table into a bean, and runs SVG document changes on a Batik canvas's update queue when it
 * has one. NodeFilter lets DOM traversal pick out SVG elements whose CSS class or id matches one
 * of those listed in a parameter. The encoder map is filled once when the class loads, and every
 * lookup reads from it.
 */
package com.renretec.aggregate.common.widget.svg;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.batik.css.engine.sac.AbstractAttributeCondition;
import org.apache.batik.css.engine.sac.CSSClassCondition;
import org.apache.batik.css.engine.sac.CSSIdCondition;
import org.apache.batik.dom.svg.SVGOMElement;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SVGUtils
{
    /**
     * Keyed by each encoder's type(); if two encoders report the same type, the one later in
     * values() order replaces the earlier.
     */
    public static final Map<String, SVGEncoder> TYPE_ENCODERS = new HashMap<>();
    
    static
    {
        for (SVGEncoder svgEncoder : SVGEncoder.values())
        {
            TYPE_ENCODERS.put(svgEncoder.type(), svgEncoder);
        }
    }
    
    public static String getHTMLValue(final DataTable value, final AGGParameter parameter)
    {
        // An unknown type gives null instead of an exception, so callers must handle a null HTML
        // value.
        SVGEncoder svgEncoder = TYPE_ENCODERS.get(parameter.getType());
        return svgEncoder != null ? svgEncoder.toHTML(value, parameter) : null;
    }
    
    static Object beanFromTable(final DataTable value) throws DataTableException
    {
        // Needs a non-null table whose format at index 0 exists; the bean class is that format's
        // field class. In any other case the result is null.
        return value != null && value.getFormat(0) != null ? DataTableConversion.beanFromTable(value, value.getFormat(0).getFieldClass(), value.getFormat(), false) : null;
    }
    
    public static void updateSVG(final JSVGCanvas canvas, final Runnable runnable)
    {
        if (canvas != null)
        {
            // With a live update queue the runnable is queued and runs later on the canvas update
            // thread, so this method returns before the change is made. Without one it runs at
            // once on the caller's thread. A null canvas means the runnable never runs.
            if (canvas.getUpdateManager() != null && canvas.getUpdateManager().getUpdateRunnableQueue() != null)
            {
                canvas.getUpdateManager().getUpdateRunnableQueue().invokeLater(runnable);
            } else
            {
                runnable.run();
            }
        }
    }
    
    /**
     * Takes the root element out of the document and puts it back, so that the canvas builds the
     * whole drawing again (changes it does not follow by itself show up then). To be run on the
     * canvas update queue.
     */
    public static void resetRootElement(final Document document)
    {
        Element root = document != null ? document.getDocumentElement() : null;
        if (root != null)
        {
            // The root must be removed before it is appended again, because a document holds only
            // one document element.
            document.removeChild(root);
            document.appendChild(root);
        }
    }
    
    public static class NodeFilter implements org.w3c.dom.traversal.NodeFilter
    {
        /**
         * Holds the class conditions first and then the id conditions. Any single match accepts
         * the element.
         */
        private final List<AbstractAttributeCondition> cssConditions;
        
        public NodeFilter(final AGGParameter parameter)
        {
            // The class list is a fresh ArrayList, so adding the id conditions to it is allowed.
            this.cssConditions = obtainCssClassConditions(parameter);
            this.cssConditions.addAll(obtainCssIdConditions(parameter));
        }
        
        @Override
        public short acceptNode(final Node n)
        {
            // Nodes that are not Batik SVG elements, such as text or comments, are never accepted.
            if (n instanceof SVGOMElement)
            {
                SVGOMElement e = (SVGOMElement) n;
                
                for (AbstractAttributeCondition attributeCondition : cssConditions)
                {
                    // Returns on the first match, so an element that matches both a class and an
                    // id is accepted once.
                    if (attributeCondition.match(e, e.getTagName()))
                    {
                        return org.w3c.dom.traversal.NodeFilter.FILTER_ACCEPT;
                    }
                }
            }
            // SKIP rather than REJECT, so a tree walker still goes down into the children of an
            // element that does not match.
            return org.w3c.dom.traversal.NodeFilter.FILTER_SKIP;
        }
        
        private List<AbstractAttributeCondition> obtainCssClassConditions(AGGParameter parameter)
        {
            List<AbstractAttributeCondition> cssClassConditions = new ArrayList<>();
            String[] cssClasses = parameter.getClasses();
            if (cssClasses != null)
            {
                for (String cssClass : cssClasses)
                {
                    // Surrounding whitespace in the listed class names is dropped, so " filled "
                    // matches class "filled".
                    cssClass = StringUtils.trim(cssClass);
                    CSSClassCondition classCondition = new CSSClassCondition(null, null, cssClass);
                    cssClassConditions.add(classCondition);
                }
                return cssClassConditions;
            } else
            {
                return cssClassConditions;
            }
        }
        
        private List<AbstractAttributeCondition> obtainCssIdConditions(AGGParameter parameter)
        {
            List<AbstractAttributeCondition> cssIdConditions = new ArrayList<>();
            String[] ids = parameter.getIds();
            if (ids != null)
            {
                for (String id : ids)
                {
                    id = StringUtils.trim(id);
                    CSSIdCondition classCondition = new IdCondition(id);
                    cssIdConditions.add(classCondition);
                }
                return cssIdConditions;
            } else
            {
                return cssIdConditions;
            }
        }
    }
    
    /**
     * Compares the listed id directly with the element's no-namespace "id" attribute.
     */
    private static class IdCondition extends CSSIdCondition
    {
        public IdCondition(String id)
        {
            super(null, null, id);
        }
        
        @Override
        public boolean match(Element e, String pseudoElement)
        {
            // An empty id never matches. This matters because DOM returns an empty string for a
            // missing attribute, so an empty entry would otherwise match every element without an
            // id.
            if (!StringUtils.isEmpty(getValue()) && getValue().equals(e.getAttributeNS(null, "id")))
            {
                return true;
            } else
            {
                return false;
            }
        }
    }
}
