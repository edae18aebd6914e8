/*
 * Holds the state behind a filter input shown through its own facelet: a title, an icon and a
 * string value the page can read and write. When the user changes the selection, the value-change
 * event is passed on to whatever listener the owner has registered, if there is one.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;

import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.event.ValueChangeListener;

public class FilterEditor extends AbstractRenderable {
    private ValueChangeListener valueChangeListener = null;

    private String title;
    private String icon;
    /**
     * Starts as an empty string rather than null, so getValue returns "" until a value is set.
     */
    private String value = "";

    public FilterEditor(SessionContext sessionContext) {
        super(sessionContext);
        // Replaces the facelet path inherited from AbstractRenderable once the superclass
        // constructor has run.
        FACELET = "filter-editor-facelet.xhtml";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * Forwards the event only when a listener has been set; otherwise the change is dropped here.
     */
    public void selectionChangedByUser(ValueChangeEvent ev) {
        if (valueChangeListener != null) {
            valueChangeListener.processValueChange(ev);
        }
    }

    public void ajaxSelectionChangedByUser(AjaxBehaviorEvent event) {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
