/*
 * Runs a widget template inside a subwidget renderer's main panel. It reuses the parent engine's
 * frame, context manager, server context, caller controller, connector, executor and action
 * executor, and uses the default script compiler. Components are rendered through
 * DefaultSwingViewer. After a successful start, the subwidget renderer is re-rendered and
 * revalidated before the caller's callback runs.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.runtime.renderers.SubWidgetSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.awt.Container;

import javax.swing.JPanel;

public class EmbeddedSwingWidgetEngine extends DefaultSwingWidgetEngine
{
    private final SubWidgetSwingRenderer subWidgetSwingRenderer;
    private final Runnable onStartSuccess;
    
    /**
     * No-op callback that the shorter constructor passes when the caller needs no notice of a
     * successful start.
     */
    public static final Runnable EMPTY_RUNNABLE = new Runnable()
    {
        @Override
        public void run()
        {
        }
    };
    
    public EmbeddedSwingWidgetEngine(String title, SubWidgetSwingRenderer subWidgetSwingRenderer, AbstractSwingWidgetEngine parentEngine, WidgetTemplate widgetTmplate, Runnable onStartSuccess, String scriptPrefix)
    {
        // Input and environment are passed as null; only the title, template and script prefix
        // come from the caller.
        super(title, parentEngine.getMainFrame(), parentEngine.getServerContextManager(), parentEngine.getDefaultServerContext(), parentEngine.getCallerController(), widgetTmplate, null, null,
                scriptPrefix, parentEngine.getConnector(), parentEngine.getExecutorService(), parentEngine.getActionExecutor(), WidgetUtils.defaultScriptCompiler());
        
        this.subWidgetSwingRenderer = subWidgetSwingRenderer;
        this.onStartSuccess = onStartSuccess;
    }
    
    public EmbeddedSwingWidgetEngine(String title, SubWidgetSwingRenderer subWidgetSwingRenderer, AbstractSwingWidgetEngine parentEngine, WidgetTemplate widgetTmplate, String scriptPrefix)
    {
        this(title, subWidgetSwingRenderer, parentEngine, widgetTmplate, EMPTY_RUNNABLE, scriptPrefix);
    }
    
    @Override
    public boolean isEmbedded()
    {
        return true;
    }

    @Override
    protected Container getMainContainer()
    {
        // The embedded widget's component goes into the subwidget renderer's panel rather than a
        // window of its own.
        return subWidgetSwingRenderer.getMainPanel();
    }
    
    @Override
    protected AbstractSwingViewer createGEViewer()
    {
        return new DefaultSwingViewer(this);
    }
    
    @Override
    protected void onStartSuccess()
    {
        // Base handling runs first, then the refresh is queued on a worker. The callback runs
        // after renderChanged and revalidate, so it sees the refreshed subwidget.
        super.onStartSuccess();
        
        new AggreGateSwingWorker()
        {
            @Override
            public void run()
            {
                subWidgetSwingRenderer.getRendererSupport().renderChanged();
                subWidgetSwingRenderer.getRender().revalidate();
                
                onStartSuccess.run();
            }
        }.execute();
    }
}
