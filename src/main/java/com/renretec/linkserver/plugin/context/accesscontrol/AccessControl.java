/*
 * Answers access-control questions over the context tree. It finds which access policies cover an
 * access point, which policies and expiry date apply to a cardholder, which cardholders and
 * timezones belong to a set of policies, and who supervises a cardholder. Policies and expiries
 * for a cardholder come from the nearest ancestor level, including the cardholder itself, that
 * opts in and defines the matching variable. Every lookup passes the caller on so context access
 * is checked for that caller. Results are LinkedHashSets, so duplicates collapse and first-found
 * order is kept.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.cardholders.Card;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.CardholdersHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AccessControl {
    /**
     * Codes stored in a policy's defaultAction field; AccessPolicy offers them as its two
     * selection values.
     */
    public static final int PERMIT = 0;
    public static final int DENY = 1;

    /**
     * Expands a wildcard mask under the policies container to every policy visible to the caller.
     * A policy is added when any of its access-table entries has the given device among the
     * DeviceContext children found under the entry's access point. The set means a policy that
     * matches through several entries appears once.
     */
    public static Collection<AccessPolicyContext> findAccessPolicies(ServerContext accessPoint, CallerController caller) throws ContextException {
        Set<AccessPolicyContext> res = new LinkedHashSet<AccessPolicyContext>();
        String mask = ContextUtils.createName(new String[]{AccessPoliciesContext.CTX_ACCESS_POLICIES, "*"});
        for (Context con : ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), caller)) {
            // The cast assumes every context under the policies container is an
            // AccessPolicyContext.
            AccessPolicyContext accessPolicyContext = (AccessPolicyContext) con;
            for (AccessTableEntry accessEntry : accessPolicyContext.getAccessTable()) {
                for (Context cur : com.renretec.aggregate.common.context.ContextUtils.findChildren(accessEntry.getAccessPoint(), DeviceContext.class, Server.getContextManager(), caller, true)) {
                    // Reference comparison, so the argument must be the same instance that the
                    // context manager returns.
                    if (cur == accessPoint) {
                        res.add(accessPolicyContext);
                    }
                }
            }
        }
        return res;
    }

    /**
     * A level counts when it has no accessControl definition, or has one with customAccessPolicies
     * true, and it also defines accessPolicies. Example: a cardholder with the flag false is
     * skipped, and its department, which has the flag true and two policy rows, supplies both
     * policies. A qualifying level whose table is empty returns an empty set and stops the walk.
     */
    public static Set<AccessPolicyContext> findAccessPolicies(CardholderContext cardholder, CallerController caller) throws ContextException {
        // Walk up from the cardholder to the first level that defines its own policies
        for (Context o = cardholder; o != null; o = o.getParent()) {
            boolean useCustom = true;
            if (o.getVariableDefinition(AccessControlContextPlugin.V_ACCESS_CONTROL, caller) != null) {
                useCustom = o.getVariable(AccessControlContextPlugin.V_ACCESS_CONTROL, caller).rec().getBoolean(AccessControlContextPlugin.VF_ACCESS_CONTROL_CUSTOM_ACCESS_POLICIES);
            }
            if (useCustom && o.getVariableDefinition(AccessControlContextPlugin.V_ACCESS_POLICIES, caller) != null) {
                Set<AccessPolicyContext> res = new LinkedHashSet<AccessPolicyContext>();
                for (DataRecord policyRec : o.getVariable(AccessControlContextPlugin.V_ACCESS_POLICIES, caller)) {
                    // Each row holds a policy path resolved from the root; paths that resolve to
                    // null are dropped.
                    AccessPolicyContext policyContext = (AccessPolicyContext) cardholder.getRoot().get(policyRec.getString(AccessControlContextPlugin.VF_ACCESS_POLICIES_POLICY), caller);
                    if (policyContext != null) {
                        res.add(policyContext);
                    }
                }
                return res;
            }
        }
        // Immutable empty set when no ancestor qualifies, so callers must not add to it.
        return Collections.emptySet();
    }

    /**
     * Chains the device-to-policies and policies-to-cardholders lookups, then keeps only
     * cardholders whose cards include an active one. Removing through the iterator works because
     * the other overload returns a fresh LinkedHashSet.
     */
    public static Collection<CardholderContext> findCardholders(ServerContext deviceContext, CallerController caller)
            throws ContextException {
        Collection<AccessPolicyContext> policies = findAccessPolicies(deviceContext, caller);
        Collection<CardholderContext> cardholders = findCardholders(policies, caller);
        Iterator<CardholderContext> iterator = cardholders.iterator();
        while (iterator.hasNext()) {
            CardholderContext cardholderContext = iterator.next();
            Card card = CardholdersHelper.getActiveCard(cardholderContext.getCards());
            if (card == null) {
                iterator.remove();
            }
        }
        return cardholders;
    }

    /**
     * Resolves each cardholder's own policies by the ancestor walk and keeps the cardholder if any
     * of them is in the given collection. The cost grows with cardholders times hierarchy depth.
     */
    public static Set<CardholderContext> findCardholders(Collection<AccessPolicyContext> accessPolicies, CallerController caller) throws ContextException {
        Set<CardholderContext> res = new LinkedHashSet<CardholderContext>();
        List<CardholderContext> cardholders = CardholdersHelper.getAllCardholders(caller);
        for (CardholderContext cardholder : cardholders) {
            Set<AccessPolicyContext> hisPolicies = AccessControl.findAccessPolicies(cardholder, caller);
            for (AccessPolicyContext hisPolicy : hisPolicies) {
                if (accessPolicies.contains(hisPolicy)) {
                    res.add(cardholder);
                }
            }
        }
        return res;
    }

    /**
     * Collects the timezone contexts named by every entry of every given policy, each resolved
     * from that policy's root. Entries whose timezone path resolves to null are skipped.
     */
    public static Set<TimezoneContext> findTimezones(Collection<AccessPolicyContext> accessPolicies, CallerController caller) throws ContextException {
        Set<TimezoneContext> res = new LinkedHashSet<TimezoneContext>();
        for (AccessPolicyContext accessPolicy : accessPolicies) {
            List<AccessTableEntry> accessTable = accessPolicy.getAccessTable();
            for (AccessTableEntry ate : accessTable) {
                TimezoneContext timezoneContext = (TimezoneContext) accessPolicy.getRoot().get(ate.getTimezone(), caller);
                if (timezoneContext != null) {
                    res.add(timezoneContext);
                }
            }
        }
        return res;
    }

    /**
     * The cardholder's own supervisor path wins. If it is null, the walk starts at the cardholder
     * and stops at the first context that defines director, taking that value even when it is
     * empty. The resulting path is resolved from the root and cast to CardholderContext.
     */
    public static CardholderContext findSupervisor(CardholderContext cardholder, CallerController caller) throws ContextException {
        String supervisor = cardholder.getVariable(AccessControlContextPlugin.V_SUPERVISOR, caller).rec().getString(AccessControlContextPlugin.VF_SUPERVISOR_SUPERVISOR);
        if (supervisor == null) {
            for (Context o = cardholder; o != null; o = o.getParent()) {
                if (o.getVariableDefinition(AccessControlContextPlugin.V_DIRECTOR, caller) != null) {
                    supervisor = o.getVariable(AccessControlContextPlugin.V_DIRECTOR, caller).rec().getString(AccessControlContextPlugin.VF_DIRECTOR_DIRECTOR);
                    break;
                }
            }
        }
        return (CardholderContext) cardholder.getRoot().get(supervisor, caller);
    }

    /**
     * Uses the same opt-in walk as the policy lookup, but keyed on customExpiries and the expiries
     * table. At the first qualifying level only, it returns the earliest expiry among rows naming
     * this policy's path. If no row at that level matches, it returns null without looking further
     * up.
     */
    public static Date findExpiryDate(CardholderContext cardholder, AccessPolicyContext accessPolicyContext, CallerController caller) throws ContextException {
        for (Context o = cardholder; o != null; o = o.getParent()) {
            boolean useCustom = true;
            if (o.getVariableDefinition(AccessControlContextPlugin.V_ACCESS_CONTROL, caller) != null) {
                useCustom = o.getVariable(AccessControlContextPlugin.V_ACCESS_CONTROL, caller).rec().getBoolean(AccessControlContextPlugin.VF_ACCESS_CONTROL_CUSTOM_EXPIRIES);
            }
            if (useCustom && o.getVariableDefinition(AccessControlContextPlugin.V_EXPIRIES, caller) != null) {
                Date expiry = null;
                for (DataRecord expiryRec : o.getVariable(AccessControlContextPlugin.V_EXPIRIES, caller)) {
                    String policy = expiryRec.getString(AccessControlContextPlugin.VF_EXPIRIES_POLICY);
                    // A row whose policy field is null never matches, because equals against null
                    // is false.
                    if (accessPolicyContext.getPath().equals(policy)) {
                        Date cur = expiryRec.getDate(AccessControlContextPlugin.VF_EXPIRIES_EXPIRY);
                        // A row for the policy whose expiry date is null is skipped.
                        if (cur == null) {
                            continue;
                        }
                        // Keeps the earliest time. Example: rows at 2000 ms and then 1500 ms give
                        // 2000, and then min(2000, 1500) = 1500.
                        expiry = expiry == null ? cur : new Date(Math.min(expiry.getTime(), cur.getTime()));
                    }
                }
                return expiry;
            }
        }
        return null;
    }
}
