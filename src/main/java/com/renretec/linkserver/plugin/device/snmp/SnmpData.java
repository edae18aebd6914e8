/*
 * Holds the SNMP entities resolved from MIB processing, keyed by OID in insertion order, and turns
 * them into AggreGate data tables. Adding an entity either stores it or refreshes the stored one
 * with the same OID, then links columnar entities to their parent by name. A column whose parent
 * is not present yet is queued under the parent name and attached when an entity with that name is
 * added later. Removal drops an entity together with the columns it holds. asDataTable and
 * errorResponse share FOFT_SNMP_RESPONSE, so success and failure have one layout.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Variable;

/**
 * Class encapsulates all SnmpEntities that were resolved during mibs processing and fabric functionality for getting data
 * from this entities.
 *
 */

public class SnmpData
{
    public static final String FOF_SNMP_RESPONSE_OID = "oid";
    public static final String FOF_SNMP_RESPONSE_NAME = "name";
    public static final String FOF_SNMP_RESPONSE_VALUE = "value";
    public static final String FOF_SNMP_RESPONSE_ERROR = "error";

    /**
     * Response of a single get: one record per entity, with an empty "error" on success; an error
     * response is one record with only the message in "error".
     */
    public static final TableFormat FOFT_SNMP_RESPONSE = new TableFormat();

    static
    {
        // Fields are added in this order, giving the columns oid, name, value, error; their
        // descriptions are read from resource bundles once, at class initialization.
        FOFT_SNMP_RESPONSE.addField("<" + FOF_SNMP_RESPONSE_OID + "><S><F=N><D=OID>");
        FOFT_SNMP_RESPONSE.addField("<" + FOF_SNMP_RESPONSE_NAME + "><S><F=N><D=" + Lres.get().getString("snmpSetFunctionOutputVariableName") + ">");
        FOFT_SNMP_RESPONSE.addField("<" + FOF_SNMP_RESPONSE_VALUE + "><S><F=N><D=" + Lres.get().getString("snmpSetFunctionOutputVariableValue") + ">");
        FOFT_SNMP_RESPONSE.addField("<" + FOF_SNMP_RESPONSE_ERROR + "><S><F=N><D=" + Cres.get().getString("error") + ">");
    }

    /**
     * Builds the failure form: one record in which only error is set, while oid, name and value
     * keep the format's defaults.
     */
    public static DataTable errorResponse(String message)
    {
        DataTable res = new DataTable(FOFT_SNMP_RESPONSE);
        res.addRecord().setValue(FOF_SNMP_RESPONSE_ERROR, message);
        return res;
    }

    // Instances of SnmpEntity
    private Map<String, SnmpEntity> entitiesByOid = new LinkedHashMap<String, SnmpEntity>();

    /**
     * Maps a parent name to the entities that named it before any entity with that name was
     * stored. Lists are not removed once the parent arrives, so every later add of an entity with
     * that name walks them again.
     */
    private Map<String, List<SnmpEntity>> unresolvedParents = new HashMap<String, List<SnmpEntity>>();

    /**
     * Removes all entities for this SnmpData
     */
    public void clear()
    {
        // Both maps are cleared together; otherwise queued columns would be attached to parents
        // added after the reset.
        entitiesByOid.clear();
        unresolvedParents.clear();
    }

    /*
     * Delete entity from this SnmpData, if it is not exists - do nothing
     */
    public void removeOid(String oidString)
    {
        if (!containsOid(oidString))
        {
            return;
        }

        remove(entitiesByOid.get(oidString));
    }

    /*
     * Return true if this SnmpData contain oid, otherwise return false
     */
    public boolean containsOid(String oidString)
    {
        return entitiesByOid.containsKey(oidString);
    }

    public void remove(SnmpEntity aStoredVar)
    {
        // The column collection is read before the parent leaves the map. Columns are removed by
        // their own OIDs but remain attached inside the parent object, and pending entries in
        // unresolvedParents are left as they are.
        Collection<SnmpEntity> columnarVariables = aStoredVar.getColumnarVariables();
        basicRemove(aStoredVar);

        if (columnarVariables == null)
        {
            return;
        }

        for (SnmpEntity field : columnarVariables)
        {
            basicRemove(field);
        }
    }

    private void basicRemove(SnmpEntity aStoredVar)
    {
        entitiesByOid.remove(aStoredVar.getOid());
    }

    /**
     * Add new entity to this SnmpData. If SnmpEntity with specified data already exists - adjusts his data (variable) to
     * new one given
     *
     * @param anSnmpEntity new SnmpEntity
     */
    public void add(SnmpEntity anSnmpEntity)
    {
        // Order matters: the entity is stored first so getEntityByName can find it while its
        // queued columns are resolved, and only then is it offered as a column of its own parent.
        // The two later steps use the argument, not the stored instance, even when an existing
        // entity with the same OID was refreshed instead.
        basicAdd(anSnmpEntity);
        resolveParent(anSnmpEntity);
        tryToAddAsColumnarVariable(anSnmpEntity);
    }

    private void basicAdd(SnmpEntity anSnmpEntity)
    {
        if (entitiesByOid.containsKey(anSnmpEntity.getOid()))
        {
            // A duplicate OID keeps the already stored object and copies the new data into it, so
            // references to the stored entity see the update.
            refreshEntity(anSnmpEntity);
        } else
        {
            addNewEntity(anSnmpEntity);
        }
    }

