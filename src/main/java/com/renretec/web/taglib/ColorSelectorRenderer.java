/*
 * Renders a color selector as a span holding a text input and a script that wraps the input with a
 * client-side selector, and decodes the submitted text back into the component. The input's id and
 * name are the client id plus "editor", which is the request parameter key that decode reads. The
 * DOM is built once per component. Each render then finds the input again, sets its change handler
 * and refreshes its value, preferring the submitted text over the component's own value.
 */
package com.renretec.web.taglib;

import com.icesoft.faces.context.DOMContext;
import com.icesoft.faces.renderkit.dom_html_basic.DomBasicInputRenderer;

import java.io.IOException;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ColorSelectorRenderer extends DomBasicInputRenderer {
	
	/**
	 * Suffixes appended to the client id; for example, "f:color" gives "f:coloreditor" and
	 * "f:colorscript".
	 */
	public final static String EDITOR_ID = "editor";
	public final static String SCRIPT_ID = "script";
	
	public void decode(FacesContext facesContext, UIComponent uiComponent) {
		validateParameters(facesContext, uiComponent, null);
		
		if(!(uiComponent instanceof UIInput)) {
			return;
		}

		// Components that are not UIInput, or that are static, never get a submitted value.
		if(isStatic(uiComponent)) {
			return;
		}

		String clientId = uiComponent.getClientId(facesContext);
		if(clientId == null) {
			System.out.println("Client id is not defined for decoding");
		}

		Map requestMap = facesContext.getExternalContext().getRequestParameterMap();

		// When the parameter is absent, the submitted value is left as it was.
		if(requestMap.containsKey(clientId + EDITOR_ID)) {
			String decodedValue = (String) requestMap.get(clientId + EDITOR_ID);
			setSubmittedValue(uiComponent, decodedValue);
		}
	}

	public void encodeEnd(FacesContext facesContext, UIComponent uiComponent) throws IOException {
		DOMContext domContext = DOMContext.attachDOMContext(facesContext, uiComponent);

		String clientId = uiComponent.getClientId(facesContext);
		// The cast throws ClassCastException for any component that is not a UIColorSelector.
		UIColorSelector uiColorSelector = (UIColorSelector) uiComponent;
		// The DOM is built only on the first render; later renders reuse it, look the editor up
		// again and refresh its value.
		if(!domContext.isInitialized()) {
			
			Element root = domContext.createRootElement("span");
			setRootElementId(facesContext, root, uiComponent);				

																	
			Element editor = domContext.createElement("input");
			editor.setAttribute("type", "text");					
			editor.setAttribute("id", clientId + EDITOR_ID);
			editor.setAttribute("name", clientId + EDITOR_ID);
			Map requestMap = facesContext.getExternalContext().getRequestParameterMap();
			String decodedValue = (String) requestMap.get(clientId + EDITOR_ID);
			String valueAttr = (String) uiColorSelector.getValue();
			// Submitted text wins over the component value, so what was typed is shown again.
			editor.setAttribute("value", decodedValue == null ? valueAttr : decodedValue);
			root.appendChild(editor);
			
			
			Element script = domContext.createElement("script");				
			script.setAttribute("id", clientId + SCRIPT_ID);
			// With a previous sibling, the selector is inserted right before the input, because
			// prevNode.nextSibling is the input itself; without one, insertBefore with null
			// appends the selector as the parent's last child.
			script.setTextContent(
					"var node = document.getElementById(\""+editor.getAttribute("id")+"\");\n"+
					"var parent = node.parentNode;\n"+
					"var prevNode = node.previousSibling;\n"+
					"var selector = makeColorSelector(node);\n" +
					"parent.insertBefore(selector, (prevNode ? prevNode.nextSibling : null));\n");
			root.appendChild(script);

		}
		
		// Only direct children of the root are searched for the editor id.
		NodeList children = domContext.getRootNode().getChildNodes();
		Element editor = null;
		for(int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if(child instanceof Element) {
				Element el = (Element) child;
				if((clientId + EDITOR_ID).equals(el.getAttribute("id"))) {
					editor = el;
					break;
				}
			}
		}
										
		// A change in the input submits the enclosing form through ICEfaces.
		editor.setAttribute("onchange", "iceSubmit(form,this,event);");				    	
		
		Map requestMap = facesContext.getExternalContext().getRequestParameterMap();
		String decodedValue = (String) requestMap.get(clientId + EDITOR_ID);
		String valueAttr = (String) uiColorSelector.getValue();
		editor.setAttribute("value", decodedValue == null ? valueAttr : decodedValue);
		String[] excludesArray = new String[] {"onchange"};
	}
}
