/*
 * Sets up asset management data on installation by registering three resource builders: asset
 * information, asset location and asset events. Each builder's build method puts together an
 * ordered list of table fields and passes it to createCommonTable. That method creates the common
 * table, adds the fields and limits custom properties to device contexts. It then adds the table
 * to a shared group, looking the group up first so that whichever table is built first creates it
 * and the others reuse it. Labels come from the plugin's Lres bundle or from the shared Cres
 * bundle.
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
import com.renretec.linkserver.cdata.CommonDataContext;
import com.renretec.linkserver.cdata.CommonDataManager;
import com.renretec.linkserver.cdata.CommonTable;
import com.renretec.linkserver.cdata.CommonTableContext;
import com.renretec.linkserver.cdata.CommonTableField;
import com.renretec.linkserver.cdata.CommonTableFieldSelectionValue;
import com.renretec.linkserver.cdata.CustomPropertiesSettings;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;

import java.util.LinkedList;
import java.util.List;

public class AssetManagementContextPlugin extends AbstractContextPlugin
{
   
   // Constants for selection values list
   private static final String EVENT_INSTALLATION = "0";
   private static final String EVENT_RELOCATION = "1";
   private static final String EVENT_FAILURE = "2";
   private static final String EVENT_REPAIR = "3";
   private static final String EVENT_OTHER = "100";
   
   // Constants for 'Asset information' table fields
   private static final String FIELD_INFORMATION_SERIAL = "serial";
   private static final String FIELD_INFORMATION_MANUFACTURER = "manufacturer";
   private static final String FIELD_INFORMATION_MODEL = "model";
   private static final String FIELD_INFORMATION_ACQUIRED = "acquired";
   private static final String FIELD_INFORMATION_RESPONSIBLE = "responsible";
   private static final String FIELD_INFORMATION_CONTACT = "contact";
   private static final String FIELD_INFORMATION_NOTES = "notes";
   private static final String FIELD_INFORMATION_PHOTO = "photo";
   
   // Constants for 'Asset location' table fields
   private static final String FIELD_LOCATION_COUNTRY = "country";
   private static final String FIELD_LOCATION_CITY = "city";
   private static final String FIELD_LOCATION_BUILDING = "building";
   private static final String FIELD_LOCATION_FLOOR = "floor";
   private static final String FIELD_LOCATION_ROOM = "room";
   
   // Constants for 'Asset events' table fields
   private static final String FIELD_EVENTS_DATE = "date";
   private static final String FIELD_EVENTS_TYPE = "type";
   private static final String FIELD_EVENTS_COMMENT = "comment";
   
   /**
    * One name is used both to look up and to create the group in createCommonTable, so all three
    * tables land in a single group.
    */
   private static final String ASSET_MANAGEMENT_GROUP_NAME = "assetManagement";
   private static final String ASSET_INFORMATION_TABLE_NAME = "assetInformation";
   private static final String ASSET_LOCATION_TABLE_NAME = "assetLocation";
   private static final String ASSET_EVENTS_TABLE_NAME = "assetEvents";
   
   public AssetManagementContextPlugin()
   {
      // The display name is read once from the bundle that Lres loads at class initialization; a
      // later reinit call does not change the name already passed to the superclass.
      super(Lres.get().getString("assetManagement"));
   }
   
   @Override
   public void install(ContextManager cm) throws ContextException, PluginException
   {
      super.install(cm);
      // The same pattern string is the first argument of all three builders.
      String pattern = "common";
      
      //Asset information:
      RepositoryManager.get().add(new DefaultResourceBuilder(pattern, ASSET_INFORMATION_TABLE_NAME, Lsres.get().getString("cdataCommonTable"), Lres.get().getString("assetInformation"))
      {
         @Override
         public void build(String username) throws ContextException
         {
            // Fields are added in display order; the LinkedList keeps insertion order and
            // createCommonTable adds the fields to the table in that order.
            List<CommonTableField> infoFields = new LinkedList<CommonTableField>();
            
            infoFields.add(new CommonTableField(FIELD_INFORMATION_SERIAL, 'S', Lres.get().getString("serial")));
            infoFields.add(new CommonTableField(FIELD_INFORMATION_MANUFACTURER, 'S', Lres.get().getString("manufacturer")));
            infoFields.add(new CommonTableField(FIELD_INFORMATION_MODEL, 'S', Lres.get().getString("model")));
            
            // The acquired date is the only field in this table marked nullable; the others keep
            // the CommonTableField default.
            CommonTableField field = new CommonTableField(FIELD_INFORMATION_ACQUIRED, 'D', Lres.get().getString("acquired"));
            field.setNullable(true);
            infoFields.add(field);
            
            infoFields.add(new CommonTableField(FIELD_INFORMATION_RESPONSIBLE, 'S', Lres.get().getString("responsible")));
            infoFields.add(new CommonTableField(FIELD_INFORMATION_CONTACT, 'S', Lres.get().getString("contact")));
            
            // Notes and photo labels come from the shared Cres bundle rather than the plugin's
            // Lres bundle, and each field gets its own editor.
            field = new CommonTableField(FIELD_INFORMATION_NOTES, 'S', Cres.get().getString("notes"));
            field.setEditor("textarea");
            infoFields.add(field);
            
            field = new CommonTableField(FIELD_INFORMATION_PHOTO, 'A', Cres.get().getString("photo"));
            field.setEditor("image");
            infoFields.add(field);

            // Minimum and maximum record counts of 1 make the information table hold exactly one
            // record.
            createCommonTable(ASSET_INFORMATION_TABLE_NAME, Lres.get().getString("assetInformation"), 1, 1, infoFields);
         }
      });
      
      //Asset location:
      RepositoryManager.get().add(new DefaultResourceBuilder(pattern, ASSET_LOCATION_TABLE_NAME, Lsres.get().getString("cdataCommonTable"), Lres.get().getString("assetLocation"))
      {
         @Override
         public void build(String username) throws ContextException
         {
            List<CommonTableField> locationFields = new LinkedList<CommonTableField>();
            
            // The country field takes its choices from Countries, converted into table selection
            // values by CommonDataManager.
            CommonTableField field = new CommonTableField(FIELD_LOCATION_COUNTRY, 'I', Cres.get().getString("country"));
            field.setSelvals(CommonDataManager.get().convertSelectionValues(Countries.getSelectionValues()));
            locationFields.add(field);
            
            locationFields.add(new CommonTableField(FIELD_LOCATION_CITY, 'S', Cres.get().getString("city")));
            locationFields.add(new CommonTableField(FIELD_LOCATION_BUILDING, 'S', Cres.get().getString("building")));
            locationFields.add(new CommonTableField(FIELD_LOCATION_FLOOR, 'S', Cres.get().getString("floor")));
            locationFields.add(new CommonTableField(FIELD_LOCATION_ROOM, 'S', Cres.get().getString("room")));
            
            // Like the information table, the location table is limited to exactly one record.
            createCommonTable(ASSET_LOCATION_TABLE_NAME, Lres.get().getString("assetLocation"), 1, 1, locationFields);
         }
      });
      
      //Asset events:
      RepositoryManager.get().add(new DefaultResourceBuilder(pattern, ASSET_EVENTS_TABLE_NAME, Lsres.get().getString("cdataCommonTable"), Lres.get().getString("assetEvents"))
      {
         @Override
         public void build(String username) throws ContextException
         {
            List<CommonTableField> eventsFields = new LinkedList<CommonTableField>();
            
            CommonTableField field = new CommonTableField(FIELD_EVENTS_DATE, 'D', Cres.get().getString("date"));
            field.setEditor("date");
            eventsFields.add(field);
            
            // The type field gets five fixed choices and defaults to the installation code "0".
            field = new CommonTableField(FIELD_EVENTS_TYPE, 'S', Cres.get().getString("type"));                  
            field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_INSTALLATION, Lres.get().getString("installation")));
            field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_RELOCATION, Lres.get().getString("relocation")));
            field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_FAILURE, Lres.get().getString("failure")));
            field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_REPAIR, Lres.get().getString("repair")));
            field.getSelvals().add(new CommonTableFieldSelectionValue(EVENT_OTHER, Lres.get().getString("other")));
            field.setDefaultValue(EVENT_INSTALLATION);
            eventsFields.add(field);
            
            field = new CommonTableField(FIELD_EVENTS_COMMENT, 'S', Cres.get().getString("comment"));
            field.setEditor("textarea");
            eventsFields.add(field);
            
            // With a minimum of 0 and a maximum of Integer.MAX_VALUE, the events table can hold
            // any number of records, including none.
            createCommonTable(ASSET_EVENTS_TABLE_NAME, Lres.get().getString("assetEvents"), 0, Integer.MAX_VALUE, eventsFields);
         }
      });
   }
   
   /**
    * Called from each builder's build method. It creates the table, adds the fields one by one,
    * applies the custom properties filter and then registers the table in the asset management
    * group. Any ContextException from these steps reaches the builder's caller, and the steps
    * already done are left in place.
    */
   private void createCommonTable(String name, String description, int minRecords, int maxRecords, List<CommonTableField> fields) throws ContextException
   {
      CommonTable table = new CommonTable(name, description, minRecords, maxRecords);
      CommonTableContext tableContext = CommonDataManager.get().create(null, table);
      
      for (CommonTableField field : fields)
      {
         CommonDataManager.get().addField(tableContext, field);
      }
      
      // The filter is enabled and matches types that begin with the device context type followed
      // by a dot. For a type string T the expression reads startsWith({.:#type}, 'T.'). The
      // trailing dot keeps out types that merely share T as a prefix without a separator.
      CustomPropertiesSettings cps = new CustomPropertiesSettings(true, "startsWith({.:#type}, '"
         + ContextUtils.getTypeForClass(DeviceContext.class)
         + ".')");
      CommonDataManager.get().setCustomPropertiesSettings(tableContext, cps);
      
      CommonDataManager commonDataManager = CommonDataManager.get();
      CommonDataContext commonDataContext = commonDataManager.getCommonDataContext(null);
      
      GroupManager groupManager = GroupManager.get();
      GroupsContext groupsContext = groupManager.getGroupsContext(commonDataContext);
      // A null result means no group with this name exists yet in the groups context.
      DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(groupsContext, ASSET_MANAGEMENT_GROUP_NAME);
      if(defaultGroupContext == null)
      {
         // The group is created only once; when a later table is built, the lookup above finds
         // this group, so no duplicate is made.
         Group group = new Group(ASSET_MANAGEMENT_GROUP_NAME, Lres.get().getString("assetManagement"), true);
         defaultGroupContext = groupManager.create(groupsContext, group);
      }
      // The table's path is added as a member. Because this runs once for every table built, all
      // three asset tables end up in the same group.
      GroupManager.get().addMember(defaultGroupContext, tableContext.getPath());
   }
}
