/*
 * Registers three resource builders with the repository manager that, when run for a username,
 * create the asset information, asset location and asset event history common data tables. Nothing
 * is created during install itself; each builder's build method assembles an ordered field list
 * and passes it to createCommonTable. That helper creates the table, adds the fields in list
 * order, and restricts custom properties by a context type filter. It then files the table into a
 * shared "assetManagement" group, creating the group on first use and reusing it on later builds.
 */
package com.renretec.linkserver.plugin.context.asset;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Countries;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.cdata.CommonDataContext;
import com.renretec.linkserver.plugin.context.cdata.CommonDataManager;
import com.renretec.linkserver.plugin.context.cdata.CommonTable;
import com.renretec.linkserver.plugin.context.cdata.CommonTableContext;
import com.renretec.linkserver.plugin.context.cdata.CommonTableField;
import com.renretec.linkserver.plugin.context.cdata.CommonTableFieldSelectionValue;
import com.renretec.linkserver.plugin.context.cdata.CustomPropertiesSettings;

import java.util.LinkedList;
import java.util.List;

/**
 * Plugin which implements simple asset management functions - creation of common tables which are used to store
 * the properties of the asset, its location and history of functioning.
 */
public class AssetManagementContextPlugin extends AbstractContextPlugin {
    /**
     * Keys stored as the selection values of the events table's type field; the visible labels
     * come from resources, so only these strings are the stored values.
     */
    private static final String EVENT_INSTALLATION = "0";
    private static final String EVENT_RELOCATION = "1";
    private static final String EVENT_FAILURE = "2";
    private static final String EVENT_REPAIR = "3";
    private static final String EVENT_OTHER = "100";
    
    /**
     * Internal column names of the information table, kept apart from the localized labels passed
     * next to them.
     */
    private static final String FIELD_INFORMATION_SERIAL = "serial";
    private static final String FIELD_INFORMATION_MANUFACTURER = "manufacturer";
    private static final String FIELD_INFORMATION_MODEL = "model";
    private static final String FIELD_INFORMATION_ACQUIRED = "acquired";
    private static final String FIELD_INFORMATION_RESPONSIBLE = "responsible";
    private static final String FIELD_INFORMATION_CONTACT = "contact";
    private static final String FIELD_INFORMATION_NOTES = "notes";
    private static final String FIELD_INFORMATION_PHOTO = "photo";
    
    /**
     * Internal column names of the location table.
     */
    private static final String FIELD_LOCATION_COUNTRY = "country";
    private static final String FIELD_LOCATION_CITY = "city";
    private static final String FIELD_LOCATION_BUILDING = "building";
    private static final String FIELD_LOCATION_FLOOR = "floor";
    private static final String FIELD_LOCATION_ROOM = "room";
    
    /**
     * Internal column names of the events table.
     */
    private static final String FIELD_EVENTS_DATE = "date";
    private static final String FIELD_EVENTS_TYPE = "type";
    private static final String FIELD_EVENTS_COMMENT = "comment";
    
    /**
     * Used both to look up the group and to create it, so every table build finds the same group
     * once it exists.
     */
    private static final String ASSET_MANAGEMENT_GROUP_NAME = "assetManagement";
    /**
     * Each table name is passed to both the resource builder and createCommonTable for the
     * matching table.
     */
    private static final String ASSET_INFORMATION_TABLE_NAME = "assetInformation";
    private static final String ASSET_LOCATION_TABLE_NAME = "assetLocation";
    private static final String ASSET_EVENTS_TABLE_NAME = "assetEvents";
    
    /**
     * The plugin's description is the localized "assetManagement" resource string.
     */
    public AssetManagementContextPlugin() {
        super(Lres.get().getString("assetManagement"));
    };
    
