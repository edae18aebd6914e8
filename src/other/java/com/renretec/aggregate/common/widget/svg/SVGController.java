/*
 * Applies values of the parameters declared in an SVG document's agg:params block to a Batik DOM.
 * The constructor reads the parameters once, indexes them by name and separately records state
 * parameters whose states carry an animation. setParameterValue routes a value by parameter type.
 * Primitive types write text, attributes or override styles. State types look up the named state
 * and apply its inner parameters. Level types map a 0–100 value onto the min/max range. The
 * elements each parameter affects are found with SVGUtils.NodeFilter once and cached per
 * parameter. createFormat and the validator helpers describe each parameter as a one-field
 * TableFormat, and forceSVGRebuild reattaches the root and replays animated states.
 */
package com.renretec.aggregate.common.widget.svg;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.widget.WVectorDrawing;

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
import org.w3c.dom.svg.SVGSVGElement;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * SvgController set the values to the SVG drawing (at least {@link org.apache.batik.dom.svg.SVGOMDocument})
 */
@SuppressWarnings("ForLoopReplaceableByForEach")
public class SVGController
{
  public static final String TYPE_STATE = "state";
  public static final String TYPE_LEVEL = "level";
  public static final Logger LOGGER = Logger.getLogger("ag.widgets");
  /**
   * String forms of the type values in FieldFormat's class-to-type map; a parameter whose type is
   * one of these strings is handled as a primitive, and its first character is passed as the field
   * type.
   */
  public static final Set<String> TYPE_PRIMITIVES =
      new HashSet<String>(CollectionUtils.collect
          (FieldFormat.getClassToTypeMap().values(),
              new Transformer()
              {
                @Override
                public String transform(Object input)
                {
                  return input.toString();
                }
              }));

  /**
   * Fallback bounds for float, int and long fields when min or max cannot be parsed; the float
   * lower bound is -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float.
   */
  public static final HashMap<Class,MinMax> DEFAULT_LIMITS = new HashMap<Class, MinMax>()
  {
    {
      put(float.class, new MinMax(-Float.MAX_VALUE, Float.MAX_VALUE));
      put(int.class, new MinMax(Integer.MIN_VALUE, Integer.MAX_VALUE));
      put(long.class, new MinMax(Long.MIN_VALUE, Long.MAX_VALUE));
    }
  };

  /**
   * Builds a one-row, one-field format for the parameter, or returns null when the type is not a
   * primitive, state or level. Primitive types are matched exactly, while state and level are
   * matched ignoring case.
   */
  public static TableFormat createFormat(AGGParameter parameter)
  {
    if (TYPE_PRIMITIVES.contains(parameter.getType()))
    {
      FieldFormat<Object> ff = FieldFormat.create(parameter.getName(),
          parameter.getType().charAt(0), parameter.getDescription(), null, true);
      addValidators(parameter, ff);
      return new TableFormat(1, 1, ff);
    }
    else if (TYPE_STATE.equalsIgnoreCase(parameter.getType()))
    {
      // Maps each state name to its description as the allowed selection values; a repeated name
      // keeps the last description.
      Map<Object, String> selectionValues = new HashMap<Object, String>();
      for (AGGState state : parameter.getStates())
      {
        selectionValues.put(state.getName(), state.getDescription());
      }
      return new TableFormat(1, 1, FieldFormat.create(parameter.getName(),
          'S', parameter.getDescription()).setSelectionValues(selectionValues));
    }
    else if (TYPE_LEVEL.equalsIgnoreCase(parameter.getType()))
    {
      FieldFormat<Object> ff = FieldFormat.create(parameter.getName(), 'F', parameter.getDescription(), null, true);
      // Level input is always validated against 0..100; the parameter's own min and max only set
      // the output range used in setLevelParameter.
      ff.addValidator(new LimitsValidator(LEVEL_LOW, LEVEL_HIGH));
      return new TableFormat(1, 1, ff);
    }
    return null;
  }

  /**
   * A limits validator is added only when at least one bound is declared; a bound that is missing
   * or unparsable falls back as described in readMinMax.
   */
  public static void addValidators(AGGParameter parameter, FieldFormat ff)
  {
    if (parameter.getMin() != null || parameter.getMax() != null)
    {
      MinMax minMax = readMinMax(parameter, ff);
      ff.addValidator(new LimitsValidator(minMax.min, minMax.max));
    }
  }

