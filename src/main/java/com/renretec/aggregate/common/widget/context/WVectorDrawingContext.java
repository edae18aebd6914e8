/*
 * Holds the variable model of a vector drawing widget: a drawing variable carrying SVG file bytes,
 * plus component properties for flips, scale, rotation, alignment, margins, aspect ratio,
 * interactions and maximize. When definitions are first created, and again whenever the drawing
 * setter runs, the SVG bytes are parsed with Batik and the AGG parameters found in the DOM are
 * turned into custom property definitions in the SVG group. Before adding,
 * removePreviousPropertiesIfNeeded compares the existing SVG-group definitions with the freshly
 * parsed parameters. Definitions whose parameter vanished or changed format are dropped, together
 * with the component's stored value, and only new or changed parameters are added again.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.svg.AGGParameter;
import com.renretec.aggregate.common.widget.svg.SVGController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Context for a WVectorDrawing component; the drawing-specific variables are layered on top of
 * those built by WAbstractContext.
 */
public class WVectorDrawingContext extends WAbstractContext<WComponentContext, WVectorDrawing> {
	
	public static final String X_MIN = "xMin";
	public static final String X_MID = "xMid";
	public static final String X_MAX = "xMax";

	/**
	 * Selection keys for the vertical alignment property, whose default is Y_MID; unlike the X
	 * keys they begin with an uppercase Y.
	 */
	public static final String Y_MIN = "YMin";
	public static final String Y_MID = "YMid";
	public static final String Y_MAX = "YMax";
	
	/**
	 * Group that marks definitions built from SVG parameters; removePreviousPropertiesIfNeeded
	 * only reconciles definitions in this group, so built-in properties are never removed by it.
	 */
	public static final String GROUP_SVG = ContextUtils.createGroup("default", Res.get().getString("svgGroup"));

	private static final Logger LOGGER = Logger.getLogger("ag.widgets");

	public static final String V_DRAWING = "drawing";
	
	public static final String V_FLIP_HORIZONTAL = "flipHorizontal";
	public static final String V_FLIP_VERTICAL = "flipVertical";
	
	public static final String V_SCALE = "scale";
	
	public static final String V_ROTATION = "rotation";
	
	public static final String V_HORIZONTAL_ALIGN = "horizontalAlign";
	public static final String V_VERTICAL_ALIGN = "verticalAlign";
	
	public static final String V_X_MARGIN_PERCENT = "xMarginPercent";
	public static final String V_Y_MARGIN_PERCENT = "yMarginPercent";
	
	public static final String V_PRESERVE_ASPECT_RATIO = "preserveAspectRatio";
	
	public static final String V_ENABLE_INTERACTIONS = "enableInteractions";
	
	public static final String V_MAXIMIZE = "maximize";
	
	/**
	 * Created without fields; the static block adds the drawing field, and it must do so before
	 * DRAWING_VD is built from this format.
	 */
	public static final TableFormat VFT_DRAWING = new TableFormat(1, 1);
	
	protected static final TableFormat VFT_FLIP_HORIZONTAL = new TableFormat(1, 1, "<" + V_FLIP_HORIZONTAL + "><B><D=" + Res.get().getString("wFlipHorizontal") + ">");
	protected static final TableFormat VFT_FLIP_VERTICAL = new TableFormat(1, 1, "<" + V_FLIP_VERTICAL + "><B><D=" + Res.get().getString("wFlipVertical") + ">");

	/**
	 * Float scale with default 1, limited by its validator to the range 0.001 to
	 * Integer.MAX_VALUE.
	 */
	protected static final TableFormat VFT_SCALE = new TableFormat(1, 1, "<" + V_SCALE + "><F><D=" + Res.get().getString("wScale") + "><A=1><V=<L=0.001 " + Integer.MAX_VALUE + ">>");
	protected static final TableFormat VFT_ROTATION = new TableFormat(1, 1, "<" + V_ROTATION + "><F><D=" + Res.get().getString("wRotation") + "><A=0>");
	
