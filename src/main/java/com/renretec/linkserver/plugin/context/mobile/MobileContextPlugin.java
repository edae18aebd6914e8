/*
 * Adds the mobile widget web application to the embedded Tomcat. globalInit queues a
 * MobileWebApplication in the server's list of additional applications. Its deploy later registers
 * mobile.war from the Tomcat home under /widget, and its stop removes that context from the host.
 */
package com.renretec.linkserver.plugin.context.mobile;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.plugin.context.webserver.WebServerContextPlugin;
import com.renretec.linkserver.web.WebApplication;

import org.apache.commons.io.FilenameUtils;

public class MobileContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
	private static final String WEBAPP_FILE_NAME = "mobile.war";
	private static final String WEBAPP_CONTEXT_PATH = "/widget";

	
	public MobileContextPlugin()
	{
		super(Lres.get().getString("webWidgetPlayer"));
	}

	/**
	 * Holds the deployed Catalina context between deploy and stop; init does nothing.
	 */
	private class MobileWebApplication implements WebApplication
	{
		private org.apache.catalina.Context context;
		
		
		@Override
		public void init() throws AggreGateException
		{
			
		}

		@Override
		public void deploy() throws AggreGateException
		{
			String path = FilenameUtils.concat(WebServerContextPlugin.getEmbeddedTomcat().getHome(), WEBAPP_FILE_NAME);
			
			context = WebServerContextPlugin.getEmbeddedTomcat().registerWebApplication(WEBAPP_CONTEXT_PATH, path);
			// Cross-context access lets this application obtain other web applications'
			// ServletContext objects. It is set only when registration returned a context.
			if (context != null)
				context.setCrossContext(true);
		}

		@Override
		public void stop() throws AggreGateException
		{
			WebServerContextPlugin.getEmbeddedTomcat().getHost().removeChild(context);
		}
		
	}
	
	@Override
	public void globalInit(Context rootContext) throws PluginException
	{
		WebServerContextPlugin.getEmbeddedTomcat().getAdditionalApplications().add(new MobileWebApplication());
	}

}
