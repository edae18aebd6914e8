/*
 * Toolbar button, titled with the localized OK text, that closes whichever renderable the
 * session's modal components currently report, without recording any result.
 */
package com.renretec.web.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.model.WebActionEvent;

public class OkWindowClose extends GenericToolbarAction {

	public OkWindowClose() {
		setTitle(Cres.get().getString("ok"));
	}

	@Override
	public void actionPerformed(WebActionEvent e) {
		ModalComponents modalComponents = e.getSessionContext().getModalComponents();
		modalComponents.remove(modalComponents.getRenderable());
	}
	
    @Override
    public boolean isImmediate()
    {
        return false;
    }
}