	protected static final TableFormat VFT_HORIZONTAL_ALIGN = new TableFormat(1, 1, FieldFormat.create(V_HORIZONTAL_ALIGN, 'S', Cres.get().getString("wHorizontalAlignment"), X_MID).setSelectionValues(horizontalAlignSelValues()));
	protected static final TableFormat VFT_VERTICAL_ALIGN = new TableFormat(1, 1, FieldFormat.create(V_VERTICAL_ALIGN, 'S', Cres.get().getString("wVerticalAlignment"), Y_MID).setSelectionValues(verticalAlignSelValues()));

	protected static final TableFormat VFT_X_MARGIN_PERCENT = new TableFormat(1, 1, "<" + V_X_MARGIN_PERCENT + "><F><D=" + Res.get().getString("wXMarginPercent") + "><A=0>");
	protected static final TableFormat VFT_Y_MARGIN_PERCENT = new TableFormat(1, 1, "<" + V_Y_MARGIN_PERCENT + "><F><D=" + Res.get().getString("wYMarginPercent") + "><A=0>");

	/**
	 * Boolean defaulting to true; the bindings in the static block tie the enabled state of both
	 * alignment fields to this value.
	 */
	protected static final TableFormat VFT_PRESERVE_ASPECT_RATIO = new TableFormat(1, 1, "<" + V_PRESERVE_ASPECT_RATIO + "><B><D=" + Res.get().getString("wPreserveAspectRatio") + "><A=" + true + ">");
	
	protected static final TableFormat VFT_ENABLE_INTERACTIONS = new TableFormat(1, 1, "<" + V_ENABLE_INTERACTIONS + "><B><D=" + Res.get().getString("wEnableInteractions") + "><A=" + false + ">");
	
	protected static final TableFormat VFT_MAXIMIZE = new TableFormat(1, 1, "<" + V_MAXIMIZE + "><B><D=" + Res.get().getString("wMaximize") + "><A=" + false + ">");
	
	/**
	 * Shared template definition; each context clones it so that attaching a setter never touches
	 * the shared instance.
	 */
	public static VariableDefinition DRAWING_VD;
	
	static {
		// The drawing field is given an XML text editor filtered to the svg extension.
		FieldFormat fieldFormat = FieldFormat.create("<drawing><A><F=NI><D=" + Cres.get().getString("wSVGFile") + "><E=" + "image" + ">");
		final List<String> svgExt = Arrays.asList("svg");
		final String editorOptions = DataFieldFormat.encodeTextEditorOptions("xml",
				Res.get().getString("svgFileFilter"), null, svgExt);
		fieldFormat.setEditorOptions(editorOptions);
		VFT_DRAWING.addField(fieldFormat);

		// Alignment fields are enabled only while preserveAspectRatio is true, and the margin
		// fields below only while maximize is true.
		VFT_PRESERVE_ASPECT_RATIO.addBinding(V_HORIZONTAL_ALIGN + "$#enabled", "{" + V_PRESERVE_ASPECT_RATIO + "}");
		VFT_PRESERVE_ASPECT_RATIO.addBinding(V_VERTICAL_ALIGN + "$#enabled", "{" + V_PRESERVE_ASPECT_RATIO + "}");
		
		VFT_MAXIMIZE.addBinding(V_X_MARGIN_PERCENT + "$#enabled", "{" + V_MAXIMIZE + "}");
		VFT_MAXIMIZE.addBinding(V_Y_MARGIN_PERCENT + "$#enabled", "{" + V_MAXIMIZE + "}");
		
		DRAWING_VD = new VariableDefinition(V_DRAWING, VFT_DRAWING, true, true, Cres.get().getString("wSVGFile"), "default");
	}
	
	/**
	 * A LinkedHashMap keeps the left, center, right order in the selection list; the vertical
	 * variant below does the same for top, center, bottom.
	 */
	private static Map<String, String> horizontalAlignSelValues() {
		return new LinkedHashMap<String, String>() {
			{
				put(X_MIN, Cres.get().getString("wLeft"));
				put(X_MID, Cres.get().getString("wCenter"));
				put(X_MAX, Cres.get().getString("wRight"));
			}
		};
	}
	
