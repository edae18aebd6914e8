/*
 * Toolbar action that saves properties; it is labelled and given an icon from resources and
 * delegates each click to the shared PropertiesUIProducer.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.linkserver.web.properties.PropertiesUIProducer;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

/**
 * Action class to save properties
 */

public class SavePropertiesAction extends GenericToolbarAction {
    private final PropertiesUIProducer propertiesUIProducer;

    public SavePropertiesAction(PropertiesUIProducer propertiesUIProducer) {
        this.propertiesUIProducer = propertiesUIProducer;

        final String title = Cres.get().getString("peSaveTooltip");
		setTitle(title);
		setDescription(title);
		setIcon(ResourceManager.getIconPath("pe_save"));
    }

    @Override
    public void actionPerformed(WebActionEvent e) {
        // Saving happens only when the producer reports its input as correct; otherwise the click
        // does nothing here.
        if (propertiesUIProducer.isCorrect()) {
            propertiesUIProducer.saveProperties();
        }
    }
}
