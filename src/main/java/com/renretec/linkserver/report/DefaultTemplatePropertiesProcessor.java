/*
 * Lets the user edit template properties by showing them in a data editing dialog on the given
 * command processor, and returns whatever that dialog returns.
 */
package com.renretec.linkserver.report;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;

public class DefaultTemplatePropertiesProcessor implements TemplatePropertiesProcessor {
    private final ServerActionCommandProcessor processor;

    public DefaultTemplatePropertiesProcessor(ServerActionCommandProcessor processor) {
        this.processor = processor;
    }
    
    @Override
    public DataTable process(DataTable properties) {
        return processor.editData(Lsres.get().getString("rptReportTemplateProperties"), properties);
    }

    public ServerActionCommandProcessor getProcessor() {
        return processor;
    }
    
    
}