  /**
   * Parses both bounds with a non-nullable clone of the field format, so the caller's format is
   * left unchanged. When parsing a bound throws, the default for the field class is used, for
   * example Float.MAX_VALUE as max for a float field. For classes without a default, the error is
   * logged and that bound stays null.
   */
  public static MinMax readMinMax(AGGParameter parameter, FieldFormat ff)
  {
    MinMax result = new MinMax();
    FieldFormat maxMinFF = ff.clone();
    maxMinFF.setNullable(false);
    try
    {
      result.min = (Comparable) maxMinFF.valueFromString(parameter.getMin());
    }
    catch (Exception e)
    {
      final MinMax defaultLimit = DEFAULT_LIMITS.get(maxMinFF.getFieldClass());
      if (defaultLimit != null)
        result.min = defaultLimit.min;
      else
        LOGGER.error("Error parsing min for parameter: " + parameter.getName(), e);
    }
    try
    {
      result.max = (Comparable) maxMinFF.valueFromString(parameter.getMax());
    }
    catch (Exception e)
    {
      final MinMax minMax = DEFAULT_LIMITS.get(maxMinFF.getFieldClass());
      if (minMax != null)
        result.max = minMax.max;
      else
        LOGGER.error("Error parsing max for parameter: " + parameter.getName(), e);
    }
    return result;
  }

  /**
   * Pair of comparable bounds, either of which may be null.
   */
  private static class MinMax
  {
    private MinMax()
    {
    }

    private MinMax(Comparable min, Comparable max)
    {
      this.max = max;
      this.min = min;
    }

    Comparable max = null;
    Comparable min = null;
  }

  /**
   * Every listed attribute on every element receives the same value.
   */
  private static void overrideAttribute(List<SVGOMElement> affectedElements,
                                        final String[] attributesArray,
                                        String htmlValue)
  {
    for (SVGOMElement SVGOMElement : affectedElements)
    {
      for (String attribute : attributesArray)
      {
        SVGOMElement.setAttribute(attribute, htmlValue);
      }
    }
  }

  /**
   * Writes to each element's override style declaration, leaving its own style attribute
   * untouched. A null or empty value removes each property instead of setting it, and elements
   * that are not stylable are skipped.
   */
  private static void overrideStyle(List<SVGOMElement> affectedElements,
                                    final String[] cssAttributesArray,
                                    String htmlValue)
  {
    for (SVGOMElement svgElement : affectedElements)
    {
      if (svgElement instanceof SVGStylableElement)
      {
        CSSStyleDeclaration overrideStyle =
            ((SVGStylableElement) svgElement).getOverrideStyle();
        for (String cssAttribute : cssAttributesArray)
        {
          if (StringUtils.isEmpty(htmlValue))
          {
            overrideStyle.removeProperty(cssAttribute);
          }
          else
          {
            overrideStyle.setProperty(cssAttribute, htmlValue, null);
          }
        }
      }
    }
  }

  /**
   * Only elements implementing SMIL ElementTimeControl are affected; any animation value other
   * than play or stop, including null, does nothing.
   */
  private static void playStopAnimation(List<SVGOMElement> affectedElements, String animation)
  {
    boolean play = PLAY.equals(animation);
    boolean stop = STOP.equals(animation);
    for (SVGOMElement affectedElement : affectedElements)
    {
      if (affectedElement instanceof ElementTimeControl)
      {
        ElementTimeControl timeControl = (ElementTimeControl) affectedElement;
        if (play)
        {
          timeControl.beginElement();
        }
        else if (stop)
        {
          timeControl.endElement();
        }
      }
    }
  }

  @SuppressWarnings("WeakerAccess")
  public static final String PLAY = "play";
  @SuppressWarnings("WeakerAccess")
  public static final String STOP = "stop";

  /**
   * Input range of level parameters; a level of 50 is the middle of the min..max output range.
   */
  public static final float LEVEL_LOW = 0f;
  public static final float LEVEL_HIGH = 100f;
  /**
   * Contain drawing document
   */
  private final SVGOMDocument doc;
  /**
   * Map that contains all aggParameters. The Key of this Map are the parameter names {@link AGGParameter#getName()}.
   */
  private final Map<String, AGGParameter> parameters;
  /**
   * Map that contains animation parameters. The Key of this Map are the parameter names {@link AGGParameter#getName()}.
   */
  private final Map<String, AGGParameter> animationParameters;
  /**
   * Cache of affected SVG-els. The keys of this Map are AGGParameters
   */
  private final Map<AGGParameter, List<SVGOMElement>> affectedElementsCache;

