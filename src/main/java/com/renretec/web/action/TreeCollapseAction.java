/*
 * A toolbar action that collapses the nodes under the tree's current selections when triggered. It
 * does not call the tree directly: it wraps the collapse in a Runnable and passes that, with the
 * event's session context, to Utilities.executeOperation.
 */
package com.renretec.web.action;

import com.renretec.aggregate.client.Pres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.Tree;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

public class TreeCollapseAction extends GenericToolbarAction {
    
    private final Tree tree;
    
    public TreeCollapseAction(Tree tree) {
        this.tree = tree;
        
        // One localized string from the "stCollapse" key serves as both description and title.
        String descr = Pres.get().getString("stCollapse");
        setDescription(descr);
        setTitle(descr);
        setIcon(ResourceManager.getIconPath("cm_collapse"));
    }
    
    @Override
    public void actionPerformed(WebActionEvent e) {
        // Wrapping the call defers it, so executeOperation controls when the collapse actually
        // runs.
        Runnable operation = new Runnable() {
            
            @Override
            public void run() {
                tree.collapseRecursivelyForSelections();
            }
        };
        
        Utilities.executeOperation(e.getSessionContext(), operation);
    }
}
