/*
 * Declares the context variables of a topology widget component: a provider choice, string
 * expressions for nodes and links, and a preferred action. Each variable's single-field format and
 * its definition are static and built once when the class loads, and createVariableDefinitions
 * adds them on top of the inherited set. The provider format also carries bindings that tie the
 * enabled state of the topology, source and target expression fields to whether provider equals
 * 'custom'.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WTopologyComponent;

public class WTopologyContext<C extends WComponentContext, T extends WTopologyComponent> extends WAbstractContext<C, T> {
    
    public static final String V_PROVIDER = "provider";
    public static final String V_TOPOLOGY_EXPRESSION = "topologyExpression";
    public static final String V_SOURCE_EXPRESSION = "sourceExpression";
    public static final String V_TARGET_EXPRESSION = "targetExpression";
    public static final String V_DESCRIPTION_EXPRESSION = "descriptionExpression";
    public static final String V_COLOR_EXPRESSION = "colorExpression";
    public static final String V_TYPE_EXPRESSION = "typeExpression";
    public static final String V_INTERFACE_EXPRESSION = "interfaceExpression";
    public static final String V_DIRECTED_EXPRESSION = "directedExpression";
    public static final String V_WIDTH_EXPRESSION = "widthExpression";
    public static final String V_LINK_DESCRIPTION_EXPRESSION = "linkDescriptionExpression";
    public static final String V_LINK_COLOR_EXPRESSION = "linkColorExpression";
    public static final String V_PREFERRED_ACTION = "preferredAction";

    /**
     * Created with no fields; the static block below adds the provider field and its bindings
     * before VD_PROVIDER is built, because static initializers run in textual order.
     */
    public static final TableFormat VFT_PROVIDER = new TableFormat(1, 1);
    /**
     * The pieces concatenate into one executeQuery call whose SELECT names its columns parent and
     * child; the source and target formats below reference those same names as {parent} and
     * {child}.
     */
    public static final TableFormat VFT_TOPOLOGY_EXPRESSION = new TableFormat(1, 1, "<topologyExpression><S><A=callFunction(\"\", \"executeQuery\", \"SELECT parents.parents$path as parent, children.info$remotePath as child FROM "
            + "users"
            + ".*"
            + "."
            + "devices.*:parents as parents LEFT OUTER JOIN "
            + "users"
            + ".*"
            + "."
            + "devices.*:info as children ON children"
            + "$"
            + "CONTEXT_ID = parents"
            + "$"
            + "CONTEXT_ID\")>"
            + "<D=" + Cres.get().getString("wTopologyExpression") + "><E=" + "expression" + ">");
    /**
     * Source and target expressions reference the parent and child columns named in the topology
     * query's SELECT list.
     */
    public static final TableFormat VFT_SOURCE_EXPRESSION = new TableFormat(1, 1, "<sourceExpression><S><A={parent}><D=" + Cres.get().getString("wSourceExpression") + "><E=" + "expression" + ">");
    public static final TableFormat VFT_TARGET_EXPRESSION = new TableFormat(1, 1, "<targetExpression><S><A={child}><D=" + Cres.get().getString("wTargetExpression") + "><E=" + "expression" + ">");
    /**
     * Description, color and type each carry a braced field reference in their A entry, while the
     * interface, directed, width and link formats below carry an empty one.
     */
    public static final TableFormat VFT_DESCRIPTION_EXPRESSION = new TableFormat(1, 1, "<descriptionExpression><S><A={info"
            + "$"
            + "description}><D="
            + Cres.get().getString("wDescriptionExpression")
            + "><E="
            + "expression"
            + ">");
    public static final TableFormat VFT_COLOR_EXPRESSION = new TableFormat(1, 1, "<colorExpression><S><A={status"
            + "$"
            + "color}><D="
            + Cres.get().getString("wColorExpression")
            + "><E="
            + "expression"
            + ">");
    public static final TableFormat VFT_TYPE_EXPRESSION = new TableFormat(1, 1, "<typeExpression><S><A={genericProperties" +
            "$" +
            "type}>" +
            "<D=" + Cres.get().getString("wTypeExpression") + "><E=" + "expression" + ">");
    public static final TableFormat VFT_INTERFACE_EXPRESSION = new TableFormat(1, 1, "<interfaceExpression><S><A=>" +
            "<D=" + Cres.get().getString("wInterfaceExpression") + "><E=" + "expression" + ">");
    public static final TableFormat VFT_DIRECTED_EXPRESSION = new TableFormat(1, 1, "<directedExpression><S><A=>" +
            "<D=" + Cres.get().getString("wDirectedExpression") + "><E=" + "expression" + ">");
    public static final TableFormat VFT_WIDTH_EXPRESSION = new TableFormat(1, 1, "<widthExpression><S><A=>" +
            "<D=" + Cres.get().getString("wWidthExpression") + "><E=" + "expression" + ">");
    public static final TableFormat VFT_LINK_DESCRIPTION_EXPRESSION = new TableFormat(1, 1, "<linkDescriptionExpression><S><A=>" +
            "<D=" + Cres.get().getString("wLinkDescriptionExpression") + "><E=" + "expression" + ">");
    public static final TableFormat VFT_LINK_COLOR_EXPRESSION = new TableFormat(1, 1, "<linkColorExpression><S><A=>" +
            "<D=" + Cres.get().getString("wLinkColorExpression") + "><E=" + "expression" + ">");
    /**
     * Plain string field with no E entry; its definition is the only one placed in the default
     * group instead of the topology group.
     */
    public static final TableFormat VFT_PREFERRED_ACTION = new TableFormat(1, 1, "<preferredAction><S>" + "<D=" + Cres.get().getString("wPreferredAction") + ">");

    /**
     * Group path built from "default" and the localized topology label; every definition except
     * the preferred action uses it.
     */
    public static final String GROUP_TOPOLOGY = ContextUtils.createGroup(new String[] {"default", Cres.get().getString("topology")});
    
    static {
        // Provider field offers custom, network, l2 and l3, each with a localized label; its A
        // entry is l3.
        FieldFormat ff = FieldFormat.create("<provider><S><F=E><A=l3><D=" + Cres.get().getString("provider") + ">");
        ff.addSelectionValue("custom", Cres.get().getString("custom"));
        ff.addSelectionValue("network", Cres.get().getString("network"));
        ff.addSelectionValue("l2", Cres.get().getString("wGraphTopologyL2"));
        ff.addSelectionValue("l3", Cres.get().getString("wGraphTopologyL3"));
        VFT_PROVIDER.addField(ff);
        // Each binding targets the enabled property of one expression field with the same
        // condition, so only the topology, source and target expressions depend on provider being
        // 'custom'; the other expression fields get no binding here.
        String ref = "topologyExpression" + "$#" + "enabled";
        String exp = "{provider} == 'custom'";
        VFT_PROVIDER.addBinding(ref, exp);

        ref = "sourceExpression" + "$#" + "enabled";
        exp = "{provider} == 'custom'";
        VFT_PROVIDER.addBinding(ref, exp);
        
        ref = "targetExpression" + "$#" + "enabled";
        exp = "{provider} == 'custom'";
        VFT_PROVIDER.addBinding(ref, exp);
    }
    
    /**
     * Static definitions are shared by every instance of this class and added as the same objects
     * each time, with no per-instance setter or getter.
     */
    private static VariableDefinition VD_PROVIDER = new VariableDefinition(V_PROVIDER, VFT_PROVIDER, true, true, Cres.get().getString("provider"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_TOPOLOGY_EXPRESSION = new VariableDefinition(V_TOPOLOGY_EXPRESSION, VFT_TOPOLOGY_EXPRESSION, true, true, Cres.get().getString("wTopologyExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_SOURCE_EXPRESSION = new VariableDefinition(V_SOURCE_EXPRESSION, VFT_SOURCE_EXPRESSION, true, true, Cres.get().getString("wSourceExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_TARGET_EXPRESSION = new VariableDefinition(V_TARGET_EXPRESSION, VFT_TARGET_EXPRESSION, true, true, Cres.get().getString("wTargetExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_DESCRIPTION_EXPRESSION = new VariableDefinition(V_DESCRIPTION_EXPRESSION, VFT_DESCRIPTION_EXPRESSION, true, true, Cres.get().getString("wDescriptionExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_COLOR_EXPRESSION = new VariableDefinition(V_COLOR_EXPRESSION, VFT_COLOR_EXPRESSION, true, true, Cres.get().getString("wColorExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_TYPE_EXPRESSION = new VariableDefinition(V_TYPE_EXPRESSION, VFT_TYPE_EXPRESSION, true, true, Cres.get().getString("wTypeExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_INTERFACE_EXPRESSION = new VariableDefinition(V_INTERFACE_EXPRESSION, VFT_INTERFACE_EXPRESSION, true, true, Cres.get().getString("wInterfaceExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_DIRECTED_EXPRESSION = new VariableDefinition(V_DIRECTED_EXPRESSION, VFT_DIRECTED_EXPRESSION, true, true, Cres.get().getString("wDirectedExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_WIDTH_EXPRESSION = new VariableDefinition(V_WIDTH_EXPRESSION, VFT_WIDTH_EXPRESSION, true, true, Cres.get().getString("wWidthExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_LINK_DESCRIPTION_EXPRESSION = new VariableDefinition(V_LINK_DESCRIPTION_EXPRESSION, VFT_LINK_DESCRIPTION_EXPRESSION, true, true, Cres.get().getString("wLinkDescriptionExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_LINK_COLOR_EXPRESSION = new VariableDefinition(V_LINK_COLOR_EXPRESSION, VFT_LINK_COLOR_EXPRESSION, true, true, Cres.get().getString("wLinkColorExpression"), GROUP_TOPOLOGY);
    private static VariableDefinition VD_PREFERRED_ACTION = new VariableDefinition(V_PREFERRED_ACTION, VFT_PREFERRED_ACTION, true, true, Cres.get().getString("wPreferredAction"), "default");
    
    /**
     * All variables come from createVariableDefinitions; the constructor only passes the component
     * and widget to the superclass.
     */
    public WTopologyContext(T component, WidgetTemplate widget) {
        super(component, widget);
    }
    
    /**
     * Inherited definitions are added first, then the thirteen shared ones; this class attaches no
     * setter or getter to any of them.
     */
    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        addVariableDefinition(VD_PROVIDER);
        addVariableDefinition(VD_TOPOLOGY_EXPRESSION);
        addVariableDefinition(VD_SOURCE_EXPRESSION);
        addVariableDefinition(VD_TARGET_EXPRESSION);
        addVariableDefinition(VD_DESCRIPTION_EXPRESSION);

        addVariableDefinition(VD_COLOR_EXPRESSION);
        addVariableDefinition(VD_TYPE_EXPRESSION);
        addVariableDefinition(VD_INTERFACE_EXPRESSION);
        addVariableDefinition(VD_DIRECTED_EXPRESSION);
        addVariableDefinition(VD_WIDTH_EXPRESSION);

        addVariableDefinition(VD_LINK_DESCRIPTION_EXPRESSION);
        addVariableDefinition(VD_LINK_COLOR_EXPRESSION);

        addVariableDefinition(VD_PREFERRED_ACTION);
    }
}
