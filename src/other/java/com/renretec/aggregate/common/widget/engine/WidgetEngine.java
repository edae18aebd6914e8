/*
 * Defines the engine contract that WidgetBindingProvider relies on. The viewer finds component
 * contexts by name, executeScript handles writes to form scripts, and getActionExecutor runs
 * action references. errorInBindingProcessor receives binding failures, and stop is called from a
 * new thread when the root component fires close.
 */
package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.widget.WidgetTemplate;

public interface WidgetEngine<T extends WidgetViewer> {
	
	public WidgetDataModel getDataModel();
	
	public T getViewer();
	
	public void start();
	
	public WidgetBindingProvider getBindingProvider();
	
	public void stop();
	
	public void errorInBindingProcessor(final Binding binding, final int method, final String activatorDescription, final Exception exception);
	
	public void resetMainComponent();
	
	public ContextManager getContextManager();
	
	public Context getDefaultContext();
	
	public WidgetBindingProcessor getBindingProcessor();
	
	public WidgetTemplate getWidget();
	
	public void setWidget(WidgetTemplate widget);
	
	public Object executeScript(String scriptName, Reference callerReference, Object... params);
	
	/**
	 * The binding provider treats a null executor as an error: it throws IllegalStateException,
	 * then wraps it in a BindingException.
	 */
	public ReferredActionExecutor getActionExecutor();
}
