/*
 * Renders a connection status indicator as a div holding four tables, one per state (idle,
 * working, trouble, lost), plus a script. Each table shows an image above a label. The script
 * stores the four table ids and the disconnect-popup flag in the connectionStatus object of the
 * bridge container found from the div, so client code can switch between the tables. The nodes are
 * created only while the DOM context is uninitialized; each call then steps over and reattaches
 * the context.
 */
package com.renretec.web.taglib;

import com.icesoft.faces.context.DOMContext;
import com.icesoft.faces.renderkit.dom_html_basic.DomBasicRenderer;
import com.icesoft.faces.util.CoreUtils;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

import org.icefaces.impl.util.DOMUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class OutputConnectionStatusRenderer  extends DomBasicRenderer {

	public void encodeBegin(FacesContext facesContext, UIComponent uiComponent) throws IOException {
		validateParameters(facesContext, uiComponent, null);

		UIOutputConnectionStatus component = (UIOutputConnectionStatus) uiComponent;
		DOMContext domContext = DOMContext.attachDOMContext(facesContext, uiComponent);
		// Built once; later renders leave the existing nodes and their attributes as they are.
		if (!domContext.isInitialized()) {
			String id = uiComponent.getClientId(facesContext);

			Element root = domContext.createRootElement("div");
			domContext.setRootNode(root);

			root.setAttribute("id", id);
			root.setAttribute("class", component.getStyleClass());

			String style = component.getStyle();
			// A null or empty style removes the attribute instead of writing style="".
			if (null != style && style.length() > 0) {
				root.setAttribute("style", style);
			} else {
				root.removeAttribute("style");
			}

			// State ids are derived from the client id; for example, "f:status" gives
			// "f:status:connection-idle".
			String idleID = id + ":connection-idle";
			root.appendChild(getNextNode(domContext, component.getInactiveClass(), component.getInactiveLabel(), idleID,
					true));
			String workingID = id + ":connection-working";
			root.appendChild(getNextNode(domContext, component.getActiveClass(), component.getActiveLabel(), workingID,
					false));
			String troubleID = id + ":connection-trouble";
			root.appendChild(getNextNode(domContext, component.getCautionClass(), component.getCautionLabel(),
					troubleID, false));
			String lostID = id + ":connection-lost";
			root.appendChild(getNextNode(domContext, component.getDisconnectedClass(), component
					.getDisconnectedLabel(), lostID, false));

			Element script = domContext.createElement("script");
			script.setAttribute("type", "text/javascript");
			// The ids are joined into the script unescaped, so they must not contain a single
			// quote.
			script.appendChild(domContext.createTextNode(
				"'" + id + "'.asExtendedElement().findContainerFor('bridge').connectionStatus = {" + 
					"idle: '" + idleID + "'," + 
					"working: '" + workingID + "'," + 
					"trouble: '" + troubleID + "'," + 
					"lost: '" + lostID + "',"+
					"lostPopup: " + component.isShowPopupOnDisconnect() + "};"
			));
			root.appendChild(script);
		}
		domContext.stepOver();
		DOMContext.reattachDOMContext(facesContext, uiComponent);
	}
	
	/**
	 * Builds one state's table: an outer single-cell table wraps an inner two-row table with the
	 * image centred above the escaped label. The visible flag only picks how the table is hidden:
	 * true gives display: none and false gives visibility: hidden.
	 */
	public Element getNextNode(DOMContext domContext, String classString , String label, String id,
			boolean visible) {
		
		Element table = domContext.createElement("table");
		Element tr = domContext.createElement("tr");
		Element td = domContext.createElement("td");
		table.appendChild(tr);
		tr.appendChild(td);

		table.setAttribute("id", id);
		table.setAttribute("class", classString);
		if (!visible) {
			table.setAttribute("style", "visibility: hidden;");
		} else {
			table.setAttribute("style", "display: none;");
		}

		String label1 = label;
		
		// A null label skips escaping and is passed straight to createTextNode.
		if (label1 != null) {
			label1 = DOMUtils.escapeAnsi(label1);
		}
		Text text = domContext.createTextNode(label1);
		
		Element image = domContext.createElement("img");
		// Every state uses the same image, resolved against the current FacesContext instance
		// rather than a passed-in context.
		image.setAttribute("src", CoreUtils.resolveResourceURL(FacesContext.getCurrentInstance(),
				"xmlhttp/css/xp/css-images/connect_active.gif"));
		
		Element imageTextTable = domContext.createElement("table");
		Element trImage = domContext.createElement("tr");
		Element tdImage = domContext.createElement("td");
		imageTextTable.appendChild(trImage);
		trImage.appendChild(tdImage);
		Element trText = domContext.createElement("tr");
		Element tdText = domContext.createElement("td");
		imageTextTable.appendChild(trText);
		trText.appendChild(tdText);
		
		tdText.setAttribute("align", "center");
		tdImage.setAttribute("align", "center");
		tdText.appendChild(text);
		tdImage.appendChild(image);
		td.appendChild(imageTextTable);
		td.setAttribute("align", "center");
		table.setAttribute("border", "0");
		imageTextTable.setAttribute("border", "0");
		imageTextTable.setAttribute("class", "connectionStatusPopup");
		
		return table;
		
	}
}
