/*
 * Renders a cell editor component as a one-row HTML table whose first cell holds a menu link,
 * followed by either read-only content (icon, text, progress bar, reference link or period text)
 * or the component's rendered input children, plus a trailing button cell for table editors.
 * encodeBegin drives all output through encodeCellEditor, which sorts the children into command
 * and non-command lists and passes them, by position, to the encode helpers. The CellEditor found
 * under the "editor" attribute decides whether the read-only or writable path runs and what
 * background color the table gets.
 */
package com.renretec.web.taglib;

import com.icesoft.faces.component.ext.HtmlCommandButton;
import com.icesoft.faces.component.ext.HtmlCommandLink;
import com.icesoft.faces.component.ext.HtmlOutputText;
import com.icesoft.faces.component.outputprogress.OutputProgress;
import com.icesoft.faces.renderkit.dom_html_basic.DomBasicInputRenderer;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.EditorType;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class CellEditorRenderer extends DomBasicInputRenderer {

    /**
     * CSS class put on every text span written in read-only mode.
     */
    private static final String ICE_OUT_TXT = "iceOutTxt";
    
    /**
     * Key under which the component's attributes hold the CellEditor; a null value leads to a "no
     * data" text instead of cell contents.
     */
    public static final String EDITOR_BINDING_ATTRIBUTE = "editor";
    
    /**
     * Key of the attribute that can switch off the menu link cell.
     */
    public static final String MENU_BINDING_ATTRIBUTE = "menu";
    
    private OutputProgress outputProgress;
    
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {

        // An unrendered component writes nothing at all, not even the surrounding table.
        if (!component.isRendered()) {
            return;
        }
        
        encodeCellEditor(context, component);
    }
    
    /**
     * Command children are later used by position: index 0 must be the menu link, index 1 the
     * reference link and index 2 an HtmlCommandButton, so a non-null editor needs at least three
     * command children and a null editor at least one.
     */
    private void encodeCellEditor(FacesContext fContext, UIComponent component) throws IOException {
        
        List<UICommand> links = new LinkedList<UICommand>() ;
        List<UIComponentBase> inputs = new LinkedList<UIComponentBase>() ;
        
        if (component.getChildCount() > 0) {
            for (Object child : component.getChildren()) {
                if (child instanceof UICommand) {
                    links.add((UICommand) child);
                } else if (child instanceof UIComponentBase) {
                    inputs.add((UIComponentBase) child);
                }
            }
           
        }
        
        ResponseWriter writer = fContext.getResponseWriter(); 

        writer.startElement("table", component);
                
        Object editorAttr = component.getAttributes().get(EDITOR_BINDING_ATTRIBUTE);
        
        CellEditor editor = (CellEditor) editorAttr;
               
        FieldFormat fieldFormat = editor != null ? editor.getFieldFormat() : null;
        
        // Without a field format, which includes the null-editor case, no background color is
        // written.
        boolean readonlyStyle = fieldFormat != null && (fieldFormat.isReadonly() || editor.isEditorReadonly()); 
        
        if (readonlyStyle) {
            String color = editor.getColor();
            // A bare hex value gets its hash added, so "FF0000" is written as "#FF0000"; a null
            // color falls back to a fixed default.
            if (color != null && !color.startsWith("#")) {
                color = "#" + color;
            }
            
            String bgColor = (color != null) ? color : "#ECE9D8";
            writer.writeAttribute("bgcolor", bgColor, null);            
        }

        writer.writeAttribute("style", "width: 100%; height: 100%;", null);
        
        ModalComponents modalComponents = SessionContext.getSessionContext().getModalComponents() ;
        
        String params ;
        // When modal components are open, the menu coordinates are computed with zero offsets;
        // otherwise -20,-20 is passed to the client script.
        if (modalComponents != null && modalComponents.isNotEmpty()) {
            params = "event,0,0" ;
        } else {
            params = "event,-20,-20" ;
        }
        
        writer.writeAttribute("oncontextmenu", "WebDesktop.Menu.calculateMenuCoords(" + params + "); clickInternalHrefNode(this,event); return false;", null);
        
        writer.startElement("tr", component);
        
        HtmlCommandLink link = (HtmlCommandLink) links.get(0);
        
        Object menuAttr = component.getAttributes().get(MENU_BINDING_ATTRIBUTE);
        
        // Only the exact string "false" suppresses the menu cell; a missing attribute or any other
        // value keeps it.
        if (menuAttr == null || !Boolean.toString(false).equals(menuAttr)) {
            writer.startElement("td", component);        
            encodeParentAndChildren(fContext, link);
            writer.endElement("td");
        }
        
        if (editor == null){
            HtmlOutputText text = new HtmlOutputText();
            text.setValue(Res.get().getString("chNoData"));
            // This text is written straight inside the row, without its own td.
            encodeParentAndChildren(fContext, text);
        } else {
            encodeCellContents(fContext, editor, (HtmlCommandLink) links.get(1), inputs, (HtmlCommandButton) links.get(2));
        }

        writer.endElement("tr");
        writer.endElement("table");    
    }
    
    /**
     * Read-only is true when either the field format or the editor says so, and in that case the
     * input children are not written at all; the table-editor button cell is appended in both
     * cases.
     */
    public void encodeCellContents(FacesContext fContext, CellEditor editor, HtmlCommandLink actionPerformedLink, List<UIComponentBase> inputs, HtmlCommandButton commandButton) throws IOException {
        FieldFormat fieldFormat = editor.getFieldFormat();
        
        boolean readonlyStyle = fieldFormat.isReadonly() || editor.isEditorReadonly(); 
        
        if (readonlyStyle) {
            encodeReadonlyPart(editor, fieldFormat, fContext, actionPerformedLink);
        } else {
            encodeWritablePart(fContext, inputs);
        }
        
        encodeAdditionalCellContents(fContext, editor, commandButton);
    }   
    
    private void encodeReadonlyPart(CellEditor editor, FieldFormat fieldFormat, FacesContext fContext, HtmlCommandLink actionPerformedLink) throws IOException {
        ResponseWriter writer = fContext.getResponseWriter();
        
        // The icon gets its own narrow cell ahead of the content cell, so read-only rows gain one
        // extra column when an icon is set.
        if (editor.getIcon() != null) {
            writer.startElement("td", null);
            writer.writeAttribute("style", "padding-left: 5px;", null) ;
            writer.startElement("img", null) ;
            writer.writeAttribute("src", editor.getIcon(), null);
            writer.endElement("img");
            writer.endElement("td");
        }
        
        this.encodeReadonlyContentPart(fieldFormat, editor, fContext, actionPerformedLink);
    }

    private void encodeReadonlyContentPart(FieldFormat fieldFormat, CellEditor editor, FacesContext fContext, HtmlCommandLink actionPerformedLink) throws IOException {

        ResponseWriter writer = fContext.getResponseWriter();

        writer.startElement("td", null);
        
        // The content cell takes the full remaining width so the icon, period and button cells
        // keep their natural size.
        writer.writeAttribute("width", "100%", null);
        writer.writeAttribute("style", "padding: 5px;", null);        
        

        // Reference fields show the link passed in as the second command child instead of the page
        // data.
        if ("reference".equals(fieldFormat.getEditor())) {
        
            encodeParentAndChildren(fContext, actionPerformedLink);
            
        } else {
                    
            Object pageData = editor.getPageData();
                   
            if ("bar".equals(fieldFormat.getEditor())) {
                
                // Each bar gets its own OutputProgress instance, and its value and label are set
                // before encoding.
                OutputProgress progress = new OutputProgress();
                
                Object progressValue = pageData;
                // This conversion runs before the type checks. For values that are neither Long
                // nor Integer, the progress keeps its default value and label.
                int currentValue = Util.convertToNumber(progressValue, false, false).intValue();
                
                if (progressValue instanceof Long) {
                    // For Long values the progress is scaled to a percentage of max, defaulting to
                    // 100; with data 45 and editor options "200", the value is 45*100/200 = 22 by
                    // integer division, and the label stays "45". Non-numeric options make
                    // Integer.parseInt throw NumberFormatException, and "0" makes the division
                    // throw ArithmeticException.
                    int max = 100;

                    String editorOptions = fieldFormat.getEditorOptions();
                    if (editorOptions != null && editorOptions.length() > 0) {
                        max = Integer.parseInt(editorOptions);
                    }

                    progress.setValue((currentValue * 100) / max);
                    progress.setLabel(Long.toString((Long) progressValue));

                } else if (progressValue instanceof Integer) {
                    // Integer values are used unscaled as the percentage, with the number itself
                    // as label.
                    progress.setLabel(Integer.toString((Integer) progressValue));
                    progress.setValue(currentValue);
                }
                
                encodeParentAndChildren(fContext, progress);            

            } else {

                writer.startElement("span", null);
                writer.writeAttribute("class", ICE_OUT_TXT, null);
                // A null page data shows the editor's empty message instead.
                writer.writeText(pageData != null ? pageData : editor.getEmptyMessage(), null) ;            
                writer.endElement("span");

                // The period half is shown when the field has no selection values, or when its
                // selection values are extendable and the editor is set to show them.
                if ("period".equals(fieldFormat.getEditor())
                        && (fieldFormat.getSelectionValues() == null || (fieldFormat.isExtendableSelectionValues() && editor.isShowExtensibleSelection()))) {

                    // The content cell is closed here and a second cell opened, so the closing td
                    // at the end of the method closes this second cell instead.
                    writer.endElement("td");
                    writer.startElement("td", null);

                    writer.startElement("span", null);
                    writer.writeAttribute("class", ICE_OUT_TXT, null);
                    writer.writeAttribute("style", "padding-left: 5px; padding-right: 5px; align: right; display: inline;", null);

                    Object firstHalf = editor.getFirstHalf();
                    writer.writeText(firstHalf != null ? firstHalf : editor.getEmptyMessage(), null) ;            
                    writer.endElement("span");
                }

            }
        }
        
        writer.endElement("td");
    }   
    
    private void encodeWritablePart(FacesContext fContext, List<UIComponentBase> inputs) throws IOException {
        
        ResponseWriter writer = fContext.getResponseWriter();
        
        // Only non-command children reach this list, and each rendered one gets its own cell in
        // the order the component lists them.
        for (Object input : inputs) {
            
            UIComponentBase child = (UIComponentBase) input;
            
            if (child.isRendered()) {
                writer.startElement("td", null);
                encodeParentAndChildren(fContext, child);
                writer.endElement("td");
            }
        }
        
    }
    
    private void encodeAdditionalCellContents(FacesContext fContext, CellEditor editor, HtmlCommandButton commandButton) throws IOException {
        
        ResponseWriter writer = fContext.getResponseWriter();
        
        // Only table editors get the button cell; the margin style is written into the button's
        // attributes on every render.
        if (editor.getEditorType() == EditorType.TABLE) {
            writer.startElement("td", null);
            
            commandButton.getAttributes().put("style", "margin-right: 5px;");
            encodeParentAndChildren(fContext, commandButton);
            
            writer.endElement("td");
        }
    }

    @Override
    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
        // do nothing - children are rendered in encodeBegin
    }    

    /**
     * Returning true makes JSF call the empty encodeChildren instead of rendering children itself,
     * so each child is written once, from encodeBegin.
     */
    public boolean getRendersChildren()
    {
        return true;
    }
    
    /**
     * Creates the progress component on first call and returns the same instance afterwards for
     * this renderer object.
     */
    private OutputProgress getOutputProgressComponent() {
        if (outputProgress == null) {
            outputProgress = new OutputProgress();
        }
        
        return outputProgress;
    }
}
