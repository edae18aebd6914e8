/*
 * Abstract two-button toolbar for a modal dialog. The first button closes the current modal
 * renderable and records true, but only when the subclass's additionalOkCondition allows it. The
 * second button always closes it and records false. Callers read the outcome through isResult,
 * which stays false if neither button was pressed.
 */
package com.renretec.web.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebActionEvent;

public abstract class OkCancelButtons extends Toolbar {

	private boolean result;

	/**
	 * The first button copies this title once, in its initializer during construction. A later
	 * call to setFirstButtonTitle changes what the getter returns but not the button's title.
	 */
	private String firstButtonTitle = Cres.get().getString("ok");
	
	public abstract boolean additionalOkCondition();

	public OkCancelButtons(SessionContext sessionContext) {
		super(sessionContext);

		addAction(new GenericToolbarAction() {

			{
				setTitle(firstButtonTitle);
			}

			@Override
			public void actionPerformed(WebActionEvent e) {
				if (additionalOkCondition()) {
					ModalComponents modalComponents = e.getSessionContext().getModalComponents();
					modalComponents.remove(modalComponents.getRenderable());
					result = true;
				}
			}
		});

		addAction(new GenericToolbarAction() {

			{
				setTitle(Cres.get().getString("cancel"));
			}

			@Override
			public void actionPerformed(WebActionEvent e) {
				ModalComponents modalComponents = e.getSessionContext().getModalComponents();
				modalComponents.remove(modalComponents.getRenderable());
				result = false;
			}

		});
	}

	public String getFirstButtonTitle() {
		return firstButtonTitle;
	}
	
	public void setFirstButtonTitle(String firstButtonTitle) {
		this.firstButtonTitle = firstButtonTitle;
	}
	
	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
}
