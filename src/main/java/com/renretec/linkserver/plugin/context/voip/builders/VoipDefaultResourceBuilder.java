/*
 * Base builder for VoIP plugin resources. It passes the shared VoIP category and description to
 * DefaultResourceBuilder, together with the caller's context pattern, name, description and
 * details.
 */
package com.renretec.linkserver.plugin.context.voip.builders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;

public class VoipDefaultResourceBuilder extends DefaultResourceBuilder {
    
    private static final String CATEGORY = VoipHelper.VOIP_CATEGORY;
    private static final String SUBCATEGORY = VoipHelper.VOIP_DESCRIPTION;
    
    public VoipDefaultResourceBuilder(String pluginContextPattern, String name, String description, String details) {
        super(1, pluginContextPattern, name, description, CATEGORY, SUBCATEGORY, details, true);
    }

    /**
     * Left empty, so building a plain VoIP resource creates nothing; dashboard subclasses replace
     * it with real work.
     */
    @Override
    public void build(String user) throws ContextException {
    }
}
