/*
 * Tree node for the entity selector that wraps a context, group, variable, function, event or
 * field in an EntityObject. From that object it derives a context path, a display name relative to
 * the default context, a Reference, tooltip text and icons. Context and group nodes fix their path
 * at construction from the parent, while other nodes build their references from the parent's
 * cached reference. The initialized and beingUpdated flags are set from outside and drive
 * willLoadChildren.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Reference;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.Icon;

/**
 * The basic element of tree-based context selector.
 */

public class EntityNode extends AbstractEntityNode implements ClipboardOwner {

    /**
     * Together with beingUpdated, keeps willLoadChildren false once the children are loaded and
     * while a load is running.
     */
    private boolean initialized = false;
    private boolean beingUpdated = false;
    private String contextPath;
    private boolean dynamicFormat;

    /**
     * super stores the EntityObject first, so getEntityObject already works here. An unsupported
     * userObject fails inside the EntityObject constructor with IllegalArgumentException.
     */
    public EntityNode(Object userObject, EntityNode parent, Context defaultContext) {
        super(new EntityObject(userObject), true, defaultContext);
        if (getEntityObject().getType() == EntityObject.CONTEXT || getEntityObject().getType() == EntityObject.GROUP) {
            composeContextPath(parent);
        }
    }

    private void composeContextPath(EntityNode parent) {
        Context parentContext = parent != null ? parent.getContext() : null;
        String parentContextPath = parent != null ? parent.getContextPath() : null;
        String entityName = getEntityObject() != null ? getEntityObject().getName() : null;
        this.contextPath = getChildPath(parentContextPath, parentContext, getContext(), entityName, null);
    }
    
    /**
     * If the parent context does not list the current context among its children, the current
     * context keeps its own absolute path. Otherwise the path is composed from the parent path and
     * the entity name, or, for a root node, taken from the context itself.
     */
    public static String getChildPath(String parentContextPath, Context parentContext, Context currentContext, String entityName, CallerController caller){
        String contextPath;
        if (parentContext != null && currentContext != null && !parentContext.getChildren(caller).contains(currentContext)){
            contextPath = currentContext.getPath();
        }
        else
        {
            if (parentContextPath != null)
                contextPath = ContextUtils.createName(parentContextPath, entityName);
            else
                contextPath = currentContext.getPath();
        }
        return contextPath;
    }

    /**
     * Walks up to the nearest context or group node, drops a leading dot, and strips the default
     * context's path when it equals or prefixes this path. Example: with default users.admin, the
     * path .users.admin.dev1 gives .dev1, while users.admin itself becomes empty and then a single
     * dot.
     */
    public String getContextName() {
        EntityNode curNode = this;
        // Trying to find context or group parent explicitly.
        while (curNode.getEntityObject().getType() != EntityObject.CONTEXT && curNode.getEntityObject().getType() != EntityObject.GROUP) {
            curNode = (EntityNode) curNode.getParent();
        }
        String con = curNode.getContextPath();
        // Drop the leading dot
        if (con.startsWith(".")) con = con.substring(1);
        // Subtracting default context from the path
        Context defaultContext = getDefaultContext();
        // The added dot in the prefix test keeps a sibling path such as users.administrator from
        // matching the default users.admin.
        if (defaultContext != null && defaultContext.getPath().length() > 0 && (con.equals(defaultContext.getPath()) || con.startsWith(defaultContext.getPath() + "."))) {
            con = con.substring(defaultContext.getPath().length());
            if (con.length() == 0) con += ".";
        }
        return con;
    }

    /**
     * Field nodes copy the parent's reference and add the field name. Variable, function and event
     * nodes copy it and set entity type ET_VARIABLE, ET_FUNCTION or ET_EVENT respectively. Context
     * and group nodes keep only the context name.
     */
    public Reference createReference() {
        // The context-name reference made here is kept only for context and group nodes. Fields
        // and the other types replace it with a clone of the parent's reference, or with a bare
        // Reference when the node has no parent.
        Reference ref = new Reference();
        ref.setContext(getContextName());
        if (getEntityObject().getType() == EntityObject.FIELD) {
            ref = ((EntityNode) getParent()).getReference().clone();
            ref.setField(getEntityObject().getName());
        } else {
            if (getEntityObject().getType() != EntityObject.CONTEXT && getEntityObject().getType() != EntityObject.GROUP) {
                if (getParent() != null) ref = ((EntityNode) getParent()).getReference().clone();
                else ref = new Reference();
                if (getEntityObject().getType() == EntityObject.FUNCTION) {
                    ref.setEntityType(Reference.ET_FUNCTION);
                } else {
                    if (getEntityObject().getType() == EntityObject.VARIABLE) {
                        ref.setEntityType(Reference.ET_VARIABLE);
                    } else {
                        ref.setEntityType(Reference.ET_EVENT);
                    }
                }
                ref.setEntity(getEntityObject().getName());
            }
        }
        return ref;
    }

