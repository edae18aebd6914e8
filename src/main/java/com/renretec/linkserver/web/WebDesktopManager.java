/*
 * Per-session registry for the web desktop, with every lookup keyed by session id. It resolves a
 * session's controller view and hands out that session's action executors, thread group and
 * referred action executor. It also keeps widget input and settings tables per container and
 * default widget templates per link context, each paired with a remove method.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ReferredActionExecutor;

import java.util.concurrent.ThreadPoolExecutor;

public interface WebDesktopManager
{
    public SessionContextManager getClientControllerBySessionId(String sessionId);
    
    public ReferredActionExecutor createReferredActionExecutor(String sessionId);
    
    public void closeWidgetContainer(String sessiondId, String containerName);
    
    public ThreadPoolExecutor getWebActionExecutor(String sessionId);
    
    public ThreadPoolExecutor getWidgetActionExecutor(String sessionId);
    
    public ThreadGroup getThreadGroup(String sessionId);
    
    public DataTable getWidgetInputDataTable(String sessionId, String containerName);
    
    public void removeWidgetInputDataTable(String sessionId, String containerName);
    
    public DataTable getWidgetSettingsDataTable(String sessionId, String containerName);
    
    public void removeWidgetSettingsDataTable(String sessionId, String containerName);
    
    public Object getDefaultWidgetTemplate(String sessionId, String linkContext);
    
    public void removeDefaultWidgetTemplate(String sessionId, String linkContext);
}
