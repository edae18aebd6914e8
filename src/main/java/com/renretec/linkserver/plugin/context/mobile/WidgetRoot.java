/*
 * Resolves a widget context and its default context for a caller, then imports the widget template
 * stored in the widget's childInfo variable. All lookups and parsing happen in the constructor, so
 * a constructed instance holds a ready template and ready contexts. createWebWidgetEngine builds,
 * on the given executor, an engine that renders the template into a given JFrame, and waits for
 * the result. On start the engine sizes the frame to the widget's root panel and shows it. On stop
 * it hides and disposes the frame and runs the caller's callback.
 */
package com.renretec.linkserver.plugin.context.mobile;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingViewer;
import com.renretec.aggregate.common.widget.runtime.WebWidgetEngine;
import com.renretec.linkserver.util.ResourceHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WidgetRoot {

	private final WidgetTemplate widgetTemplate;
	private final Context widgetContext;
	private final Context defaultContext;

	public WidgetRoot(ContextManager contextManager, CallerController callerController, String widgetContextPath, String defaultContextPath) throws ContextException, ParserConfigurationException,
			SAXException, IOException {
		this.widgetContext = contextManager.get(widgetContextPath, callerController);

		// Throws the unchecked IllegalStateException, with a localized message and the path, when
		// the path resolves to nothing or to a context whose type is not "widget".
		if ((widgetContext == null) || !"widget".equals(widgetContext.getType())) {
			throw new IllegalStateException(Pres.get().getString("widgetContextNotAvail") + " '" + widgetContextPath + "'");
		}

		// The childInfo record supplies three fields used below: the template text, the widget's
		// own default context path, and an optional resource bundle path.
		DataRecord childInfo = this.widgetContext.getVariable("childInfo", callerController).rec();
		String templateString = childInfo.getString("template");

		// Use the given context path, or else the widget's own default one, resolved relative to the widget context
		String widgetDefaultContextPath = childInfo.getString("defaultContext");
		String contextPath = defaultContextPath;
		// For example, a request path "x" is used as is. With a null request path and no widget
		// default, the empty path "" is resolved.
		if (contextPath == null) {
			contextPath = widgetDefaultContextPath != null ? widgetDefaultContextPath : "";
		}

		defaultContext = this.widgetContext.get(contextPath, callerController);

		String resourcePath = childInfo.getString("resourceBundle");
		// When the record names no bundle, null is passed to the template import.
		ResourceBundle bundle = resourcePath != null ? ResourceHelper.loadResourceBundle(resourcePath) : null;

		widgetTemplate = WidgetExport.importWidget(templateString, bundle, null);
	}

	public WidgetTemplate getWidgetTemplate() {
		return widgetTemplate;
	}

	public Context getWidgetContext() {
		return widgetContext;
	}

	public Context getDefaultContext() {
		return defaultContext;
	}

	public WebWidgetEngine createWebWidgetEngine(final JFrame frame, final RemoteConnector connector, final ReferredActionExecutor actionExecutor, final Runnable afterEngineStopped,
			final ExecutorService threadExecutor) throws InterruptedException, ExecutionException {
		Callable<WebWidgetEngine> createWebEngine = new Callable<WebWidgetEngine>() {
			@Override
			public WebWidgetEngine call() throws Exception {
				return new WebWidgetEngine("VNC " + widgetContext.toString(), frame, connector.getContextManager(), defaultContext, connector.getCallerController(), widgetTemplate, null, null,
						WidgetUtils.uniqueScriptPrefixFor(widgetContext), connector, threadExecutor, actionExecutor, WidgetUtils.defaultScriptCompiler()) {
					@Override
					protected void afterEngineStopped() {
						// Hiding and disposing are queued to the Swing event thread while the
						// callback runs at once on the stopping thread. The callback can therefore
						// run before the frame is disposed.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								getParentFrame().setVisible(false);
								getParentFrame().dispose();
							}
						});

						if (afterEngineStopped != null) {
							afterEngineStopped.run();
						}
					}

					@Override
					protected void onStartSuccess() {
						// The frame takes the root panel's size before super.onStartSuccess(). The
						// border uses the background color.
						int width = getWidget().getRootPanel().getWidth();
						int height = getWidget().getRootPanel().getHeight();
						getParentFrame().setSize(width, height);

						JPanel mainPanel = (JPanel) ((JFrame) getParentFrame()).getContentPane();
						mainPanel.setLayout(new BorderLayout());
						mainPanel.setBorder(BorderFactory.createLineBorder(mainPanel.getBackground()));

						super.onStartSuccess();

						// The frame is shown only after super.onStartSuccess() returns, and
						// showing it is queued to the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								getParentFrame().setVisible(true);
							}
						});
					}

					@Override
					protected Container getMainContainer() {
						// The widget is placed in the frame's content pane, which requires the
						// parent frame to be a JFrame.
						return ((JFrame) getParentFrame()).getContentPane();
					}

					@Override
					protected AbstractSwingViewer createGEViewer() {
						return new DefaultSwingViewer(this);
					}
				};
			}
		};
		FutureTask<WebWidgetEngine> createWebEngineTask = new FutureTask<WebWidgetEngine>(createWebEngine);
		// The engine is built on threadExecutor, and get() blocks until it is ready. An exception
		// from the constructor reaches the caller as an ExecutionException.
		threadExecutor.execute(createWebEngineTask);
		return createWebEngineTask.get();
	}
}
