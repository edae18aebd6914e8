/*
 * Reads the parameter definitions embedded in an SVG document into a list of AGGParameter beans.
 * fromDOM takes the first agg:params element and serializes it back to XML text with a JAXP
 * Transformer. fromXML then hands that text to a single, lazily built XStream instance. That
 * instance accepts only whitelisted types and is configured from the annotations on this class and
 * AGGState. Comma-separated attributes become String arrays through CommaSeparatedConverter, and
 * nested state elements fill the states list, which getStatesByNames indexes on first use.
 */
package com.renretec.aggregate.common.widget.svg;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.renretec.aggregate.common.Log;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.AbstractParentNode;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

@XStreamAlias("agg:param")
public class AGGParameter {

    private static final Logger LOGGER = Log.WIDGETS;
    private static final char SEPARATOR = ',';
    /**
     * Created on the first getXStream call and shared by every later caller; it is only read or
     * written inside the synchronized getter.
     */
    private static XStream X_STREAM;
    /**
     * Used both as the tag searched for in the document and as the XStream alias for List, so the
     * serialized fragment's root element is read as a List.
     */
    private static final String AGG_PARAMS = "agg:params";

    /**
     * Synchronized so that concurrent first calls still build one instance. Adding
     * NoTypePermission.NONE first clears every permission, so only null, primitives, the listed
     * classes and types in this package are accepted when reading XML.
     */
    public static synchronized XStream getXStream() {
        if (X_STREAM == null) {
            X_STREAM = new XStream();
            X_STREAM.addPermission(NoTypePermission.NONE);
            X_STREAM.addPermission(NullPermission.NULL);
            X_STREAM.addPermission(PrimitiveTypePermission.PRIMITIVES);
            X_STREAM.allowTypes(new Class[]{AGGParameter.class, AGGState.class, String.class, String[].class, List.class, ArrayList.class});
            X_STREAM.allowTypesByWildcard(new String[]{AGGParameter.class.getPackage().getName() + ".*"});
            // With the root read as a List, its agg:param children map to this class through the
            // class-level alias that processAnnotations registers next.
            X_STREAM.alias(AGG_PARAMS, List.class);
            X_STREAM.processAnnotations(AGGParameter.class);
            X_STREAM.processAnnotations(AGGState.class);
        }
        return X_STREAM;
    }

