/*
 * Keeps the editor view of a component that holds dependent containers in step with its children.
 * A collection listener is registered on the rendered component at construction, and it reruns
 * initView whenever an element is added to or removed from the "children" collection. stop
 * unregisters that listener before the superclass stops. start posts recreateEditableComponent to
 * the Swing event thread after the superclass has started, so the editable component is rebuilt
 * after events already in the queue.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.component.WDependentContainersHolder;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class DependentContainersHolderEditorRendererSupport<C extends WDependentContainersHolder, T extends WDependentContainersHolderContext<?, C>, U extends EditableComponent, O extends JComponent>
        extends EditorRendererSupport<C, T, O, U> {
    /**
     * The adapter lets a collection change listener be registered as a property change listener;
     * add or remove events for any collection other than "children" are ignored.
     */
    private CollectionListenerAdapter listener = new CollectionListenerAdapter(new CollectionChangeListener() {
        
        @Override
        public void collectionElementAdded(CollectionElementAddedEvent event) {
            if ("children".equals(event.getPropertyName())) {
                // The qualified call reaches the enclosing support's initView rather than anything
                // on the anonymous listener.
                DependentContainersHolderEditorRendererSupport.this.initView();
            }
        }
        
        @Override
        public void collectionElementRemoved(CollectionElementRemovedEvent event) {
            if ("children".equals(event.getPropertyName())) {
                DependentContainersHolderEditorRendererSupport.this.initView();
            }
        }
    });
    
    public DependentContainersHolderEditorRendererSupport(AbstractSwingRenderer<C, T, O, SwingRendererSupport> renderer) {
        super(renderer);
        // Registered in the constructor, so the model is watched from creation until stop removes
        // the same instance.
        getRenderer().getComponent().addPropertyChangeListener(listener);
    }
    
    @Override
    public void stop() {
        getRenderer().getComponent().removePropertyChangeListener(listener);
        super.stop();
    }
    
    @Override
    public void start() {
        super.start();
        // Deferred with invokeLater rather than called inline, so the rebuild runs on the event
        // dispatch thread after start has returned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                recreateEditableComponent();
            }
        });
    }
}