	private static Map<String, String> verticalAlignSelValues() {
		return new LinkedHashMap<String, String>() {
			{
				put(Y_MIN, Cres.get().getString("wTop"));
				put(Y_MID, Cres.get().getString("wCenter"));
				put(Y_MAX, Cres.get().getString("wBottom"));
			}
		};
	}
	
	/**
	 * Built lazily by getDrawingSetter and reused for every later call.
	 */
	private VariableSetter drawingSetter;
	
	
	public WVectorDrawingContext(WVectorDrawing component, WidgetTemplate widget) {
		super(component, widget);
	}
	
	@Override
	protected void createVariableDefinitions() {
		super.createVariableDefinitions();
		// Cloned per context so the setter bound to this instance's component stays local to it.
		VariableDefinition drawingVD = DRAWING_VD.clone();
		drawingVD.setSetter(getDrawingSetter());
		addDefaultVariableDefinition(drawingVD);
		
		// Inherited generic definitions that a vector drawing does not use are removed after the
		// base definitions have been built.
		removeVariableDefinition("foreground");
		removeVariableDefinition("background");
		removeVariableDefinition("opaque");
		removeVariableDefinition("font");
		removeVariableDefinition("enabled");
		removeVariableDefinition("toolTipText");
		
		addComponentPropertyDefinition(V_ENABLE_INTERACTIONS, Res.get().getString("wEnableInteractions"), VFT_ENABLE_INTERACTIONS);
		addComponentPropertyDefinition(V_FLIP_HORIZONTAL, Res.get().getString("wFlipHorizontal"), VFT_FLIP_HORIZONTAL);
		addComponentPropertyDefinition(V_FLIP_VERTICAL, Res.get().getString("wFlipVertical"), VFT_FLIP_VERTICAL);
		addComponentPropertyDefinition(V_SCALE, Res.get().getString("wScale"), VFT_SCALE);
		addComponentPropertyDefinition(V_ROTATION, Res.get().getString("wRotation"), VFT_ROTATION);
		
		addComponentPropertyDefinition(V_PRESERVE_ASPECT_RATIO, Res.get().getString("wPreserveAspectRatio"), VFT_PRESERVE_ASPECT_RATIO);
		addComponentPropertyDefinition(V_HORIZONTAL_ALIGN, Cres.get().getString("wHorizontalAlignment"), VFT_HORIZONTAL_ALIGN);
		addComponentPropertyDefinition(V_VERTICAL_ALIGN, Cres.get().getString("wVerticalAlignment"), VFT_VERTICAL_ALIGN);
		
		addComponentPropertyDefinition(V_MAXIMIZE, Res.get().getString("wMaximize"), VFT_MAXIMIZE);
		addComponentPropertyDefinition(V_X_MARGIN_PERCENT, Res.get().getString("wXMarginPercent"), VFT_X_MARGIN_PERCENT);
		addComponentPropertyDefinition(V_Y_MARGIN_PERCENT, Res.get().getString("wYMarginPercent"), VFT_Y_MARGIN_PERCENT);
		
		// Syncs the SVG-derived properties with whatever drawing the component already holds, so
		// saved parameters appear before any new drawing is set.
		Data drawing = getComponent().getDrawing();
		addRemoveSVGParameters(drawing);
	}

	private void addRemoveSVGParameters(Data drawing) {
		Map<String, AGGParameter> nameToSVGParameterMap = readSVGCustomPropertiesFrom(drawing);
		
		addRemoveSVGParameters(nameToSVGParameterMap);
	}
	
