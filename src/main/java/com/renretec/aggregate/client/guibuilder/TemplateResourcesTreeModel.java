/*
 * Keeps a Swing tree model in step with a GUI builder's widget template, with one node per
 * template resource. Adding a component registers its resource in the data model, creates a viewer
 * context, inserts the component into its parent container and only then inserts a tree node among
 * its siblings at a position ordered by greaterThan. Removal undoes these steps children first.
 * The listeners map is shared by addChangePositionListener, removeNode and removeAllListeners.
 * rebuildFromModel discards the tree and rebuilds it from the data model and the widget.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WDependentContainersHolder;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WDependentContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TemplateResourcesTreeModel extends DefaultTreeModel {
    
    /**
     * getComponentNameNote wraps a component description D in these, so a node with ID id shows as
     * "id (D)".
     */
    public static String BRACKETS_OPEN = " (";
    public static String BRACKETS_CLOSE = ")";
    
    private GUIBuilder guiBuilder;
    /**
     * Holds one listener per component, so removeNode and removeAllListeners can detach exactly
     * the listener that addChangePositionListener attached.
     */
    private Map<WComponent, PropertyChangeListener> listeners = new LinkedHashMap<WComponent, PropertyChangeListener>();
    
    
    public TemplateResourcesTreeModel(final GUIBuilder guiBuilder) {
        // With asksAllowsChildren set to true, the tree uses getAllowsChildren rather than child
        // count to decide whether a node is a leaf. The root is set on the next line because it
        // needs the builder.
        super(null, true);
        
        // The root node has no parent, uses the fixed key "panel" and wraps the data model's root
        // container resource. It receives the builder directly because the guiBuilder field is not
        // assigned until the next line.
        setRoot(new TemplateResourceNode(guiBuilder, null, guiBuilder.getDataModel().getRootContainerResource(), "panel"));
        this.guiBuilder = guiBuilder;
        
        // This work runs on an AggreGateSwingWorker, so it can finish after the constructor has
        // returned.
        new AggreGateSwingWorker() {
            
            public void run() {
                WConstraints cs = WidgetComponentUtils.getComponentDefaultConstraints("root", WContainer.LAYOUT_GRID);
                addNode("", "buttonGroups", cs, false);
            }
            
        }.start();
    }
    
    /**
     * newValue is ignored. The resource ID does not change, and the node is only refreshed so the
     * view repaints it.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        nodeChanged((TemplateResourceNode) path.getLastPathComponent());
    }
    
    /**
     * Derives an unused default ID from the component key and the existing resources, then
     * delegates to the overload that takes an explicit name.
     */
    public TemplateResourceNode addNode(String parentName, String componentKey, WConstraints newConstraints, boolean setSelected) {
        String name = GUIEngineUtilities.getDefaultResourceID(componentKey, guiBuilder.getDataModel().getResources());
        return addNode(name, parentName, componentKey, newConstraints, setSelected);
    }
    
    /**
     * For the key "buttonGroups" no component is created: the method returns the existing node,
     * found by the viewer context's name or by the fixed ID, or null. Any other key creates a
     * component and attaches it under parentName.
     */
    public TemplateResourceNode addNode(String compName, String parentName, String componentKey, WConstraints newConstraints, boolean setSelected) {
        if (componentKey.equals("buttonGroups")) {
            WComponentContext bgs = guiBuilder.getViewer().getComponentContextByName("buttonGroups");
            if (bgs != null) {
                return searchNodeByResource(null, bgs.getName());
            }
        }
        
        if (componentKey.equals("buttonGroups")) {
            compName = "buttonGroups";
        }
        
        try {
            if (componentKey.equals("buttonGroups")) {
                return searchNodeByResource(null, compName);
            } else {
                WComponent component = WidgetComponentFactory.createWComponent(componentKey, compName);
                TemplateResourceNode node = addNode(component, parentName, newConstraints, false, true);
                guiBuilder.setSelectedResourceID(compName, setSelected, true);
                
                return node;
            }
        } catch (IllegalArgumentException ex) {
            // Before rethrowing, drops any resource registered under compName. One case is
            // addResource finding no parent node after createNewResource has already run.
            guiBuilder.getDataModel().removeResource(compName);
            throw ex;
        }
    }
    
    /**
     * The order matters. The viewer context must exist before its renderer can be fetched. The
     * component must be in the container before addResource runs, because getPositionForChild
     * looks the new component up by name in the widget to compare it with its siblings.
     */
    public TemplateResourceNode addNode(WComponent component, String parentName, WConstraints newConstraints, boolean setSelected, boolean addChildren) {
        TemplateResource parentRes = guiBuilder.getDataModel().getResourceByID(parentName);
        TemplateResource child = guiBuilder.getDataModel().createNewResource(component.getName(), parentRes);
        
        // Casts whatever parentName names in the widget to WContainer, so parentName must name a
        // container.
        WContainer container = (WContainer) WidgetComponentUtils.getComponentByName(getGuiBuilder().getWidget(), parentName);
        container.prepareToAcceptChild(component);
        
        WComponentContext childCtx = getGuiBuilder().getViewer().createNewComponentContext(component);
        
        WComponentContext parContext = guiBuilder.getViewer().getComponentContextByName(parentName);
        parContext.editAcceptedChildVariables(childCtx);
        
        AbstractEditorRenderer renderer = (AbstractEditorRenderer) getGuiBuilder().getViewer().getComponentRenderer(childCtx);
        // Some contexts have no renderer, and only an existing renderer is started.
        if (renderer != null) {
            renderer.start();
        }
        
        container.add(component, newConstraints);
        
        TemplateResourceNode node = addResource(parentName, child.getID(), component.getKey());
        
        // A holder gets the factory's default number of dependent containers, each created through
        // addNode with a fresh ID. For example, a default count of 2 creates two child containers
        // under the new node. Any other component has its node rebuilt at a recomputed sibling
        // position.
        if (component.isDependentContainerHolder()) {
            if (addChildren) {
                WDependentContainersHolder holder = (WDependentContainersHolder) component;
                for (int i = 0; i < WidgetComponentFactory.getDefaultDependentContainersCount(component.getKey()); i++) {
                    WConstraints cs = WidgetComponentUtils.getComponentDefaultConstraints(holder.getDependentContainersKey(), holder.getLayout());
                    addNode(node.getResource().getID(), holder.getDependentContainersKey(), cs, setSelected);
                }
            }
        } else {
            changeChildPosition(node, searchNodeByResource(null, parentName));
        }
        
        // Skipped when the parent has no viewer context. A dependent container gets its index
        // within the holder and the holder is selected. Any other child gets its z-order from the
        // parent's layout helper, and its constraints are then applied again.
        WComponentContext parCtx = getGuiBuilder().getViewer().getComponentContextByName(parentName);
        if (parCtx != null) {
            if (component.isDependentContainer()) {
                GUIEngineUtilities.setDependentContainerIndex(guiBuilder.getViewer(), (WDependentContainersHolderContext) parCtx,
                        (WDependentContainerContext) childCtx);
                guiBuilder.setSelectedResourceID(parentName, false, true);
            } else {
                getGuiBuilder().getViewer().getLayoutHelper((WContainer) parCtx.getComponent()).setZOrderForChildComponent(parCtx, childCtx.getComponent(),
                        newConstraints);
                container.setComponentConstrains(childCtx.getComponent(), newConstraints);
            }
        }
        
        return node;
    }
    
    /**
     * The listener reorders the node whenever the component's treeSortProperty changes. It looks
     * the node up by ID at event time because changeChildPosition replaces node objects. The
     * captured node still holds the same resource object, so its current ID is used.
     */
    public void addChangePositionListener(WComponent component, final String parentName, final TemplateResourceNode node) {
        final String treeSortProperty = component.treeSortProperty();
        
        PropertyChangeListener listener = new PropertyChangeListener() {
            
            public void propertyChange(PropertyChangeEvent evt) {
                if (treeSortProperty.equals(evt.getPropertyName())) {
                    changeChildPosition(searchNodeByResource(null, node.getResource().getID()), searchNodeByResource(null, parentName));
                }
            }
        };
        
        component.addPropertyChangeListener(listener);
        listeners.put(component, listener);
    }
    
    /**
     * Depth-first, pre-order search starting at node, or at the root when node is null. It returns
     * the first node whose resource ID equals compName, and null when compName is null or nothing
     * matches. Its cost grows with the size of the tree.
     */
    public TemplateResourceNode searchNodeByResource(TemplateResourceNode node, String compName) {
        if (compName == null) {
            return null;
        }
        
        if (node == null) {
            node = (TemplateResourceNode) getRoot();
        }
        
        if (node.getResource().getID().equals(compName)) {
            return node;
        }
        
        for (int i = 0; i < node.getChildCount(); i++) {
            TemplateResourceNode found = searchNodeByResource((TemplateResourceNode) node.getChildAt(i), compName);
            if (found != null) {
                return found;
            }
        }
        
        return null;
    }
    
    /**
     * The node must have a parent and a viewer context under its ID. Its listener is detached
     * first, then its descendants are removed bottom-up before the node itself is unlinked.
     */
    public void removeNode(TemplateResourceNode node) {
        if (node == null) {
            return;
        }
        String resName = node.getResource().getID();
        
        WComponentContext ctx = getGuiBuilder().getViewer().getComponentContextByName(resName);
        ctx.stop();
        ctx.getComponent().removePropertyChangeListener(listeners.get(ctx.getComponent()));
        
        // Iterates over a copy because each recursive call runs removeChild on this node's list,
        // which would otherwise change the list during iteration.
        List<TemplateResourceNode> children = new LinkedList<TemplateResourceNode>(node.children);
        
        for (TemplateResourceNode childNode : children) {
            removeNode(childNode);
        }
        
        TemplateResourceNode parent = (TemplateResourceNode) node.getParent();
        // The index is captured before removeChild, since getIndex returns -1 afterwards and the
        // removal event needs the old index.
        int[] index = new int[] { parent.getIndex(node) };
        
        parent.removeChild(node);
        
        nodesWereRemoved(parent, index, new Object[] { node });
        
        // Nodes with the key "buttonGroup" are not looked up in a parent container. Every other
        // node's component is taken out of its parent's container.
        if (!node.getKey().equals("buttonGroup")) {
            WContainer parContainer = (WContainer) WidgetComponentUtils.getComponentByName(getGuiBuilder().getWidget(), parent.getResource().getID());
            WComponent removed = WidgetComponentUtils.getComponentByName(getGuiBuilder().getWidget(), node.getResource().getID());
            parContainer.remove(removed);
        }
        
        getGuiBuilder().getViewer().removeContext(resName);
        
        if (guiBuilder.getWorkPane().getSelectedNodes().contains(node)) {
            guiBuilder.getWorkPane().removeSelectionFromNode(node);
        }
    }
    
    /**
     * Does nothing when the name is unchanged. Saves are suspended during the multi-step rename
     * and resumed in finally even if a step throws. In that case the undo step below is skipped
     * because the exception propagates.
     */
    public void renameResource(TemplateResourceNode node, String newName) {
        if (node.getResource().getID().equals(newName)) {
            return;
        }
        
        guiBuilder.getTemplateChangesManager().setStopSaves(true);
        
        String oldID;
        
        try {
            guiBuilder.deselectResource(node.getResource());
            oldID = node.getResource().getID();
            
            guiBuilder.getDataModel().changeResourceID(oldID, newName);
            guiBuilder.getViewer().renameWidgetComponentContext(oldID, newName);
            
            // setID skips the call when the resource already carries newName, for example when
            // changeResourceID has updated the same resource object.
            node.setID(newName);
            nodeChanged(node);
            
            guiBuilder.setSelectedResourceID(newName, true, true);
        } finally {
            guiBuilder.getTemplateChangesManager().setStopSaves(false);
        }
        
        guiBuilder.getTemplateChangesManager().addChangesStep(MessageFormat.format(Pres.get().getString("gbRenameComponentTo"), oldID, newName));
    }
    
    /**
     * Does nothing when there is no parent, when the parent has at most one child, or when node is
     * not its child. For example, with children [a, b, c] and node b, i is 1 and the list becomes
     * [a, c]. If the recomputed position is 2, the result is [a, c, b].
     */
    public void changeChildPosition(TemplateResourceNode node, TemplateResourceNode parentNode) {
        if (parentNode == null || parentNode.getChildCount() <= 1) {
            return;
        }
        
        boolean wasSelected = guiBuilder.getWorkPane().getSelectedNodes().contains(node);
        TemplateResource res = node.getResource();
        int i = parentNode.getIndex(node);
        if (i == -1) {
            return;
        }
        
        // removeChild also drops the resource from the data model, and addChild below registers it
        // again.
        parentNode.removeChild(node);
        
        nodesWereRemoved(parentNode, new int[] { i }, new TreeNode[] { node });
        i = getPositionForChild(parentNode, node.getResource().getID());
        // A new node object is built around the same resource and key, so existing references to
        // the old node no longer point into the tree.
        TemplateResourceNode newNode = new TemplateResourceNode(guiBuilder, parentNode, res, node.getKey());
        
        parentNode.addChild(i, newNode);
        
        for (int j = 0; j < node.getChildCount(); j++) {
            // addChild resets each grandchild's parent to the new node and registers its resource
            // in the data model again.
            newNode.addChild(j, (TemplateResourceNode) node.getChildAt(j));
        }
        
        nodesWereInserted(parentNode, new int[] { i });
        
        // Selection is restored by ID because the selected object was the old node.
        if (wasSelected) {
            guiBuilder.setSelectedResourceID(newNode.getResource().getID(), true, true, false);
        }
    }
    
    /**
     * The child is looked up in sourceTreeModel and the target in this model. Both must exist, and
     * the child must have a parent. The removal event fires on the source model and the insertion
     * event on this one. Moving to the current parent, compared by ID, does nothing.
     */
    public void moveChildResource(String childRes, String targetRes, TemplateResourcesTreeModel sourceTreeModel) {
        TemplateResourceNode childNode = sourceTreeModel.searchNodeByResource(null, childRes);
        TemplateResourceNode targetNode = searchNodeByResource(null, targetRes);
        TemplateResourceNode parentNode = (TemplateResourceNode) childNode.getParent();
        
        if (targetNode.getResource().getID().equals(parentNode.getResource().getID())) {
            return;
        }
        
        int[] poses = new int[] { parentNode.getIndex(childNode) };
        
        parentNode.removeChild(childNode);
        
        sourceTreeModel.nodesWereRemoved(parentNode, poses, new Object[] { childNode });
        
        int pos = getPositionForChild(targetNode, childNode.getResource().getID());
        
        poses = new int[] { pos };
        
        targetNode.addChild(pos, childNode);
        nodesWereInserted(targetNode, poses);
    }
    
    /**
     * Contexts are created before addChildren because getPositionForChild orders siblings using
     * their viewer contexts. Components with an empty name get no context.
     */
    public void rebuildFromModel() throws ContextException {
        removeAllListeners();
        
        setRoot(new TemplateResourceNode(guiBuilder, null, guiBuilder.getDataModel().getRootContainerResource(), "panel"));
        
        for (WComponent comp : guiBuilder.getWidget().getFullComponentList()) {
            if (!comp.getName().equals("")){
                guiBuilder.getViewer().createNewComponentContext(comp);
            }
        }
        
        addChildren(guiBuilder.getDataModel().getRootContainerResource());
        
        guiBuilder.getViewer().editAllChildVariables();
    }
    
    public void removeAllListeners() {
        for (WComponent component : listeners.keySet()) {
            component.removePropertyChangeListener(listeners.get(component));
        }
    }
    
    /**
     * Recursive. The "buttonGroups" child gets a node and then one "buttonGroup" node per widget
     * button group, with no deeper recursion. Every other child takes its key from the widget
     * component of the same name and is then expanded in turn.
     */
    private void addChildren(TemplateResource res) throws ContextException {
        for (TemplateResource child : guiBuilder.getDataModel().getChildren(res.getID())) {
            if (child.getID().equals("buttonGroups")) {
                addResource(res.getID(), child.getID(), "buttonGroups");
                for (WButtonGroup bg : guiBuilder.getWidget().getButtonGroups()) {
                    addResource("buttonGroups", bg.getName(), "buttonGroup");
                }
            } else {
                WComponent comp = WidgetComponentUtils.getComponentByName(guiBuilder.getWidget(), child.getID());
                addResource(res.getID(), child.getID(), comp.getKey());
                addChildren(child);
            }
        }
    }
    
    /**
     * Idempotent by ID: if any node already has the child's ID, that node is returned without
     * checking its parent. It throws IllegalArgumentException when the parent node is missing, and
     * the message names the child.
     */
    public TemplateResourceNode addResource(String res, String child, String key) {
        TemplateResourceNode existing = searchNodeByResource(null, child);
        if (existing != null) {
            return existing;
        }
        
        TemplateResourceNode parentNode = searchNodeByResource(null, res);
        if (parentNode == null) {
            throw new IllegalArgumentException("Node for resource '" + child + "' not found");
        }
        
        int pos = getPositionForChild(parentNode, child);
        TemplateResourceNode childNode = new TemplateResourceNode(guiBuilder, parentNode, guiBuilder.getDataModel().getResourceByID(child), key);
        
        parentNode.addChild(pos, childNode);
        nodesWereInserted(parentNode, new int[] { pos });
        
        return childNode;
    }
    
    /**
     * Returns 0 for an empty parent. It returns the end of the list when the parent has no viewer
     * context. Otherwise it returns the first index whose sibling is "buttonGroups" or whose
     * component is greaterThan the new one. For example, with siblings [a, b, buttonGroups], if a
     * is not greater and b is, the result is 1. If neither is greater, the result is 2, so
     * "buttonGroups" stays last.
     */
    private int getPositionForChild(TemplateResourceNode parentNode, String childID) {
        if (parentNode.getChildCount() == 0) {
            return 0;
        }
        
        WComponentContext parCtx = (guiBuilder.getViewer().getComponentContextByName(parentNode.getResource().getID()));
        if (parCtx == null) {
            return parentNode.getChildCount();
        }
        
        WComponent occupant = WidgetComponentUtils.getComponentByName(guiBuilder.getWidget(), childID);
        
        int i;
        for (i = 0; i < parentNode.getChildCount(); i++) {
            String victimName = ((TemplateResourceNode) parentNode.getChildAt(i)).getResource().getID();
            
            WComponentContext victim = (guiBuilder.getViewer().getComponentContextByName(victimName));
            
            // && binds tighter than ||, so "buttonGroups" stops the scan even when it has no
            // context.
            if (victimName.equals("buttonGroups") || victim != null && victim.getComponent().greaterThan(occupant)) {
                break;
            }
        }
        
        return i;
    }
    
    /**
     * An inner tree node that keeps its own parent and child list and copies the parent link onto
     * its TemplateResource, so the data model's hierarchy follows the tree.
     */
    public class TemplateResourceNode implements TreeNode {
        
        private TemplateResource resource;
        private TemplateResourceNode parent;
        private List<TemplateResourceNode> children = new LinkedList<TemplateResourceNode>();
        private String key;
        
        private GUIBuilder guiBuilder;
        
        public TemplateResourceNode(GUIBuilder guiBuilder, TemplateResourceNode parent, TemplateResource resource, String key) {
            this.resource = resource;
            this.parent = parent;
            this.key = key;
            this.guiBuilder = guiBuilder;
        }
        
        /**
         * The "buttonGroups" key uses a localized label and any other key uses the factory's
         * description. An empty label yields "", so toString shows only the ID.
         */
        public String getComponentNameNote() {
            String name = "";
            if (key.equals("buttonGroups")) {
                name = Pres.get().getString("gbButtonGroups");
            } else {
                name = WidgetComponentFactory.get(key).getDescription();
            }
            
            if (name.length() == 0) {
                return "";
            }
            
            return BRACKETS_OPEN + name + BRACKETS_CLOSE;
        }
        
        public String toString() {
            return resource.getID() + getComponentNameNote();
        }
        
        /**
         * Only insertion locks the child list. The new node and its resource are both linked to
         * this node, and the resource is registered in the data model.
         */
        public void addChild(int pos, TemplateResourceNode newNode) {
            synchronized (children) {
                children.add(pos, newNode);
            }
            newNode.getResource().setParent(this.getResource());
            newNode.setParent(this);
            guiBuilder.getDataModel().addResource(newNode.getResource());
        }
        
        public TreeNode getChildAt(int childIndex) {
            return children.get(childIndex);
        }
        
        public int getChildCount() {
            return children.size();
        }
        
        public TreeNode getParent() {
            return parent;
        }
        
        public int getIndex(TreeNode node) {
            return children.indexOf(node);
        }
        
        /**
         * The "buttonGroups" node always allows children. Any other node allows them only if the
         * factory returns a component for its key and that component is a container.
         */
        public boolean getAllowsChildren() {
            if (resource.getID().equals("buttonGroups")) {
                return true;
            } else {
                
                WComponent c = WidgetComponentFactory.get(key);
               
                return c != null && c.isContainer();
            }
        }
        
        /**
         * Because the model asks for allowsChildren, this decides whether the node is drawn as a
         * leaf.
         */
        public boolean isLeaf() {
            if (resource.getID().equals("buttonGroups")) {
                return false;
            }
            
            return !getAllowsChildren();
        }
        
        public Enumeration children() {
            return Collections.enumeration(children);
        }
        
        public boolean isRoot() {
            if (parent == null) {
                return true;
            }
            
            return false;
        }
        
        /**
         * parent must be non-null, since its resource becomes the resource's parent.
         */
        public void setParent(TemplateResourceNode parent) {
            this.parent = parent;
            resource.setParent(parent.getResource());
        }
        
        public TemplateResource getResource() {
            return resource;
        }
        
        public void setID(String ID) {
            if (!resource.getID().equals(ID)) {
                resource.setID(ID);
            }
        }
        
        /**
         * The child's resource is also deleted from the data model by ID, so callers that reinsert
         * the node rely on addChild to register it again.
         */
        public void removeChild(TemplateResourceNode childNode) {
            children.remove(childNode);
            guiBuilder.getDataModel().removeResource(childNode.getResource().getID());
        }
        
        public String getKey() {
            return key;
        }
        
    }
    
    public GUIBuilder getGuiBuilder() {
        return guiBuilder;
    }
    
}
