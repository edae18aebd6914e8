/*
 * Modal content that shows a set of select items and the chosen value through its named facelet.
 * It is titled with the localized export-format prompt and has no icon.
 */
package com.renretec.web.action;

import com.renretec.web.SessionContext;
import com.renretec.web.lang.Res;
import com.renretec.web.model.AbstractRenderable;

import javax.faces.model.SelectItem;

public class RadioSelector extends AbstractRenderable {

	public static final String FACELET = "radio-select-facelet.xhtml";

	private SelectItem[] selectItems;

    /**
     * Holds the chosen item's value. It is boxed and may be null, so callers that unbox it must
     * set it first, as ReportActionHelper does with 0.
     */
    private Integer selectionValue;

	public RadioSelector(SessionContext sessionContext) {
		super(sessionContext);
	}
	
	@Override
	public String getFacelet() {
		return FACELET;
	}

    public SelectItem[] getSelectItems() {
        return selectItems;
    }

    public void setSelectItems(SelectItem[] selectItems) {
        this.selectItems = selectItems;
    }

    public Integer getSelectionValue() {
        return selectionValue;
    }

    public void setSelectionValue(Integer selectionValue) {
        this.selectionValue = selectionValue;
    }
	@Override
	public String getIcon() {
        return null;
	}
	@Override
	public String getTitle() {
		return Res.get().getString("selectExportFormat");
	}

}