	/**
	 * The map is mutated: removePreviousPropertiesIfNeeded deletes entries whose definitions are
	 * still valid, so the loop only adds parameters that are new or whose format changed.
	 */
	protected void addRemoveSVGParameters(Map<String, AGGParameter> nameToSVGParameterMap){
		removePreviousPropertiesIfNeeded(nameToSVGParameterMap);
		
		for (String name : nameToSVGParameterMap.keySet()){
			AGGParameter parameter = nameToSVGParameterMap.get(name);
			TableFormat format = SVGController.createFormat(parameter);
			
			try{
				// True when the component has no stored value under this name or its stored format
				// differs; for example, a parameter that changes from integer to string makes it
				// true.
				boolean noSavedPropertyYet = getComponent().getCustomProperty(name) == null || !format.equals(getComponent().getCustomProperty(name).getFormat());
				addCustomPropertyVDToGroup(name, parameter.getDescription(), format, noSavedPropertyYet, GROUP_SVG);
			} catch (IllegalArgumentException e) {
				// A parameter that cannot be added is logged and skipped, and the remaining
				// parameters are still processed.
				LOGGER.error(e.getMessage(), e);
			}
		} 
	}

	private void removePreviousPropertiesIfNeeded(Map<String, AGGParameter> nameToSVGParameterMap) {
		List<VariableDefinition> variableDefinitions = getVariableDefinitions();
		for (VariableDefinition variableDefinition : variableDefinitions) {
			if(GROUP_SVG.equals(variableDefinition.getGroup())){
				AGGParameter parameter = nameToSVGParameterMap.get(variableDefinition.getName());
				// Kept only when the parsed SVG still declares a parameter of this name whose
				// generated format equals the existing one. For example, an existing "level" whose
				// format is unchanged stays and is dropped from the map, while a changed format
				// removes both the definition and the stored value so the loop re-adds it.
				boolean propertyIsPresent = parameter != null && variableDefinition.getFormat().equals(SVGController.createFormat(parameter));
				if(propertyIsPresent) {
					nameToSVGParameterMap.remove(variableDefinition.getName());
				} else {
					removeVariableDefinition(variableDefinition.getName());
					
					getComponent().removeCustomProperty(variableDefinition.getName());
				}
			}
		}
	}

	/**
	 * Returns an empty map when the drawing or its bytes are null, or when reading fails with an
	 * IOException.
	 */
	private Map<String, AGGParameter> readSVGCustomPropertiesFrom(Data drawing) {
		Map<String, AGGParameter> nameToSVGParameterMap = new LinkedHashMap<>();
		
		if (drawing != null && drawing.getData() != null) {
			try {
				String parser = XMLResourceDescriptor.getXMLParserClassName();
				// When the default resolution returns null, an empty input source is supplied, so
				// the SAX parser reads empty content instead of opening the entity's system
				// identifier itself.
				SAXSVGDocumentFactory svgDoc = new SAXSVGDocumentFactory(parser) {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
						InputSource source = super.resolveEntity(publicId, systemId);
						return source != null ? source : new InputSource(new StringReader(""));
					}
				};
				
				ByteArrayInputStream stream = new ByteArrayInputStream(drawing.getData());
				
				// The component name is passed as the document URI.
				SVGOMDocument doc = (SVGOMDocument)svgDoc.createDocument(getComponent().getName(), stream);
				
				List<AGGParameter> aggParameters = AGGParameter.fromDOM(doc);
				
				for (AGGParameter aggParameter : aggParameters){
					// If two parameters share a name, the later one replaces the earlier value.
					nameToSVGParameterMap.put(aggParameter.getName(), aggParameter);
				}
				
				return nameToSVGParameterMap;
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		
		return nameToSVGParameterMap;
	}

	/**
	 * The same setter instance is returned on every call once built.
	 */
	public VariableSetter getDrawingSetter() {
		if (drawingSetter == null) {
			drawingSetter = new VariableSetter() {
				public boolean set(Context con, VariableDefinition def,
						CallerController caller, RequestController request, DataTable value) throws ContextException {
					// Reads the drawing from the first record and stores it on the component
					// before parsing, so the property set always matches the drawing just stored;
					// returning true reports the value as set.
					Data drawing = value.rec().getData(V_DRAWING);
					getComponent().setDrawing(drawing);
					
					addRemoveSVGParameters(drawing);
					return true;
				}
			};
		}
		return drawingSetter;
	}
}
