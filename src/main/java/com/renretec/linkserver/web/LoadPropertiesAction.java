/*
 * Toolbar action that reloads properties: it takes its title, description and icon from resources
 * and hands each click to the shared PropertiesUIProducer.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.linkserver.web.properties.PropertiesUIProducer;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

/**
 * Action class to load properties
 */

public class LoadPropertiesAction extends GenericToolbarAction {
    private final PropertiesUIProducer propertiesUIProducer;

    public LoadPropertiesAction(PropertiesUIProducer propertiesUIProducer) {
        this.propertiesUIProducer = propertiesUIProducer;

        // The same localized tooltip text serves as both the title and the description.
        final String title = Cres.get().getString("peReloadTooltip");
		setTitle(title);
		setDescription(title);
		setIcon(ResourceManager.getIconPath("pe_reload"));
    }

    @Override
    public void actionPerformed(WebActionEvent e) {
        propertiesUIProducer.loadProperties();
    }

}