  /**
   * Parameters are read from the document only here; if two share a name, the later one replaces
   * the earlier in the map.
   */
  public SVGController(SVGOMDocument svgDocument)
  {
    doc = svgDocument;
    parameters = new HashMap<String, AGGParameter>();
    animationParameters = new HashMap<String, AGGParameter>();
    affectedElementsCache = new HashMap<AGGParameter, List<SVGOMElement>>();
    final List<AGGParameter> aggParameters = AGGParameter.fromDOM(SVGController.this.doc);
    for (AGGParameter parameter : aggParameters)
    {
      putToParameterMaps(parameter);
    }
  }

  public Map<String, AGGParameter> getParameters()
  {
    return parameters;
  }

  /**
   * Walks every node under the root element and keeps those accepted by the parameter-specific
   * filter, casting each to SVGOMElement.
   */
  public List<SVGOMElement> collectElementsFor(AGGParameter parameter)
  {
    final List<SVGOMElement> result = new ArrayList<SVGOMElement>();
    final SVGUtils.NodeFilter cssClassFilter = new SVGUtils.NodeFilter(parameter);
    final NodeIterator nodeIterator = doc.createNodeIterator(doc.getRootElement(), NodeFilter.SHOW_ALL,
        cssClassFilter, true);
    Node n = nodeIterator.nextNode();
    while (n != null)
    {
      result.add((SVGOMElement) n);
      n = nodeIterator.nextNode();
    }
    result.remove(0);
    return result;
  }

  /**
   * Does nothing if no parameter has this property name or the drawing is null. Otherwise the
   * value is applied through SVGUtils.updateSVG, and the document is rebuilt only for parameters
   * marked forceRepaint.
   */
  public void handleSVGParameter(final WVectorDrawing vectorDrawing, final String prop, JSVGCanvas canvas)
  {
    final AGGParameter parameter = (AGGParameter) getParameters().get(prop);
    if (parameter != null && vectorDrawing != null)
    {
      Runnable applyParameterToSVGDoc = new Runnable()
      {
        @Override
        public void run()
        {
          setParameterValue(parameter, vectorDrawing.getCustomProperty(prop));
          if (parameter.isForceRepaint())
          {
            forceSVGRebuild(vectorDrawing);
          }
        }
      };
      SVGUtils.updateSVG(canvas, applyParameterToSVGDoc);
    }
  }

  /**
   * Applies every parameter from the drawing's custom properties and then rebuilds once, whatever
   * the forceRepaint flags say.
   */
  public void setParameterValues(WVectorDrawing vectorDrawing)
  {
    for (String key : getParameters().keySet())
    {
      final AGGParameter parameter = getParameters().get(key);
      setParameterValue(parameter, vectorDrawing.getCustomProperty(parameter.getName()));
    }

    forceSVGRebuild(vectorDrawing);
  }

  /**
   * State and level types are matched case-sensitively here; a parameter of any other type is
   * ignored.
   */
  public void setParameterValue(AGGParameter parameter, DataTable value)
  {
    if (TYPE_PRIMITIVES.contains(parameter.getType()))
    {
      setPrimitiveParameterValue(parameter, value);
    }
    else if (TYPE_STATE.equals(parameter.getType()))
    {
      setStateParameterValue(parameter, value);
    }
    else if (TYPE_LEVEL.equals(parameter.getType()))
    {
      setLevelParameter(parameter, value);
    }
  }

  /**
   * A state parameter is also recorded as animated as soon as any inner parameter of any of its
   * states declares an animation.
   */
  private void putToParameterMaps(AGGParameter parameter)
  {
    parameters.put(parameter.getName(), parameter);
    if (TYPE_STATE.equals(parameter.getType()))
    {
      for (AGGState aggState : parameter.getStates())
      {
        for (AGGParameter innerParameter : aggState.getParameters())
        {
          if (!StringUtils.isEmpty(innerParameter.getAnimation()))
          {
            animationParameters.put(parameter.getName(), parameter);
            break;
          }
        }
      }
    }
  }

