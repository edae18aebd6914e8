/*
 * Base engine that shows a widget inside a Swing container supplied by each subclass. start gives
 * that container a BorderLayout, and resetMainComponent swaps the viewer's main template component
 * into its center. The data model is rebuilt from the current widget on creation, and errors meant
 * for the client are only logged.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.engine.WidgetDataModel;
import com.renretec.aggregate.extensions.script.ScriptCompiler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.JComponent;

public abstract class DefaultSwingWidgetEngine extends AbstractSwingWidgetEngine
{
    @Override
    protected WidgetDataModel createDataModel()
    {
        // Each call returns a fresh model filled from the widget this engine currently holds.
        WidgetDataModel dm = new WidgetDataModel();

        dm.rebuildFromWidget(getWidget());

        return dm;
    }

    @Override
    public Frame getMainFrame()
    {
        return getParentFrame();
    }
    
    public DefaultSwingWidgetEngine(String title, Frame parentFrame, ContextManager cm, Context defaultServerContext, CallerController callerController, WidgetTemplate widgetTemplate, DataTable input, Map<String, Object> environment, String uniqueScriptPrefix, RemoteConnector connector,
            ExecutorService executorService, ReferredActionExecutor actionExecutor, ScriptCompiler scriptCompiler)
    {
        super(title, parentFrame, cm, defaultServerContext, callerController, widgetTemplate, input, environment, uniqueScriptPrefix, connector, executorService, false, actionExecutor, scriptCompiler);
    }

    /**
     * Engine of a client that talks to the server through a device controller: the caller and
     * the connector are the controller's.
     */
    public DefaultSwingWidgetEngine(Frame parentFrame, ContextManager cm, Context defaultContext, WidgetTemplate widgetTemplate, String uniqueScriptPrefix, AggreGateDeviceController deviceController,
            ExecutorService executorService, ReferredActionExecutor actionExecutor, ScriptCompiler scriptCompiler)
    {
        // Title, input and environment are null here. A null device controller leaves both the
        // caller controller and the connector null.
        this(null, parentFrame, cm, defaultContext, deviceController != null ? deviceController.getCallerController() : null, widgetTemplate, null, null, uniqueScriptPrefix, deviceController,
                executorService, actionExecutor, scriptCompiler);
    }

    /**
     * Protected so a subclass can choose another layout. resetMainComponent still adds its
     * component with the BorderLayout.CENTER constraint.
     */
    protected void setMainContainerLayout()
    {
        getMainContainer().setLayout(new BorderLayout());
    }
    
    @Override
    public void start()
    {
        // The layout is set before the base start runs, so it is already in place if anything is
        // added to the main container during start.
        setMainContainerLayout();
        
        super.start();
    }

    @Override
    public void resetMainComponent()
    {
        // The swap is queued through AggreGateSwingWorker instead of running inline. Exceptions
        // inside it go to showErrorToClient rather than back to the caller.
        new AggreGateSwingWorker()
        {
            @Override
            public void run()
            {
                try
                {
                    JComponent mc = getViewer().getMainTemlateComponent();
                    
                    if (mc == null)
                    {
                        // With no main component yet, the container keeps its current contents.
                        return;
                    }
                    
                    if (Log.WIDGETS.isDebugEnabled())
                    {
                        Frame frame = getParentFrame();
                        Log.WIDGETS.debug("Resetting widget main component to: " + mc + " " + (frame != null ? frame.getTitle() : ""));
                    }
                    
                    // Clearing first leaves a single child in the center. validate lays out the
                    // new child, and repaint redraws the area the old one covered.
                    getMainContainer().removeAll();
                    getMainContainer().add(mc, BorderLayout.CENTER);
                    getMainContainer().validate();
                    getMainContainer().repaint();
                }
                catch (Exception ex)
                {
                    // The same resource string serves as both the title and the message.
                    showErrorToClient(Res.get().getString("wWidgetStartFailed"), Res.get().getString("wWidgetStartFailed"), ex);
                }
            }
        }.execute();
    }
    
    protected abstract Container getMainContainer();

    @Override
    protected void afterEngineStopped()
    {
    }

    @Override
    protected void showErrorToClient(String title, String message, Exception ex)
    {
        // Errors are only logged at warn level with the message and exception; nothing is shown to
        // the user here.
        Log.WIDGETS.warn(message, ex);
    }
}
