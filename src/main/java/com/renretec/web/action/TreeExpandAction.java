/*
 * A toolbar action that expands the nodes under the tree's current selections when triggered. It
 * mirrors the collapse action: the expand is wrapped in a Runnable and passed, with the event's
 * session context, to Utilities.executeOperation.
 */
package com.renretec.web.action;

import com.renretec.aggregate.client.Pres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.Tree;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

public class TreeExpandAction extends GenericToolbarAction {
    
    private final Tree tree;
    
    public TreeExpandAction(Tree tree) {
        this.tree = tree;
        
        // One localized string from the "stExpand" key serves as both description and title.
        String descr = Pres.get().getString("stExpand");
        setDescription(descr);
        setTitle(descr);
        setIcon(ResourceManager.getIconPath("cm_expand"));
    }
    
    @Override
    public void actionPerformed(WebActionEvent e) {
        // The tree call happens only when executeOperation runs this Runnable, not when the event
        // arrives.
        Runnable operation = new Runnable() {
            
            @Override
            public void run() {
                tree.expandRecursivelyForSelections();
            }
        };
        
        Utilities.executeOperation(e.getSessionContext(), operation);
    }
}