  /**
   * Element lookups are cached per parameter object; AGGParameter does not override equals, so
   * keys compare by identity, and elements added to the document later are not picked up.
   */
  private List<SVGOMElement> getAffectedElementsFor(AGGParameter parameter)
  {
    if (!affectedElementsCache.containsKey(parameter))
    {
      affectedElementsCache.put(parameter, collectElementsFor(parameter));
    }
    return affectedElementsCache.get(parameter);
  }

  /**
   * The table's bean is taken as the state name; an unknown name changes nothing. Each inner
   * parameter of the chosen state sets its attributes to its value and plays or stops its
   * animation, but its CSS attributes are not applied.
   */
  private void setStateParameterValue(AGGParameter stateParameter, DataTable value)
  {
    try
    {
      String stateName = (String) SVGUtils.beanFromTable(value);
      AGGState aggState = stateParameter.getStatesByNames().get(stateName);
      if (aggState != null)
      {
        for (AGGParameter innerParameter : aggState.getParameters())
        {
          List<SVGOMElement> affectedElements = getAffectedElementsFor(innerParameter);
          overrideAttribute(affectedElements, innerParameter.getAttributes(), innerParameter.getValue());
          playStopAnimation(affectedElements, innerParameter.getAnimation());
        }
      }
    }
    catch (DataTableException e)
    {
      LOGGER.error(e.getMessage(), e);
    }
  }

  /**
   * With no attribute or CSS targets and a non-null value, the value replaces the text content of
   * each element. If the value is null and targets exist, the attributes receive null and the CSS
   * properties are removed.
   */
  private void setPrimitiveParameterValue(AGGParameter parameter, DataTable value)
  {
    String[] cssAttributesArray = parameter.getCssAttributes();
    String[] attributesArray = parameter.getAttributes();
    List<SVGOMElement> affectedElements = getAffectedElementsFor(parameter);
    String htmlValue = SVGUtils.getHTMLValue(value, parameter);
    if (cssAttributesArray.length == 0 && attributesArray.length == 0 && htmlValue != null) // set as text
    {
      for (SVGOMElement svgomElement : affectedElements)
      {
        svgomElement.setTextContent(htmlValue);
      }
      return;
    }
    overrideAttribute(affectedElements, attributesArray, htmlValue);
    overrideStyle(affectedElements, cssAttributesArray, htmlValue);
  }

  /**
   * Maps level 0..100 linearly onto min..max. For example, min 0, max 200 and level 25 give step 2
   * and v 50, encoded as "50.000000" before any pattern is applied. The bounds come from the
   * value's own first field format.
   */
  private void setLevelParameter(AGGParameter parameter, DataTable value)
  {
    try
    {
      Float levelValue = (Float) SVGUtils.beanFromTable(value);
      if (levelValue != null)
      {
        MinMax minMax = readMinMax(parameter, value.getFormat(0));
        float step = ((Float) minMax.max - ((Float) minMax.min)) / 100;
        float v = ((Float) minMax.min + (levelValue * step));

        String htmlValue = SVGEncoder.patternIfNeeded(String.format(Locale.ROOT, "%f", v), parameter);
        String[] attributesArray = parameter.getAttributes();
        String[] cssAttributesArray = parameter.getCssAttributes();
        List<SVGOMElement> affectedElements = getAffectedElementsFor(parameter);
        overrideAttribute(affectedElements, attributesArray, htmlValue);
        overrideStyle(affectedElements, cssAttributesArray, htmlValue);
      }
    }
    catch (DataTableException e)
    {
      LOGGER.error("Can't decode level value: " + parameter.getName(), e);
    }
  }

  /**
   * Force removal SVG from document rootElement and add it again in order to apply new CSS properties.<br>
   *
   * @param vectorDrawing - use this argument to re-apply the animated State params
   */
  private void forceSVGRebuild(WVectorDrawing vectorDrawing)
  {
    // Detaching and reattaching the root makes Batik rebuild the rendering so the new override
    // styles take effect.
    SVGSVGElement rootElement = doc.getRootElement();
    doc.removeChild(rootElement);
    doc.appendChild(rootElement);
    // Animated state parameters are applied again from the drawing's current values, so their play
    // and stop calls run on the reattached tree.
    for (String name : animationParameters.keySet())
    {
      setStateParameterValue(animationParameters.get(name), vectorDrawing.getCustomProperty(name));
    }
  }

}
