/*
 * Shows a tree of server contexts rooted at the component's configured root, falling back to the
 * server's root context when that path is not found. In interactive mode, a selection listener
 * passes each tree selection change, together with the rendered tree, to the component context.
 * stop detaches that listener before running the base stop.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.widget.component.WSystemTree;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WSystemTreeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.component.systemtree.SystemTree;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

public class SystemTreeSwingRenderer extends DefaultSwingComponentRenderer<WSystemTree, WSystemTreeContext, SystemTree, SwingRendererSupport> {
    private SystemTree systemTree;

    /**
     * A single listener instance is kept so that the same object can be removed in stop.
     */
    private final TreeSelectionListener selectionListener = new TreeSelectionListener() {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            getComponentContext().fireTreeSelectionEvent(e, getRender());
        }
    };

    public SystemTreeSwingRenderer(WSystemTreeContext context, AbstractSwingWidgetEngine engine) {
        super(context, engine);
    }

    @Override
    public SystemTree createRender() {
        WSystemTree component = getComponent();
        // Returns null when the configured root path does not resolve, which triggers the fallback
        // below.
        Context rootContext = getEngine().getServerContextManager().get(component.getRoot());

        systemTree = new SystemTree(getEngine().getConnector(), rootContext != null ? rootContext : getEngine().getServerContextManager().getRoot(), false);

        if (getRendererSupport().isInteractive()) {
            systemTree.getTree().getSelectionModel().addTreeSelectionListener(selectionListener);
        }

        return systemTree;
    }

    @Override
    public void stop() {
        // systemTree is null if createRender never ran, so there is nothing to detach in that
        // case.
        if (getRendererSupport().isInteractive() && systemTree != null) {
            TreeSelectionModel selectionModel = systemTree.getTree().getSelectionModel();

            if (selectionModel != null) {
                selectionModel.removeTreeSelectionListener(selectionListener);
            }
        }

        super.stop();
    }
}
