/*
 * Renders entity selector tree rows. Each EntityNode gets an icon from getIconForNode, HTML text
 * styled according to whether its reference is relative and whether its context type is one the
 * EntitySelector lists, and the node's own tooltip. Default icons are loaded once into static
 * fields when the class initializes, and an icon id carried by a context or definition overrides
 * them.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.resource.ResourceManager;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree renderer for entity selector panel.
 */

class EntityNodeRenderer extends DefaultTreeCellRenderer {

    /**
     * Each default icon is a new ImageIcon built from the image of the resource loaded under that
     * key.
     */
    private static ImageIcon CONTEXT_COLLAPSED = new ImageIcon(
            ResourceManager.getImageIcon("es_context_collapsed").getImage());
    private static ImageIcon CONTEXT_EXPANDED = new ImageIcon(
            ResourceManager.getImageIcon("es_context_expanded").getImage());
    private static ImageIcon VARIABLE = new ImageIcon(
            ResourceManager.getImageIcon("es_variable").getImage());
    private static ImageIcon FUNCTION = new ImageIcon(
            ResourceManager.getImageIcon("es_function").getImage());
    private static ImageIcon EVENT = new ImageIcon(
            ResourceManager.getImageIcon("es_event").getImage());
    private static ImageIcon INPUT_FIELD = new ImageIcon(
            ResourceManager.getImageIcon("es_input_field").getImage());
    private static ImageIcon OUTPUT_FIELD = new ImageIcon(
            ResourceManager.getImageIcon("es_output_field").getImage());

    /**
     * Supplies the context types whose matching context nodes are drawn in bold italic.
     */
    private EntitySelector entitySelector;

    public EntityNodeRenderer(EntitySelector entitySelector) {
        this.entitySelector = entitySelector;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // DefaultTreeCellRenderer returns itself, so the setIcon calls below and the casts of
        // returnValue all change this same label.
        Component returnValue = super.getTreeCellRendererComponent(tree, value, selected, expanded,
                leaf, row, hasFocus);
        // Greys the row out whenever the whole tree is disabled.
        returnValue.setEnabled(tree.isEnabled());
        if (value instanceof EntityNode) {
            EntityNode node = (EntityNode) value;
            if (expanded) {
                setIcon(node.getExpandedIcon());
            } else {
                setIcon(node.getIcon());
            }
            // By default the tree uses the node's string form, which is the EntityObject
            // description.
            String stringValue = tree.convertValueToText(value, selected, expanded, leaf, row, false);
            if (node.isRelative() && !stringValue.startsWith("<html>")) {
                stringValue = "<html><b>" + stringValue + "</b>";
            }
            if (node.getEntityObject().getType() == EntityObject.CONTEXT) {
                Context con = (Context) ((EntityObject) node.getUserObject()).getContent();
                // A null type list turns this highlight off. The wrapping is applied after the
                // relative-bold step.
                if (entitySelector.getContextTypes() != null
                    && entitySelector.getContextTypes().contains(con.getType())) {
                    stringValue = "<html><b><i>" + stringValue + "</i></b>";
                }
            }

            ((DefaultTreeCellRenderer) returnValue).setText(stringValue);
            ((DefaultTreeCellRenderer) returnValue).setToolTipText(node.getToolTipText());
        }

        return returnValue;
    }

    /**
     * Also used by EntityNode.getIcon and getExpandedIcon. A definition's own icon id wins over
     * the defaults, and contexts without one switch between the expanded and collapsed icons.
     * Group nodes match no case and get null.
     */
    public static Icon getIconForNode(EntityNode node, boolean expanded) {
        Icon icon = null;

        switch (node.getEntityObject().getType()) {
            case EntityObject.CONTEXT:

                Context con = (Context) ((EntityObject) node.getUserObject()).getContent();
                if (con.getIconId() != null) icon = ResourceManager.getImageIcon(con.getIconId());
                else if (expanded) icon = CONTEXT_EXPANDED;
                else icon = CONTEXT_COLLAPSED;

                break;

            case EntityObject.VARIABLE:
                VariableDefinition vd = (VariableDefinition) ((EntityObject) node.getUserObject()).getContent();
                if (vd.getIconId() != null) icon = ResourceManager.getImageIcon(vd.getIconId());
                else icon = VARIABLE;
                break;

            case EntityObject.FUNCTION:
                FunctionDefinition fd = (FunctionDefinition) ((EntityObject) node.getUserObject()).getContent();
                if (fd.getIconId() != null) icon = ResourceManager.getImageIcon(fd.getIconId());
                else icon = FUNCTION;
                break;

            case EntityObject.EVENT:
                EventDefinition ed = (EventDefinition) ((EntityObject) node.getUserObject()).getContent();
                if (ed.getIconId() != null) icon = ResourceManager.getImageIcon(ed.getIconId());
                else icon = EVENT;
                break;

            case EntityObject.FIELD:
                // Fields of a function use the direction flag: true selects the input icon and
                // false the output icon. Fields under any other parent always get the input icon.
                if (((EntityNode) node.getParent()).getEntityObject().getType() == EntityObject.FUNCTION) {
                    if (node.getEntityObject().isDirection()) icon = INPUT_FIELD;
                    else icon = OUTPUT_FIELD;
                } else {
                    icon = INPUT_FIELD;
                }
                break;
        }
        return icon;
    }
}
