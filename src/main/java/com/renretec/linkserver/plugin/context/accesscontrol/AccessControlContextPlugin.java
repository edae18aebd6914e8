/*
 * Plugs access control into the server. Static blocks build the formats and definitions for the
 * director, supervisor, accessControl, accessPolicies and expiries variables that AccessControl
 * reads. install attaches them by context type, adds the timezones and access-policies containers
 * under the root, and adds a readers function to the utilities context. initialize registers the
 * access-point device controller and default permissions. deinstall removes the same definitions
 * by name after the base class has run.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.DepartmentContext;
import com.renretec.linkserver.plugin.context.cardholders.DivisionContext;
import com.renretec.linkserver.plugin.context.cardholders.OrganizationContext;
import com.renretec.linkserver.security.DefaultPermission;

public class AccessControlContextPlugin extends AbstractContextPlugin implements ContextPlugin {
    /**
     * Type key under which AccessPointController is registered; the controller passes the same key
     * to its base class.
     */
    public static final String ACCESS_POINT_CONTROLLER_TYPE = "accesspoint";

    public static final String V_DIRECTOR = "director";
    public static final String VF_DIRECTOR_DIRECTOR = "director";
    /**
     * The director, supervisor and accessControl tables are read through rec() in AccessControl,
     * one record each.
     */
    public static final TableFormat VFT_DIRECTOR = new TableFormat(1, 1);
    public static final VariableDefinition VD_DIRECTOR;

    public static final String V_SUPERVISOR = "supervisor";
    public static final String VF_SUPERVISOR_SUPERVISOR = "supervisor";
    public static final TableFormat VFT_SUPERVISOR = new TableFormat(1, 1);
    public static final VariableDefinition VD_SUPERVISOR;

    public static final String V_ACCESS_CONTROL = "accessControl";
    public static final String VF_ACCESS_CONTROL_CUSTOM_ACCESS_POLICIES = "customAccessPolicies";
    public static final String VF_ACCESS_CONTROL_CUSTOM_EXPIRIES = "customExpiries";
    public static final TableFormat VFT_ACCESS_CONTROL = new TableFormat(1, 1);
    public static final VariableDefinition VD_ACCESS_CONTROL;

    public static final String V_ACCESS_POLICIES = "accessPolicies";
    public static final String VF_ACCESS_POLICIES_POLICY = "policy";
    /**
     * Built without arguments; AccessControl iterates every row as a separate policy reference.
     */
    public static final TableFormat VFT_ACCESS_POLICIES = new TableFormat();
    public static final VariableDefinition VD_ACCESS_POLICIES;

    public static final String V_EXPIRIES = "expiries";
    public static final String VF_EXPIRIES_POLICY = "policy";
    public static final String VF_EXPIRIES_EXPIRY = "expiry";
    public static final String VF_EXPIRIES_COMMENT = "comment";
    public static final TableFormat VFT_EXPIRIES = new TableFormat();
    public static final VariableDefinition VD_EXPIRIES;

    static {
        // The director value is a context path that AccessControl.findSupervisor resolves from the
        // root. Its editor options are encoded from CardholderContext.
        VFT_DIRECTOR.addField("<" + VF_DIRECTOR_DIRECTOR + "><S><F=N><D=" + Lres.get().getString("director") + "><E=" + "context" +">");
        VFT_DIRECTOR.getField(VF_DIRECTOR_DIRECTOR).setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(CardholderContext.class));
        // Only manager permissions may write it, the same rule each definition in this class sets.
        VD_DIRECTOR = new VariableDefinition(V_DIRECTOR, VFT_DIRECTOR, true, true, Lres.get().getString("director"), "default");
        VD_DIRECTOR.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    }

    static {
        // Holds a cardholder's own supervisor path, which findSupervisor checks before any
        // director.
        VFT_SUPERVISOR.addField("<" + VF_SUPERVISOR_SUPERVISOR + "><S><F=N><D=" + Lres.get().getString("supervisor") + "><E=" + "context" +">");
        VFT_SUPERVISOR.getField(VF_SUPERVISOR_SUPERVISOR).setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(CardholderContext.class));
        VD_SUPERVISOR = new VariableDefinition(V_SUPERVISOR, VFT_SUPERVISOR, true, true, Lres.get().getString("supervisor"), "default");
        VD_SUPERVISOR.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    }

    static {
        // These two flags decide in AccessControl whether a level's accessPolicies and expiries
        // tables are used or the walk moves to the parent.
        VFT_ACCESS_CONTROL.addField("<" + VF_ACCESS_CONTROL_CUSTOM_ACCESS_POLICIES + "><B><D=" + Lres.get().getString("useCustomAPolicies") + ">");
        VFT_ACCESS_CONTROL.addField("<" + VF_ACCESS_CONTROL_CUSTOM_EXPIRIES + "><B><D=" + Lres.get().getString("useCustomExpiries") + ">");
        // Binds the enabled state of the accessPolicies variable, and below of expiries, to the
        // matching flag. The editor then reflects the same opt-in that the lookup code applies.
        String ref = V_ACCESS_POLICIES + "$#enabled";
        String exp = "{" + VF_ACCESS_CONTROL_CUSTOM_ACCESS_POLICIES + "}";
        VFT_ACCESS_CONTROL.addBinding(ref, exp);
        ref = V_EXPIRIES + "$#enabled";
        exp = "{" + VF_ACCESS_CONTROL_CUSTOM_EXPIRIES + "}";
        VFT_ACCESS_CONTROL.addBinding(ref, exp);
        VD_ACCESS_CONTROL = new VariableDefinition(V_ACCESS_CONTROL, VFT_ACCESS_CONTROL, true, true, Lres.get().getString("accessControl"), "default");
        VD_ACCESS_CONTROL.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    }

    static {
        FieldFormat policyF = FieldFormat.create("<" + VF_ACCESS_POLICIES_POLICY + "><S><D=" + Lres.get().getString("accessPolicy") + "><E=" + "context" +">");
        // Rejects empty policy paths, since each row is resolved from the root in AccessControl.
        policyF.addValidator(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
        policyF.setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(AccessPolicyContext.class));
        VFT_ACCESS_POLICIES.addField(policyF);
        VD_ACCESS_POLICIES = new VariableDefinition(V_ACCESS_POLICIES, VFT_ACCESS_POLICIES, true, true, Lres.get().getString("accessPolicies"), "default");
        VD_ACCESS_POLICIES.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    }

    static {
        // Each expiry row pairs a policy path with an expiry date and a comment. findExpiryDate
        // matches the path against AccessPolicyContext.getPath().
        FieldFormat policyF = FieldFormat.create("<" + VF_EXPIRIES_POLICY + "><S><D=" + Lres.get().getString("accessPolicy") + "><E=" + "context" +">");
        policyF.addValidator(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
        policyF.setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(AccessPolicyContext.class));
        VFT_EXPIRIES.addField(policyF);
        VFT_EXPIRIES.addField("<" + VF_EXPIRIES_EXPIRY + "><D><D=" + Lres.get().getString("expiryTime") + ">");
        VFT_EXPIRIES.addField("<" + VF_EXPIRIES_COMMENT + "><S><D=" + Cres.get().getString("comment") + ">");
        VD_EXPIRIES = new VariableDefinition(V_EXPIRIES, VFT_EXPIRIES, true, true, Lres.get().getString("expiries"), "default");
        VD_EXPIRIES.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    }

    /**
     * Created once per plugin instance and attached only to the root context in install.
     */
    private TimezonesContext timezonesContext = new TimezonesContext();
    private AccessPoliciesContext accessPoliciesContext = new AccessPoliciesContext();

    public AccessControlContextPlugin() {
        super(Lres.get().getString("accessControl"));
    }

    @Override
    public void install(ServerContext context) throws ContextException, PluginException {
        // The root context is recognised by its empty path.
        if ("".equals(context.getPath())) {
            context.addChild(timezonesContext);
            context.addVisibleChild("timezones");
            context.addChild(accessPoliciesContext);
            context.addVisibleChild(AccessPoliciesContext.CTX_ACCESS_POLICIES);
        }
        // Organizations get director, accessPolicies and expiries but not accessControl.
        // AccessControl therefore always treats an organization level as opted in. Cardholders get
        // supervisor, accessControl, accessPolicies and expiries.
        if (context instanceof OrganizationContext || context instanceof DepartmentContext || context instanceof DivisionContext) {
            context.addVariableDefinition(VD_DIRECTOR);
        }
        if (context instanceof CardholderContext) {
            context.addVariableDefinition(VD_SUPERVISOR);
        }
        if (context instanceof DepartmentContext || context instanceof DivisionContext || context instanceof CardholderContext) {
            context.addVariableDefinition(VD_ACCESS_CONTROL);
        }
        if (context instanceof OrganizationContext || context instanceof DepartmentContext || context instanceof DivisionContext || context instanceof CardholderContext) {
            context.addVariableDefinition(VD_ACCESS_POLICIES);
            context.addVariableDefinition(VD_EXPIRIES);
        }
        if ("utilities".equals(context.getPath())) {
            context.addFunctionDefinition(GetReadersFunction.DEFINITION);
        }
        // The base install runs after the definitions are added.
        super.install(context);
    }

    @Override
    public void deinstall(ServerContext context) throws ContextException, PluginException {
        // Removal runs after the base deinstall and mirrors install's type checks, so each
        // definition is removed only where it was added.
        super.deinstall(context);
        if (context instanceof OrganizationContext || context instanceof DepartmentContext || context instanceof DivisionContext) {
            context.removeVariableDefinition(V_DIRECTOR);
        }
        if (context instanceof CardholderContext) {
            context.removeVariableDefinition(V_SUPERVISOR);
        }
        if (context instanceof DepartmentContext || context instanceof DivisionContext || context instanceof CardholderContext) {
            context.removeVariableDefinition(V_ACCESS_CONTROL);
        }
        if (context instanceof OrganizationContext || context instanceof DepartmentContext || context instanceof DivisionContext || context instanceof CardholderContext) {
            context.removeVariableDefinition(V_ACCESS_POLICIES);
            context.removeVariableDefinition(V_EXPIRIES);
        }
    }

    @Override
    public void initialize() throws PluginException {
        super.initialize();
        // Device contexts of the access-point type get AccessPointController as their controller.
        Server.getDeviceManager().registerController(ACCESS_POINT_CONTROLLER_TYPE, AccessPointController.class);
        // Default permissions for the two containers added under the root.
        Server.getSecurityDirector().addDefaultPermission(new DefaultPermission("timezones", Lres.get().getString("timezones"), true));
        Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(AccessPoliciesContext.CTX_ACCESS_POLICIES, Lres.get().getString("accessPolicies"), true));
    }
}
