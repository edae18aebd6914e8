/*
 * Renders a table cell editor as a one-row table. Its cells hold a context-menu link, then either
 * a read-only display or the editor's input children, then an extra button for table editors.
 * Children are split by type: UICommand children become links in document order, and other
 * UIComponentBase children become inputs. The CellEditor model and an optional menu flag are read
 * from the component's attributes. Because getRendersChildren returns true and encodeChildren is
 * empty, all children are written from encodeBegin through encodeParentAndChildren.
 */
package com.renretec.web.taglib;

import com.icesoft.faces.component.ext.HtmlCommandButton;
import com.icesoft.faces.component.ext.HtmlCommandLink;
import com.icesoft.faces.component.outputprogress.OutputProgress;
import com.icesoft.faces.renderkit.dom_html_basic.DomBasicInputRenderer;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.EditorType;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class CellEditorRenderer extends DomBasicInputRenderer{
	private static final String ICE_OUT_TXT = "iceOutTxt";
	/**
	 * Keys looked up in the component's attribute map.
	 */
	public static final String EDITOR_BINDING_ATTRIBUTE = "editor";
	public static final String MENU_BINDING_ATTRIBUTE = "menu";
	
	public void encodeBegin(FacesContext context, UIComponent component)
			throws IOException {
		
	    //make sure we should be rendering 
        if (!component.isRendered()) { return; }
        
		encodeCellEditor(context, component);
	}
	
	private void encodeCellEditor(FacesContext fContext,UIComponent component) throws IOException{
		List<UIComponentBase> inputs = new LinkedList<UIComponentBase>();
		List<UICommand> links = new LinkedList<UICommand>();
		if(component.getChildCount() > 0){			
			for(Object ob : component.getChildren()) {
				// UICommand is tested first because it is itself a UIComponentBase. The resulting
				// link order matters: index 0 is the menu link, 1 the action link for references
				// and 2 the button, so at least three UICommand children are needed, and the third
				// must be an HtmlCommandButton.
				if(ob instanceof UICommand){
					links.add((UICommand)ob);	
				} else if(ob instanceof UIComponentBase){
					UIComponentBase input =(UIComponentBase)ob;
					inputs.add(input);					
				}				
			}
		}
		
		ResponseWriter writer = fContext.getResponseWriter(); 		
		writer.startElement("table", component);
		Object obj = component.getAttributes().get(EDITOR_BINDING_ATTRIBUTE);
		CellEditor edit=(CellEditor)obj;
		FieldFormat fieldFormat = edit.getFieldFormat(); 
		// Read-only cells get a bgcolor. A color without "#" gets one prefixed, so "FFCC00"
		// becomes "#FFCC00", and null falls back to #ECE9D8.
		boolean readonlyStyle = fieldFormat.isReadonly() || edit.isEditorReadonly();
		if (readonlyStyle){
			String color = edit.getColor();
			if ((color != null) && !(color.startsWith("#"))){
				color = "#" + color;
			}
			
			String bgcolor = (color != null) ? color : "#ECE9D8";
			writer.writeAttribute("bgcolor", bgcolor, null); 
		}
		writer.writeAttribute("style", "width: 100%; height: 100%;", null);
		String attrs;
		ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents();
		// The offsets passed to the menu are 0,0 while any modal component is open and -20,-20
		// otherwise.
		if ((modalComponents != null) && modalComponents.isNotEmpty()){
			// no menu offset while a modal component is shown
			attrs = "event,0,0"; 
		} else {			
			attrs = "event,-20,-20";			
		}		
		// A right click computes the menu position, clicks the internal link and returns false to
		// suppress the browser's own menu.
		writer.writeAttribute("oncontextmenu", "WebDesktop.Menu.calculateMenuCoords(" + attrs + "); clickInternalHrefNode(this,event); return false;", null);

		writer.startElement("tr", component);
		
		HtmlCommandLink link = (HtmlCommandLink)links.get(0);
		
		Object menu = component.getAttributes().get(MENU_BINDING_ATTRIBUTE);
		
		// The menu cell is left out only when the attribute equals the string "false"; a Boolean
		// false object is not equal to that string, so the cell is still written.
		if((menu==null)||(!Boolean.toString(false).equals(menu)))
		{
			writer.startElement("td", component);
			encodeParentAndChildren(fContext, link);
			writer.endElement("td");
		}

		encodeCellContents(fContext, edit, (HtmlCommandLink)links.get(1), inputs, (HtmlCommandButton)links.get(2));
			
		writer.endElement("tr");
		writer.endElement("table");
	}

	public void encodeCellContents(FacesContext fContext, CellEditor edit, HtmlCommandLink actionPerformedLink, List<UIComponentBase> inputs, HtmlCommandButton button) throws IOException {
		FieldFormat fieldFormat = edit.getFieldFormat(); 
		// Uses the same read-only test as the bgcolor choice in encodeCellEditor.
		boolean readonlyStyle = fieldFormat.isReadonly() || edit.isEditorReadonly();
		if (readonlyStyle){
			encodeReadonlyPart(edit, fieldFormat, fContext, actionPerformedLink);
		} else {
			encodeWritablePart(fContext, inputs);
		}		
		encodeAdditionalCellContents(fContext, edit, button);			
	}
	
	private void encodeReadonlyPart(CellEditor edit, FieldFormat fieldFormat, FacesContext fContext, HtmlCommandLink actionPerformedLink) throws IOException {
		ResponseWriter writer = fContext.getResponseWriter();
		// An optional padded icon cell comes before the content cell.
		if (edit.getIcon() != null) {
            writer.startElement("td", null);
            writer.writeAttribute("style", "padding-left: 5px;", null);
            writer.startElement("img", null);
            writer.writeAttribute("src", edit.getIcon(), null);
            writer.endElement("img");
            writer.endElement("td");
        }		
		encodeReadonlyContentPart(fieldFormat, edit, fContext, actionPerformedLink);
	}
	
	private void encodeReadonlyContentPart(FieldFormat fieldFormat, CellEditor edit, FacesContext fContext,
			HtmlCommandLink actionPerformedLink) throws IOException {
		ResponseWriter writer = fContext.getResponseWriter();
		writer.startElement("td", null);			    
		writer.writeAttribute("width", "100%", null);
		writer.writeAttribute("style", "padding: 5px;", null);

		// "reference" renders the action link, "bar" renders a progress bar, and any other editor
		// renders text, with an extra cell for "period".
		if ("reference".equals(fieldFormat.getEditor())) {			
			encodeParentAndChildren(fContext, actionPerformedLink);
		} else {
		    Object pageData = edit.getPageData();

		    if ("bar".equals(fieldFormat.getEditor())) {
		      OutputProgress op=getOutputProgressComponent();		      
		      Object tmp = pageData;
		      // For example, a Long of 30 with options "60" gives a value of 30*100/60 = 50 and
		      // the label "30"; with no options, max is 100. An Integer is used directly as the
		      // percentage. Any other type leaves the value and label unset, and non-numeric
		      // options throw NumberFormatException.
		      int curInt=Util.convertToNumber(tmp, false, false).intValue();
		      if(tmp instanceof Long) {		        
		        int max=100;
		        String editorOptions = fieldFormat.getEditorOptions(); 
		        if(editorOptions!=null&&editorOptions.length()>0){		          
		          max=Integer.parseInt(editorOptions);
		        }
		        op.setValue(curInt*100/max);
		        op.setLabel(Long.toString(((Long)tmp).longValue()));
		      }else if(tmp instanceof Integer){
		        op.setLabel(Integer.toString(((Integer)tmp).intValue()));
		        op.setValue(curInt);
		      }
            encodeParentAndChildren(fContext, op);
		    } else {
		        writer.startElement("span", null);
		        writer.writeAttribute("class", ICE_OUT_TXT, null);
	            // Null page data shows the editor's empty message instead.
	            writer.writeText(pageData != null ? pageData : edit.getEmptyMessage(), null);

	            writer.endElement("span");
	            
	            // A period editor gets a second cell showing firstHalf when there are no selection
	            // values, or when they are extendable and the extensible selection is shown. The
	            // current cell is closed early, and the final endElement closes the new one.
	            if ("period".equals(fieldFormat.getEditor()) && 
	            		(fieldFormat.getSelectionValues() == null || 
	            				(fieldFormat.isExtendableSelectionValues() && edit.isShowExtensibleSelection()))) {
	                writer.endElement("td");
	                writer.startElement("td", null);
	                writer.startElement("span", null);
	                writer.writeAttribute("class", ICE_OUT_TXT, null);
	                writer.writeAttribute("style", "padding-left: 5px; padding-right: 5px; align: right; display: inline;", null);

	                Object firstHalf = edit.getFirstHalf();		                
		            
	            	writer.writeText(firstHalf != null ? firstHalf : edit.getEmptyMessage(), null);
	                writer.endElement("span");
	            }
		    }		    
		}
		writer.endElement("td");
	}
	

	private void encodeWritablePart(FacesContext fContext, List<UIComponentBase> inputs) throws IOException {
		ResponseWriter writer = fContext.getResponseWriter();
        Iterator<UIComponentBase> itInputs = inputs.iterator();
        while(itInputs.hasNext()){
        	UIComponentBase input = (UIComponentBase)itInputs.next();
        	// Inputs that are not rendered get no cell at all.
        	if(input.isRendered()){
	        	writer.startElement("td", null);
	        	encodeParentAndChildren(fContext, input);
	        	writer.endElement("td");
        	}        	
        }
	}
	
	private void encodeAdditionalCellContents(FacesContext fContext, CellEditor edit, HtmlCommandButton button) throws IOException {
		ResponseWriter writer = fContext.getResponseWriter();
		// Only TABLE editors get the button. The style is stored in the button's attribute map, so
		// it stays on the component after rendering.
		if (edit.getEditorType() == EditorType.TABLE) {
            writer.startElement("td", null);
            button.getAttributes().put("style", "margin-right: 5px;");
            encodeParentAndChildren(fContext, button);
            writer.endElement("td");
        }		
	}
	
	/**
	 * Left empty because encodeBegin already writes every child.
	 */
	public void encodeChildren(FacesContext context, UIComponent component) throws IOException {}

	public boolean getRendersChildren() {
		return true;
	}
	
	private OutputProgress getOutputProgressComponent()
	{
		// Returns a new component on each call that is not added to the view's component tree.
		return new OutputProgress();
	}
}
