package com.renretec.linkserver.plugin.persistence.file;

import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * The file persistence plugin keeps the variables' tables (configuration storage 4) behind the
 * server's own data access (MetaDAOFactory); data and events stay in SQL.
 */
public class TestFilePersistence extends ServerTestCase
{
  private static final String FILE_PERSISTENCE_PLUGIN = "com.renretec.linkserver.plugin.persistence.file";
  
  /**
   * Configuration storage 4 puts the variables' tables in files; data and events stay in SQL.
   */
  private static final int STORAGE_FILE = 4;
  
  public TestFilePersistence()
  {
    super(SetupType.MINIMAL);
    fixture.addPluginToLoad(FILE_PERSISTENCE_PLUGIN);
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    config.setDatabaseConfigurationStorage(STORAGE_FILE);
  }
  
  public void testPropertyRoundTrip() throws Exception
  {
    TableFormat format = new TableFormat(1, 1);
    format.addField("<str><S><F=N>");
    format.addField("<int><I>");
    DataTable table = new SimpleDataTable(format, "text", 42);
    EntityReference key = new EntityReference("users.admin.devices.dev", "settings");
    
    PropertyDao dao = Server.getDaoFactory().getPropertyDao();
    // Proves the server's data access hands out the file plugin's DAO, not the SQL one.
    assertTrue(dao instanceof FilePropertyDao);
    
    // Nothing is stored under the key in a fresh fixture.
    assertNull(dao.getDataTable(key));
    dao.saveDataTable(key, table);
    // The table read back must equal the saved one field by field.
    assertEquals(table, dao.getDataTable(key));
  }
}