    /**
     * Returns the first agg:params element as XML text with no XML declaration, or null when the
     * document has no such element. Any transformer failure is rethrown as IllegalStateException
     * with the original exception as its cause.
     */
    public static String getAggParamsContents(AbstractParentNode document) {
        final NodeList aggParamsNodes = document.getElementsByTagName(AGG_PARAMS);
        final int paramsNodeLength = aggParamsNodes.getLength();
        if (paramsNodeLength > 0) {
            // Extra agg:params elements are only logged; their contents are never read.
            if (paramsNodeLength != 1) {
                LOGGER.warn("Document must not have more than one <" + AGG_PARAMS + "> tag. All tags except first will be ignored.");
            }
            try {
                final TransformerFactory transformerFactory = TransformerFactory.newInstance();
                final Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

                final StringWriter writer = new StringWriter();
                final Result result = new StreamResult(writer);
                final Source source = new DOMSource(aggParamsNodes.item(0));
                transformer.transform(source, result);
                writer.close();
                return writer.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Null or empty text, and any parse failure, yield the immutable empty list, so callers must
     * not add to the result. Parse errors are logged, not thrown. The unchecked cast relies on the
     * XML root being mapped to a List.
     */
    public static List<AGGParameter> fromXML(String parametersXML) {
        List<AGGParameter> result = Collections.emptyList();
        if (!StringUtils.isEmpty(parametersXML)) {
            XStream xStream = getXStream();
            try {
                result = (List<AGGParameter>) xStream.fromXML(parametersXML);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * A document with no agg:params element gives null text here, which fromXML also turns into
     * the empty list.
     */
    public static List<AGGParameter> fromDOM(AbstractParentNode doc) {
        if (doc == null) {
            return Collections.emptyList();
        }
        final String parametersXML = getAggParamsContents(doc);
        return fromXML(parametersXML);
    }

    /**
     * All whitespace is deleted before splitting, so "fill, stroke" gives [fill, stroke].
     * StringUtils.split drops empty tokens, so "a,,b" gives [a, b]. Null or empty input gives a
     * zero-length array.
     */
    private static String[] splitString(String commasString) {
        return StringUtils.isEmpty(commasString) ? new String[0] : StringUtils.split(StringUtils.deleteWhitespace(commasString), SEPARATOR);
    }

    public static class CommaSeparatedConverter implements SingleValueConverter {


        @Override
        public String toString(Object obj) {
            return StringUtils.join((String[]) obj, SEPARATOR);
        }

        @Override
        public Object fromString(String str) {
            return splitString(str);
        }

        @Override
        public boolean canConvert(Class type) {
            return type.equals(String.class);
        }


    }

    /**
     * Index built on the first getStatesByNames call and never rebuilt, so states added to the
     * list later are missing from it.
     */
    private Map<String, AGGState> statesByNames = null;
    @XStreamAsAttribute
    private String name;
    @XStreamAsAttribute
    private String description;
    @XStreamAsAttribute
    private String type;

    /**
     * The initializers cover beans created with new; the array getters below also replace null,
     * which covers objects whose fields were left unset.
     */
    @XStreamAsAttribute
    @XStreamConverter(CommaSeparatedConverter.class)
    private String[] cssAttributes = new String[0];

    @XStreamAsAttribute
    @XStreamConverter(CommaSeparatedConverter.class)
    private String[] attributes = new String[0];

    @XStreamAsAttribute
    @XStreamConverter(CommaSeparatedConverter.class)
    private String[] classes = new String[0];

    @XStreamAsAttribute
    @XStreamConverter(CommaSeparatedConverter.class)
    private String[] ids = new String[0];

    @XStreamAsAttribute
    private String value;
    @XStreamAsAttribute
    private String max;
    @XStreamAsAttribute
    private String min;
    @XStreamAsAttribute
    private String pattern;
    @XStreamAsAttribute
    private String animation;
    @XStreamAsAttribute
    private Boolean forceRepaint;

    /**
     * Implicit collection: each state element appears directly inside agg:param with no wrapping
     * element.
     */
    @XStreamImplicit
    @XStreamAsAttribute
    private List<AGGState> states = new ArrayList<AGGState>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A null array is replaced by an empty one and stored back, so callers can iterate the result
     * without a null check.
     */
    public String[] getCssAttributes() {
        if (cssAttributes == null) {
            cssAttributes = new String[0];
        }

        return cssAttributes;
    }

    public String[] getClasses() {
        if (classes == null) {
            classes = new String[0];
        }
        return classes;
    }

    public void setClasses(String[] classes) {
        this.classes = classes;
    }


    public String[] getIds() {
        if (ids == null) {
            ids = new String[0];
        }
        return ids;
    }

    public void setIds(String[] value) {
        this.ids = value;
    }

    public String[] getAttributes() {
        if (attributes == null) {
            attributes = new String[0];
        }
        return attributes;
    }

    public void setAttributes(String[] attributes) {
        this.attributes = attributes;
    }

    public List<AGGState> getStates() {
        return states;
    }

    /**
     * Keys states by name. With duplicate names the later state in the list wins. When states is
     * null the result is null.
     */
    public Map<String, AGGState> getStatesByNames() {

        if (states != null && statesByNames == null) {
            statesByNames = new HashMap<String, AGGState>(states.size());
            for (AGGState state : states) {
                statesByNames.put(state.getName(), state);
            }
        }

        return statesByNames;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMax() {
        return max;
    }

    public String getMin() {
        return min;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getAnimation() {
        return animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    /**
     * A null flag is stored back as false, so callers can unbox the result directly.
     */
    public Boolean isForceRepaint() {
        if (forceRepaint == null) {
            forceRepaint = false;
        }
        return forceRepaint;
    }

    public void setForceRepaint(Boolean forceRepaint) {
        this.forceRepaint = forceRepaint;
    }
}
