/*
 * Applies widget property values to a live Batik SVG document. The constructor reads the
 * document's AGGParameter definitions and keys them by name. It separately records state
 * parameters that have any inner parameter with an animation. Setting a value branches on the
 * parameter type: primitive codes write text, attributes or CSS override properties; state
 * parameters apply the inner parameters of the chosen state and play or stop animations; level
 * parameters map a 0 to 100 value onto the parameter's min/max range. The elements each parameter
 * targets are found once with SVGUtils.NodeFilter and then cached. createFormat builds the
 * matching one-field TableFormat used to edit a parameter.
 */
package com.renretec.aggregate.common.widget.svg;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.dom.svg.SVGOMElement;
import org.apache.batik.dom.svg.SVGStylableElement;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.smil.ElementTimeControl;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class SVGController {

    public static final String TYPE_STATE = "state";
    public static final String TYPE_LEVEL = "level";
    public static final String PLAY = "play";
    public static final String STOP = "stop";
    public static final float LEVEL_LOW = 0;
    public static final float LEVEL_HIGH = 100;

    /**
     * A pair of bounds; either may stay null when parsing fails and DEFAULT_LIMITS has no entry
     * for the field class.
     */
    private static class MinMax {

        private MinMax() {
        }

        private MinMax(Comparable min, Comparable max) {
            this.max = max;
            this.min = min;
        }

        Comparable max = null;
        Comparable min = null;

    }

    public static final Logger LOGGER = Log.WIDGETS;
    /**
     * String forms of the values in FieldFormat's class-to-type map. A parameter whose type is one
     * of these strings is treated as primitive, and createFormat passes its first character as the
     * field type.
     */
    public static final Set<String> TYPE_PRIMITIVES = new HashSet<String>(CollectionUtils.collect(FieldFormat.getClassToTypeMap().values(), new Transformer() {
        @Override
        public String transform(Object input) {
            return input.toString();
        }
    }));

    /**
     * Fallback bounds per field class, used by readMinMax when a bound cannot be parsed. The float
     * range uses -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not the
     * most negative.
     */
    public static final HashMap<Class,MinMax> DEFAULT_LIMITS = new HashMap<Class, MinMax>(){{
            put(float.class,new MinMax(-Float.MAX_VALUE, Float.MAX_VALUE));
            put(int.class,new MinMax(Integer.MIN_VALUE, Integer.MAX_VALUE));
            put(long.class,new MinMax(Long.MIN_VALUE, Long.MAX_VALUE));

    }};

    /**
     * Returns a single-row, single-field format, or null for an unknown type. A state field is a
     * string whose selection values map each state name to its description. A level field is a
     * float limited to LEVEL_LOW..LEVEL_HIGH.
     */
    public static TableFormat createFormat(AGGParameter parameter) {
        if (TYPE_PRIMITIVES.contains(parameter.getType())) {
            FieldFormat ff = FieldFormat.create(parameter.getName(), parameter.getType().charAt(0), parameter.getDescription(), null, true);
            addValidators(parameter, ff);
            return new TableFormat(1, 1, ff);
        } else if (TYPE_STATE.equalsIgnoreCase(parameter.getType())) {
            Map<Object, String> selectionValues = new HashMap<Object, String>();
            for (AGGState state : parameter.getStates()) {
                selectionValues.put(state.getName(), state.getDescription());
            }
            return new TableFormat(1, 1, FieldFormat.create(parameter.getName(), 'S', parameter.getDescription()).setSelectionValues(selectionValues));
        } else if (TYPE_LEVEL.equalsIgnoreCase(parameter.getType())) {
            FieldFormat ff = FieldFormat.create(parameter.getName(), 'F', parameter.getDescription(), null, true);
            ff.addValidator(new LimitsValidator(LEVEL_LOW, LEVEL_HIGH));
            return new TableFormat(1, 1, ff);
        }
        return null;
    }

    /**
     * A limits validator is added only when at least one bound is given; the other bound comes
     * from readMinMax's fallback.
     */
    public static void addValidators(AGGParameter parameter, FieldFormat ff) {
        if (parameter.getMin() != null || parameter.getMax() != null) {
            MinMax minMax = readMinMax(parameter, ff);
            ff.addValidator(new LimitsValidator(minMax.min, minMax.max));
        }
    }

    /**
     * Parses each bound with a non-nullable clone of the field format, so the caller's format
     * keeps its own nullability. When parsing throws, the bound falls back to DEFAULT_LIMITS for
     * the field class; a class without defaults logs the error and leaves the bound null. Example:
     * an int field with min "5" and max "abc" gives 5 and Integer.MAX_VALUE.
     */
    public static MinMax readMinMax(AGGParameter parameter, FieldFormat ff) {
        MinMax result = new MinMax();
        FieldFormat maxMinFF = ff.clone();
        maxMinFF.setNullable(false);
        try {
            result.min = (Comparable) maxMinFF.valueFromString(parameter.getMin());
        } catch (Exception e) {
            MinMax defaultLimit = DEFAULT_LIMITS.get(maxMinFF.getFieldClass());
            if (defaultLimit != null) {
                result.min = defaultLimit.min;
            } else {
                LOGGER.error("Error parsing min for parameter: " + parameter.getName(), e);
            }
        }
        try {
            result.max = (Comparable) maxMinFF.valueFromString(parameter.getMax());
        } catch (Exception e) {
            MinMax minMax = DEFAULT_LIMITS.get(maxMinFF.getFieldClass());
            if (minMax != null) {
                result.max = minMax.max;
            } else {
                LOGGER.error("Error parsing max for parameter: " + parameter.getName(), e);
            }
        }
        return result;
    }

    /**
     * Every listed XML attribute receives the value on every element. On stylable elements, each
     * listed CSS property is set in the override style, or removed from it when the value is null
     * or empty.
     */
    private static void overrideAttributesAndStyle(List<SVGOMElement> affectedElements, String[] attributesArray, String[] cssAttributesArray, String htmlValue) {
        for (SVGOMElement svgomElement : affectedElements) {

            for (String attribute : attributesArray) {
                svgomElement.setAttribute(attribute, htmlValue);
            }
            if (svgomElement instanceof SVGStylableElement) {
                CSSStyleDeclaration overrideStyle = ((SVGStylableElement) svgomElement).getOverrideStyle();
                for (String cssAttribute : cssAttributesArray) {
                    if (StringUtils.isEmpty(htmlValue)) {
                        overrideStyle.removeProperty(cssAttribute);
                    } else {
                        overrideStyle.setProperty(cssAttribute, htmlValue, null);
                    }
                }
            }
        }
    }

    /**
     * Only the exact strings "play" and "stop" act; any other value, including null, leaves
     * animations untouched. Elements without an SVG context, or that are not time controls, are
     * skipped.
     */
    private static void playStopAnimation(List<SVGOMElement> affectedElements, String animation) {
        boolean play = PLAY.equals(animation);
        boolean stop = STOP.equals(animation);
        for (SVGOMElement affectedElement : affectedElements) {
            if (affectedElement.getSVGContext() != null && affectedElement instanceof ElementTimeControl) {
                ElementTimeControl timeControl = (ElementTimeControl) affectedElement;
                if (play) {
                    timeControl.beginElement();
                } else if (stop) {
                    timeControl.endElement();
                }
            }
        }
    }

    private final SVGOMDocument doc;
    private final Map<String, AGGParameter> parameters;
    private final Map<String, AGGParameter> animationParameters;
    /**
     * Keyed by the parameter object itself; entries are added on first lookup and never removed.
     */
    private final Map<AGGParameter, List<SVGOMElement>> affectedElementsCache;

    public SVGController(SVGOMDocument svgDocument) {
        doc = svgDocument;
        parameters = new HashMap<String, AGGParameter>();
        animationParameters = new HashMap<String, AGGParameter>();
        affectedElementsCache = new HashMap<AGGParameter, List<SVGOMElement>>();
        List<AGGParameter> aggParameters = AGGParameter.fromDOM(svgDocument);
        for (AGGParameter parameter : aggParameters) {
            putToParameterMaps(parameter);
        }
    }

    public Map<String, AGGParameter> getParameters() {
        return parameters;
    }


    /**
     * Walks the whole tree from the root element, keeping the nodes the parameter's filter
     * accepts, and drops the first node returned. The cast requires the filter to accept only
     * SVGOMElement nodes.
     */
    public List<SVGOMElement> collectElementsFor(AGGParameter parameter) {
        List<SVGOMElement> result = new ArrayList<SVGOMElement>();
        SVGUtils.NodeFilter cssClassFilter = new SVGUtils.NodeFilter(parameter);
        NodeIterator nodeIterator = doc.createNodeIterator(doc.getRootElement(), NodeFilter.SHOW_ALL, cssClassFilter, true);
        for (Node n = nodeIterator.nextNode(); n != null; n = nodeIterator.nextNode()) {
            result.add((SVGOMElement) n);
        }
        result.remove(0);
        return result;
    }

    /**
     * Property names with no parameter, or a null drawing, are ignored. The value is read and
     * applied inside the Runnable, which is handed to SVGUtils.updateSVG with the canvas instead
     * of being run here.
     */
    public void handleSVGParameter(final WVectorDrawing vectorDrawing, String prop, JSVGCanvas canvas) {
        final AGGParameter parameter = getParameters().get(prop);
        if (parameter != null && vectorDrawing != null) {
            Runnable applyParameterToSVGDoc = new Runnable() {
                @Override
                public void run() {
                    setParameterValue(parameter, vectorDrawing.getCustomProperty(prop));
                    if (parameter.isForceRepaint()) {
                        forceSVGRebuild(vectorDrawing);
                    }
                }
            };
            SVGUtils.updateSVG(canvas, applyParameterToSVGDoc);
        }
    }

    /**
     * Applies every parameter from the drawing's properties, then rebuilds once, whether or not
     * each parameter sets forceRepaint.
     */
    public void setParameterValues(WVectorDrawing vectorDrawing) {
        for (String key : getParameters().keySet()) {
            AGGParameter parameter = getParameters().get(key);
            setParameterValue(parameter, vectorDrawing.getCustomProperty(parameter.getName()));
        }
        forceSVGRebuild(vectorDrawing);
    }

    /**
     * The type is compared case-sensitively here; any other type is ignored.
     */
    public void setParameterValue(AGGParameter parameter, DataTable value) {
        if (TYPE_PRIMITIVES.contains(parameter.getType())) {
            setPrimitiveParameterValue(parameter, value);
        } else if (TYPE_STATE.equals(parameter.getType())) {
            setStateParameterValue(parameter, value);
        } else if (TYPE_LEVEL.equals(parameter.getType())) {
            setLevelParameter(parameter, value);
        }
    }

    /**
     * The break leaves only the inner loop, so later states are still scanned. Repeating the put
     * for the same name is harmless. The map stores the outer state parameter, not the animated
     * inner one.
     */
    private void putToParameterMaps(AGGParameter parameter) {
        parameters.put(parameter.getName(), parameter);
        if (TYPE_STATE.equals(parameter.getType())) {
            for (AGGState aggState : parameter.getStates()) {
                for (AGGParameter innerParameter : aggState.getParameters()) {
                    if (!StringUtils.isEmpty(innerParameter.getAnimation())) {
                        animationParameters.put(parameter.getName(), parameter);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Elements are collected once per parameter object; later calls reuse that list without
     * searching the document again.
     */
    private List<SVGOMElement> getAffectedElementsFor(AGGParameter parameter) {
        if (!affectedElementsCache.containsKey(parameter)) {
            affectedElementsCache.put(parameter, collectElementsFor(parameter));
        }
        return affectedElementsCache.get(parameter);
    }

    /**
     * The table's bean is taken as the state name; a name with no matching state changes nothing.
     * Each inner parameter of the chosen state writes its own fixed value and then plays or stops
     * its animation.
     */
    private void setStateParameterValue(AGGParameter stateParameter, DataTable value) {
        try {
            String stateName = (String) SVGUtils.beanFromTable(value);
            AGGState aggState = stateParameter.getStatesByNames().get(stateName);
            if (aggState != null) {
                for (AGGParameter innerParameter : aggState.getParameters()) {
                    List<SVGOMElement> affectedElements = getAffectedElementsFor(innerParameter);
                    overrideAttributesAndStyle(affectedElements, innerParameter.getAttributes(), innerParameter.getCssAttributes(), innerParameter.getValue());
                    playStopAnimation(affectedElements, innerParameter.getAnimation());
                }
            }
        } catch (DataTableException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Text content is replaced only when the parameter lists no attributes and no CSS properties
     * and the value is non-null. Otherwise the override path runs, where a null or empty value
     * removes the CSS properties.
     */
    private void setPrimitiveParameterValue(AGGParameter parameter, DataTable value) {
        String[] cssAttributesArray = parameter.getCssAttributes();
        String[] attributesArray = parameter.getAttributes();
        List<SVGOMElement> affectedElements = getAffectedElementsFor(parameter);
        String htmlValue = SVGUtils.getHTMLValue(value, parameter);
        if (cssAttributesArray.length == 0 && attributesArray.length == 0 && htmlValue != null) {
            for (SVGOMElement svgomElement : affectedElements) {
                svgomElement.setTextContent(htmlValue);
            }
        } else {
            overrideAttributesAndStyle(affectedElements, attributesArray, cssAttributesArray, htmlValue);
        }
    }

    /**
     * Bounds are parsed with the value table's first field format. Example: min 10, max 50, level
     * 25 gives step (50 - 10) / 100 = 0.4 and v = 10 + 25 * 0.4 = 20, written as "20.000000" with
     * a '.' separator before the pattern is applied.
     */
    private void setLevelParameter(AGGParameter parameter, DataTable value) {
        try {
            Float levelValue = (Float) SVGUtils.beanFromTable(value);
            if (levelValue != null) {
                MinMax minMax = readMinMax(parameter, value.getFormat(0));
                float step = ((Float) minMax.max - (Float) minMax.min) / 100;
                float v = (Float) minMax.min + levelValue * step;
                String htmlValue = SVGEncoder.patternIfNeeded(String.format(Locale.US, "%f", v), parameter);
                String[] attributesArray = parameter.getAttributes();
                String[] cssAttributesArray = parameter.getCssAttributes();
                List<SVGOMElement> affectedElements = getAffectedElementsFor(parameter);
                overrideAttributesAndStyle(affectedElements, attributesArray, cssAttributesArray, htmlValue);
            }
        } catch (DataTableException e) {
            LOGGER.error("Can't decode level value: " + parameter.getName(), e);
        }
    }

    /**
     * After the root element is reset, each state parameter that carries an animation is applied
     * again from the drawing's current property, which issues its play or stop calls again.
     */
    private void forceSVGRebuild(WVectorDrawing vectorDrawing) {
        SVGUtils.resetRootElement(doc);
        for (String name : animationParameters.keySet()) {
            setStateParameterValue(animationParameters.get(name), vectorDrawing.getCustomProperty(name));
        }
    }
}