    @Override
    public void install(ContextManager cm) throws ContextException, PluginException {
        // Base plugin installation runs before the builders are registered.
        super.install(cm);

        // The path pattern is built from "%" rather than one concrete argument, and all three
        // builders share it.
        final String pattern = ContextUtils.commonDataContextPath("%");
        
        // Builder for the information table; its build method runs later with the username it is
        // given, not during install.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, ASSET_INFORMATION_TABLE_NAME, Lsres.get().getString("cdataCommonTable"), Cres.get().getString("rcCore"), Lres.get().getString("assetInformation"), true) {
            @Override
            public void build(String username) throws ContextException {
                List<CommonTableField> infoFields = new LinkedList<>();
                
                infoFields.add(new CommonTableField(FIELD_INFORMATION_SERIAL, 'S', Lres.get().getString("serial")));
                infoFields.add(new CommonTableField(FIELD_INFORMATION_MANUFACTURER, 'S', Lres.get().getString("manufacturer")));
                infoFields.add(new CommonTableField(FIELD_INFORMATION_MODEL, 'S', Lres.get().getString("model")));
                // The acquired field is the only field in this table set nullable; the others keep
                // the field's default.
                CommonTableField field = new CommonTableField(FIELD_INFORMATION_ACQUIRED, 'D', Lres.get().getString("acquired"));
                field.setNullable(true);
                infoFields.add(field);
                infoFields.add(new CommonTableField(FIELD_INFORMATION_RESPONSIBLE, 'S', Lres.get().getString("responsible")));
                infoFields.add(new CommonTableField(FIELD_INFORMATION_CONTACT, 'S', Lres.get().getString("contact")));
                // Notes takes its label from Cres rather than Lres and uses a textarea editor.
                field = new CommonTableField(FIELD_INFORMATION_NOTES, 'S', Cres.get().getString("notes"));
                field.setEditor("textarea");
                infoFields.add(field);
                // Photo uses an image editor.
                field = new CommonTableField(FIELD_INFORMATION_PHOTO, 'A', Cres.get().getString("photo"));
                field.setEditor("image");
                infoFields.add(field);

                // Minimum and maximum records of 1 make this table hold exactly one record, so it
                // describes a single asset rather than a list.
                createCommonTable(username, ASSET_INFORMATION_TABLE_NAME, Lres.get().getString("assetInformation"), 1, 1, infoFields);
            }
        });
        
        // Builder for the location table, registered the same way as the information table.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, ASSET_LOCATION_TABLE_NAME, Lsres.get().getString("cdataCommonTable"), Cres.get().getString("rcCore"), Lres.get().getString("assetLocation"), true) {
            @Override
            public void build(String username) throws ContextException {
                List<CommonTableField> locationFields = new LinkedList<>();

                CommonTableField field = new CommonTableField(FIELD_LOCATION_COUNTRY, 'I', Cres.get().getString("country"));
                // Country selection values come from the Countries list, converted into the common
                // data selection value form before being set on the field.
                field.setSelvals(CommonDataManager.get().convertSelectionValues(Countries.getSelectionValues()));
                locationFields.add(field);
                locationFields.add(new CommonTableField(FIELD_LOCATION_CITY, 'S', Cres.get().getString("city")));
                locationFields.add(new CommonTableField(FIELD_LOCATION_BUILDING, 'S', Cres.get().getString("building")));
                locationFields.add(new CommonTableField(FIELD_LOCATION_FLOOR, 'S', Cres.get().getString("floor")));
                locationFields.add(new CommonTableField(FIELD_LOCATION_ROOM, 'S', Cres.get().getString("room")));

                // Location is also limited to exactly one record.
                createCommonTable(username, ASSET_LOCATION_TABLE_NAME, Lres.get().getString("assetLocation"), 1, 1, locationFields);                
            }
        });
        
        // Builder for the event history table.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, ASSET_EVENTS_TABLE_NAME, Lsres.get().getString("cdataCommonTable"), Cres.get().getString("rcCore"), Lres.get().getString("assetEvents"), true) {
            @Override
            public void build(String username) throws ContextException {
                List<CommonTableField> eventsFields = new LinkedList<>();

                CommonTableField field = new CommonTableField(FIELD_EVENTS_DATE, 'D', Cres.get().getString("date"));
                field.setEditor("date");
                eventsFields.add(field);
                // Selection values are added in display order: installation, relocation, failure,
                // repair, other.
                field = new CommonTableField(FIELD_EVENTS_TYPE, 'S', Cres.get().getString("type"));
                field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_INSTALLATION, Lres.get().getString("installation")));
                field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_RELOCATION, Lres.get().getString("relocation")));
                field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_FAILURE, Lres.get().getString("failure")));
                field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_REPAIR, Lres.get().getString("repair")));
                field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_OTHER, Lres.get().getString("other")));
                // New event rows default to the installation key "0".
                field.setDefaultValue(EVENT_INSTALLATION);
                eventsFields.add(field);
                field = new CommonTableField(FIELD_EVENTS_COMMENT, 'S', Cres.get().getString("comment"));
                field.setEditor("textarea");
                eventsFields.add(field);

                // Bounds of 0 and Integer.MAX_VALUE allow an empty history and any number of
                // events, unlike the single-record tables above.
                createCommonTable(username, ASSET_EVENTS_TABLE_NAME, Lres.get().getString("assetEvents"), 0, Integer.MAX_VALUE, eventsFields);                
            }
        });
    }
    
    /**
     * Creates one common table for the user, adds the fields, sets the custom properties filter
     * and adds the table to the asset management group. Any ContextException stops the remaining
     * steps.
     */
    private void createCommonTable(String username, String name, String description, int minRecords, int maxRecords, List<CommonTableField> fields) throws ContextException {
        CommonTable table = new CommonTable(name, description, minRecords, maxRecords);
        
        // The table must exist first, because addField and the settings call below operate on the
        // returned table context.
        CommonTableContext tableContext = CommonDataManager.get().create(username, table);
        
        // Fields are added one by one in list order, which keeps the order built by each builder.
        for (CommonTableField field: fields) {
            CommonDataManager.get().addField(tableContext, field);
        }
        
        // The filter matches contexts whose type starts with the DeviceContext type followed by a
        // dot. For example, if that type were "device", the expression would be
        // startsWith({.:#type}, 'device.').
        CustomPropertiesSettings cps = new CustomPropertiesSettings(true, "startsWith({.:#type}, '" + ContextUtils.getTypeForClass(DeviceContext.class) + ".')");
        
        CommonDataManager.get().setCustomPropertiesSettings(tableContext, cps);
        
        CommonDataManager cdataManager = CommonDataManager.get();
        // The group is looked up in the groups context of this user's common data context, so each
        // user has their own asset management group.
        CommonDataContext cdataContext = cdataManager.getCommonDataContext(username);
        GroupManager groupManager = GroupManager.get();
        GroupsContext groupsContext = groupManager.getGroupsContext(cdataContext);
        DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(groupsContext, ASSET_MANAGEMENT_GROUP_NAME);
        
        // A null result means no group exists yet; it is created once, and later builds for the
        // same user find and reuse it.
        if (defaultGroupContext == null) {
            Group group = new Group(ASSET_MANAGEMENT_GROUP_NAME, Lres.get().getString("assetManagement"), true);
            
            defaultGroupContext = groupManager.create(groupsContext, group);
        }
        
        // The new table's path is added as a member whether the group was just created or already
        // existed.
        GroupManager.get().addMember(defaultGroupContext, tableContext.getPath());
    }
}