    private void refreshEntity(SnmpEntity anSnmpEntity)
    {
        String oid = anSnmpEntity.getOid();

        SnmpEntity existingEntity = entitiesByOid.get(oid);

        try
        {
            // A failed refresh is only logged at WARN on ag.device.snmp; the stored entity keeps
            // whatever refreshFrom left, and add continues with parent resolution.
            existingEntity.refreshFrom(anSnmpEntity);
        } catch (AggreGateException ex)
        {
            Logger.getLogger("ag.device.snmp").warn("Exception while refreshing SNMP entity OID " + oid + " with entity named " + anSnmpEntity.getName(), ex);
        }
    }

    private void addNewEntity(SnmpEntity anSnmpEntity)
    {
        entitiesByOid.put(anSnmpEntity.getOid(), anSnmpEntity);
    }

    private void resolveParent(SnmpEntity aParentVar)
    {
        // getUnresolvedParent never returns null; for a name with nothing queued, it stores and
        // returns an empty list.
        List<SnmpEntity> columns = getUnresolvedParent(aParentVar.getName());

        if (columns == null)
        {
            return;
        }

        for (SnmpEntity each : columns)
        {
            // Each queued column goes through the normal lookup again, which now finds the first
            // stored entity with this name. Example: a column C with parent name T that is added
            // before T gets queued under T; adding T stores it, then this loop calls
            // T.addColumn(C).
            tryToAddAsColumnarVariable(each);
        }
    }

    public void tryToAddAsColumnarVariable(SnmpEntity anEntity)
    {
        String parentName = anEntity.getParentName();

        if (parentName == null)
        {
            return;
        }

        SnmpEntity parent = getEntityByName(parentName);

        if (parent != null)
        {
            parent.addColumn(anEntity);
        } else
        {
            // The parent is not stored yet, so this entity waits under the parent name until
            // resolveParent sees an entity with that name.
            addUnresolvedParentFor(parentName, anEntity);
        }
    }

    private SnmpEntity getEntityByName(String nameString)
    {
        // Linear scan in insertion order: the first entity whose name equals the argument wins and
        // unnamed entities are skipped, so each lookup costs time proportional to the number of
        // stored entities.
        for (Iterator iterator = entitiesByOid.values().iterator(); iterator.hasNext(); )
        {
            SnmpEntity each = (SnmpEntity) iterator.next();

            String name = each.getName();

            if (name == null)
            {
                continue;
            }

            if (name.equals(nameString))
            {
                return each;
            }
        }

        return null;
    }

    private void addUnresolvedParentFor(String parentName, SnmpEntity anEntity)
    {
        getUnresolvedParent(parentName).add(anEntity);
    }

    private List<SnmpEntity> getUnresolvedParent(String parentName)
    {
        if (!unresolvedParents.containsKey(parentName))
        {
            unresolvedParents.put(parentName, new LinkedList<SnmpEntity>());
        }

        return unresolvedParents.get(parentName);
    }

    public Collection<SnmpEntity> getEntities()
    {
        // Returns the map's live view, which reflects later adds and removes; adding or removing
        // entities while iterating it throws ConcurrentModificationException.
        return entitiesByOid.values();
    }

    public void atOidPutVariable(String oidString, Variable aVariable)
    {
        // The OID must already be stored; otherwise atOid returns null and this call throws
        // NullPointerException.
        atOid(oidString).setVariable(aVariable);
    }

    public SnmpEntity atOid(String oidString)
    {
        if (!containsOid(oidString))
        {
            return null;
        }

        return entitiesByOid.get(oidString);
    }

    public Variable variableAtOid(String oidString)
    {
        if (!containsOid(oidString))
        {
            return null;
        }

        return entitiesByOid.get(oidString).getVariable();
    }

    public int size()
    {
        return entitiesByOid.size();
    }

    public Collection<String> oids()
    {
        return entitiesByOid.keySet();
    }

    public boolean isEmpty()
    {
        return entitiesByOid.isEmpty();
    }

    public SnmpEntity getAnyone()
    {
        // Returns the earliest stored entity; on an empty instance the iterator throws
        // NoSuchElementException, so check isEmpty first.
        return entitiesByOid.values().iterator().next();
    }

    // === Fabrics ===========================================

    public DataTable asDataTable()
    {
        DataTable res = new DataTable(FOFT_SNMP_RESPONSE);

        // Columns sit in the same map as their parents, so each gets its own record, and records
        // follow insertion order.
        for (SnmpEntity entity : getEntities())
        {
            DataRecord rec = res.addRecord();
            rec.setValue(FOF_SNMP_RESPONSE_OID, entity.getOid());
            rec.setValue(FOF_SNMP_RESPONSE_NAME, entity.getName());
            // An entity with no variable yet yields a null value; the empty error string marks a
            // record as successful, unlike errorResponse.
            rec.setValue(FOF_SNMP_RESPONSE_VALUE, entity.getVariable() != null ? entity.getVariable().toString() : null);
            rec.setValue(FOF_SNMP_RESPONSE_ERROR, "");
        }

        return res;
    }

    /**
     * Returns list of VariableDefinitions by current SnmpEntities
     *
     * @param aDeviceContext context for getting VariableDefinition
     * @return list of VariableDefinition
     */
    public List<VariableDefinition> getVariableDefinitionsFrom(DeviceContext aDeviceContext)
    {
        List<VariableDefinition> list = new LinkedList<VariableDefinition>();

        for (SnmpEntity sv : getEntities())
        {
            // Columns are skipped, so definitions are looked up by name for top-level entities
            // only; names with no definition in the context are dropped silently.
            if (sv.getParentName() != null)
            {
                continue;
            }

            VariableDefinition vd = aDeviceContext.getVariableDefinition(sv.getName());

            if (vd != null)
            {
                list.add(vd);
            }
        }

        return list;
    }

}
