/*
 * Classifies a tree node's user object into one of six entity types and precomputes its name, a
 * localized type label, and the description that toString returns and the tree displays. The
 * original object is kept as content so the renderer and EntityNode can cast it back according to
 * its type.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * User Object for the tree node.
 */

public class EntityObject {

    /**
     * Type codes compared by EntityNode and EntityNodeRenderer. GROUP is assigned to String user
     * objects.
     */
    public static final int CONTEXT = 1;
    public static final int VARIABLE = 2;
    public static final int FUNCTION = 3;
    public static final int EVENT = 4;
    public static final int FIELD = 5;
    public static final int GROUP = 6;

    protected String name;
    protected int type;
    private Object content;
    /**
     * Only set from outside. The renderer reads it for fields of function nodes, where true means
     * input.
     */
    private boolean direction;
    private String description;
    private String typeDescription;

    /**
     * Checks run in a fixed order and the first matching class wins. A null userObject throws
     * NullPointerException at getClass, and an unsupported class throws IllegalArgumentException.
     */
    public EntityObject(Object userObject) {
        if (Context.class.isAssignableFrom(userObject.getClass())) {
            type = CONTEXT;
            name = ((Context) userObject).getName();
            description = userObject.toString();
            typeDescription = Cres.get().getString("context");
        } else if (VariableDefinition.class.isAssignableFrom(userObject.getClass())) {
            type = VARIABLE;
            VariableDefinition vd = (VariableDefinition) userObject;
            name = vd.getName();
            description = vd.getDescription();
            typeDescription = Cres.get().getString("variable");
        } else if (FunctionDefinition.class.isAssignableFrom(userObject.getClass())) {
            type = FUNCTION;
            FunctionDefinition fd = (FunctionDefinition) userObject;
            name = fd.getName();
            description = fd.getDescription();
            typeDescription = Cres.get().getString("function");
        } else if (EventDefinition.class.isAssignableFrom(userObject.getClass())) {
            type = EVENT;
            EventDefinition ed = (EventDefinition) userObject;
            name = ed.getName();
            description = ed.getDescription();
            typeDescription = Cres.get().getString("event");
        } else if (FieldFormat.class.isAssignableFrom(userObject.getClass())) {
            type = FIELD;
            FieldFormat ff = (FieldFormat) userObject;
            name = ff.getName();
            // Field descriptions always end with the type name in parentheses. For example, a
            // field named speed with no description gets speed followed by its type name in
            // parentheses.
            if (ff.getDescription() == null) {
                description = name + " (" + ff.getTypeName() + ")";
            } else {
                description = ff.getDescription() + " (" + ff.getTypeName() + ")";
            }
            typeDescription = Cres.get().getString("field");
        } else if (String.class.isAssignableFrom(userObject.getClass())) {
            type = GROUP;
            name = (String) userObject;
            // A group's description is its name followed by the localized esAllChildren text in
            // parentheses.
            description = name + " " + "(" + Cres.get().getString("esAllChildren") + ")";
            typeDescription = Cres.get().getString("mask");
        } else {
            throw new IllegalArgumentException("Can not create EntityObject from supported userObject '"
                    + userObject.getClass().getName() + "'");
        }
        content = userObject;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Object getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Supplies the text JTree shows for the node.
     */
    public String toString() {
        return description;
    }

    public void setDirection(boolean direction) {
        this.direction = direction;
    }

    public boolean isDirection() {
        return direction;
    }

    public String getTypeDescription() {
        return typeDescription;
    }
}
