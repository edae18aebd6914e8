/*
 * Hosts a widget, given as widget XML, inside this component. The constructor parses the XML into
 * a WidgetTemplate and builds an engine subclass that draws into this component through a
 * DefaultSwingViewer. start and shutdown only delegate to the engine. The engine's stop override
 * sets the flag read by isStopped, and its stop callback forwards to the afterEngineStoped hook
 * that subclasses can override.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.extensions.script.ScriptCompiler;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingViewer;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingWidgetEngine;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.DmfComponent;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;

import org.apache.log4j.Level;

public class SwingWidgetComponent extends DmfComponent {

    private DefaultSwingWidgetEngine engine;
    private boolean stopped;

    public SwingWidgetComponent(JFrame parentFrame, ContextManager cm, Context defaultContext, String widgetXMLStr, String _uniqueScriptNamePrefix, AggreGateDeviceController deviceController, ReferredActionExecutor executor, ScriptCompiler compiler) {

        // Any exception from parsing the XML is rethrown as IllegalArgumentException with the
        // cause kept, so a bad template fails construction before an engine exists.
        WidgetTemplate widget = null;
        try {
            widget = WidgetExport.importWidget(widgetXMLStr);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed to parse widget template: " + ex.getMessage(), ex);
        }

        engine = new DefaultSwingWidgetEngine(parentFrame, cm, defaultContext, widget, _uniqueScriptNamePrefix, deviceController, ComponentHelper.getIoThreadPool(), executor, compiler) {

            // The flag is set only after super.stop() returns, so isStopped() stays false if
            // stopping throws.
            @Override
            public void stop() {
                super.stop();
                SwingWidgetComponent.this.stopped = true;
            }

            @Override
            protected void onStartSuccess() {

            }

            @Override
            protected AbstractSwingViewer createGEViewer() {
                return new DefaultSwingViewer(this);
            }

            protected void afterEngineStopped() {
                SwingWidgetComponent.this.afterEngineStoped();
            }

            protected void showErrorToClient(String dialogTitle, String msg, Exception e) {
                ClientUtils.showError(getParentFrame(), Level.WARN, dialogTitle, msg, e);
            }

            // Returning the outer component makes the engine place its UI in this panel, which
            // gets its BorderLayout on the next statement.
            protected Container getMainContainer() {
                return SwingWidgetComponent.this;
            }
        };
        this.setLayout(new BorderLayout());
    }

    protected void afterEngineStoped() {

    }

    /**
     * Stopping the engine also sets the stopped flag through the overridden stop above.
     */
    public void shutdown() {
        engine.stop();
    }

    public void start() {
        engine.start();
    }

    public AbstractSwingWidgetEngine getEngine() {
        return engine;
    }

    public boolean isStopped() {
        return stopped;
    }
}