    /**
     * The first line is the context path without its leading dot for contexts and groups, or the
     * field's help text for fields. When that is null or empty, the description with the name in
     * parentheses is used instead, and a bold localized type label follows on a second line.
     */
    public String getToolTipText() {
        String ttText = null;
        if (getEntityObject().getType() == EntityObject.CONTEXT || getEntityObject().getType() == EntityObject.GROUP) {
            ttText = getContextPath();
            if (ttText.startsWith(".")) ttText = ttText.substring(1);
        } else {
            if (getEntityObject().getType() == EntityObject.FIELD) {
                ttText = ((FieldFormat) getEntityObject().getContent()).getHelp();
            }
        }
        if (ttText == null || ttText.length() == 0) {
            ttText = getDescription() + " (" + getEntityObject().getName() + ")";
        }
        ttText = "<html>" + ttText + "<br>";
        ttText += "<b>" + Cres.get().getString("type") + ":</b> " + getEntityObject().getTypeDescription();
        return ttText;
    }

    public String getDescription() {
        return getEntityObject().getDescription();
    }

    public EntityObject getEntityObject() {
        return (EntityObject) getUserObject();
    }

    /**
     * True only for context and group nodes that are neither initialized nor being updated,
     * because getAllowsChildren always returns true for those two types.
     */
    public boolean willLoadChildren() {
        if (!initialized && !beingUpdated && (getEntityObject().getType() == EntityObject.CONTEXT || getEntityObject().getType() == EntityObject.GROUP))
            return getAllowsChildren();
        else
            return false;
    }

    /**
     * Order matters here: the dynamic-format check comes first so it overrides the field rule, and
     * variable, function and event nodes allow children only once some have been added.
     */
    public boolean getAllowsChildren() {
        if (isDynamicFormat()) return true;
        if (getEntityObject().getType() == EntityObject.FIELD) return false;
        if (getEntityObject().getType() == EntityObject.CONTEXT || getEntityObject().getType() == EntityObject.GROUP)
            return true;
        if (getChildCount() > 0) return true;
        return false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Appends .* to this node's context path and lets ContextUtils expand that mask into contexts
     * through the given manager.
     */
    public List<Context> getChildren(ContextManager cm) {
        return ContextUtils.expandMaskToContexts(getContextPath() + "." + "*", cm, null, false);
    }

    public void setBeingUpdated(boolean beingUpdated) {
        this.beingUpdated = beingUpdated;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setDynamicFormat(boolean df) {
        this.dynamicFormat = df;
    }

    public boolean isBeingUpdated() {
        return beingUpdated;
    }

    /**
     * A relative reference is one whose image starts with a dot; EntityNodeRenderer shows such
     * nodes in bold.
     */
    public boolean isRelative() {
        if (getReference().getImage().startsWith(".")) return true;
        return false;
    }

    public Icon getExpandedIcon() {
        return EntityNodeRenderer.getIconForNode(this, true);
    }

    public Icon getIcon() {
        return EntityNodeRenderer.getIconForNode(this, false);
    }

    public String getContextPath() {
        return contextPath;
    }

    public Context getContext() {
        return getEntityObject().getContent() instanceof Context ? (Context) getEntityObject().getContent() : null;
    }

    public String getName() {
        return ((EntityObject) getUserObject()).getName();
    }

    /**
     * Unlike getContextName, this skips group nodes and climbs to the nearest context ancestor,
     * returning that ancestor's Context content.
     */
    public Context getNodeContext() {
        EntityNode node = this;
        while (node.getEntityObject().getType() != EntityObject.CONTEXT) {
            node = (EntityNode) node.getParent();
        }
        return (Context) node.getEntityObject().getContent();
    }

    public boolean isDynamicFormat() {
        return dynamicFormat;
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * Variables are read-only when not writable, and fields follow their FieldFormat flag. Every
     * other type counts as writable.
     */
    public boolean isReadOnly() {
        if (getEntityObject().getType() == EntityObject.VARIABLE) {
            VariableDefinition vd = (VariableDefinition) getEntityObject().getContent();
            return !vd.isWritable();
        } else if (getEntityObject().getType() == EntityObject.FIELD) {
            FieldFormat ff = (FieldFormat) getEntityObject().getContent();
            return ff.isReadonly();
        }
        return false;
    }
}
