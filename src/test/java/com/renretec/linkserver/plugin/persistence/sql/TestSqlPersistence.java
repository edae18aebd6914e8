/*
 * Runs the server with SQL persistence on an HSQLDB file database in a temporary folder that the
 * test owns. Property tables, binary data and events are written and read back through
 * Server.getDaoFactory(). One test stops the server and sets it up again on the same config, so
 * the database must stay on disk and the schema must be kept across the restart. patchConfig
 * creates the folder before the server starts, and tearDown deletes it after the fixture has shut
 * down.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.plugin.persistence.sql.cluster.ClusterHelper;
import com.renretec.linkserver.plugin.persistence.sql.cluster.DatabaseClusterDialectFactory;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import net.sf.hajdbc.dialect.StandardDialect;

import org.apache.commons.io.FileUtils;

/**
 * The SQL persistence plugin behind the server's own data access (MetaDAOFactory), on an embedded
 * HSQLDB database kept in files, so that it outlives a stop and start of the launch steps.
 */
public class TestSqlPersistence extends ServerTestCase
{
  /**
   * A one-record table of a string field and an int field; the static block adds both fields
   * before any test builds a SimpleDataTable on this format.
   */
  private static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField("<str><S><F=N>");
    FORMAT.addField("<int><I>");
  }
  
  /**
   * One minute in milliseconds, the unit for all the event times below.
   */
  private static final long MINUTE = 60 * 1000L;
  
  /**
   * Created fresh in patchConfig for every test and deleted in tearDown, so no test sees rows
   * another test left.
   */
  private File databaseFolder;
  
  public TestSqlPersistence()
  {
    super(SetupType.MINIMAL);
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    try
    {
      // outside the fixture's home folder, which tearDown deletes
      databaseFolder = Files.createTempDirectory("server-test-db-").toFile();
    }
    catch (Exception ex)
    {
      // patchConfig declares no checked exceptions, so a failure to create the folder is rethrown
      // unchecked and aborts the setup.
      throw new IllegalStateException(ex);
    }
    // HSQLDB keeps the "file:" database in files named after the path's last part ("db") inside
    // the folder, which is what lets the data survive a restart.
    config.setDatabaseUrl("jdbc:hsqldb:file:" + new File(databaseFolder, "db").getAbsolutePath());
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    super.tearDown();
    // deleteQuietly never throws, so a folder that cannot be fully removed does not turn a passing
    // test into a failing one.
    FileUtils.deleteQuietly(databaseFolder);
  }
  
  private static DaoFactory dao()
  {
    // The factory is looked up on every call rather than cached, because
    // testVariableSurvivesRestart starts a new server and the old factory would belong to the
    // stopped one.
    return Server.getDaoFactory();
  }
  
  public void testPropertyDataAndEvents() throws Exception
  {
    EntityReference key = new EntityReference("users.admin.devices.dev", "settings");
    DataTable table = new SimpleDataTable(FORMAT, "text", 42);
    // A save followed by a read of the same key must return an equal table.
    dao().getPropertyDao().saveDataTable(key, table);
    assertEquals(table, dao().getPropertyDao().getDataTable(key));
    
    // The bytes include 0 and -1 so that the round trip is checked for zero and negative
    // (high-bit) byte values as well.
    Data data = new Data("image", new byte[] { 1, 2, 3, 0, -1 });
    dao().getDataDao().saveOrUpdateData(data);
    assertTrue(Arrays.equals(new byte[] { 1, 2, 3, 0, -1 }, dao().getDataDao().getData(data.getId()).getData()));
    
    ServerContext first = new BaseServerContext("first");
    ServerContext second = new BaseServerContext("second");
    // Each context must be in the tree before postInfo, which needs its "info" event definition
    // and its path.
    addToRoot(first);
    addToRoot(second);
    
    Date now = new Date();
    // The window queried below runs from now-5min to now. "old" at -10 min falls outside it, "new"
    // at -1 min falls inside it, and "other" at -1 min is inside the window but in the second
    // context.
    postInfo(first, "old", new Date(now.getTime() - 10 * MINUTE));
    postInfo(first, "new", new Date(now.getTime() - MINUTE));
    postInfo(second, "other", new Date(now.getTime() - MINUTE));
    
    // The query names only the first context's "info" event, so "other" is excluded by context and
    // "old" by time, which leaves exactly one event.
    Iterator<Event> events = dao().getEventDao().getEvents(getContextManager(), getCallerController(), new EntityList(first.getPath(), "info"), null,
        new Date(now.getTime() - 5 * MINUTE), now, null, "creationtime", true);
    
    Event event = events.next();
    assertEquals(first.getPath(), event.getContext());
    assertEquals("new", event.getData().rec().getString("info"));
    assertFalse(events.hasNext());
  }
  
  public void testVariableSurvivesRestart() throws Exception
  {
    EntityReference key = new EntityReference("users.admin.devices.dev", "settings");
    DataTable table = new SimpleDataTable(FORMAT, "kept", 7);
    dao().getPropertyDao().saveDataTable(key, table);
    
    // The config is kept before stopServer so that the restart uses the same database URL and the
    // same folder.
    DefaultServerConfig config = Server.getConfig();
    stopServer();
    // as at the end of Server.launch: the next start is no first launch and keeps the schema
    Server.getRuntimeConfig().setFirstLaunch(false);
    // The same setup type as the constructor's, now over the database the first server filled.
    getFixture().setUp(SetupType.MINIMAL, config);
    
    // The table saved before the stop reads back equal, which is only possible if the restart left
    // the stored rows in place.
    assertEquals(table, dao().getPropertyDao().getDataTable(key));
  }
  
  public void testUnknownDialectGetsStandardClusterDialect()
  {
    // a Hibernate dialect with no cluster dialect of its own
    String id = ClusterHelper.getClusterDialect("SQLServerDialect");
    // The id that ClusterHelper returns for such a dialect must make the factory fall back to the
    // standard dialect.
    assertTrue(new DatabaseClusterDialectFactory(id).createDialect() instanceof StandardDialect);
  }
  
  /**
   * Writes an "info" event straight through the event DAO with a chosen creation time, so the test
   * controls which events fall inside the query window.
   */
  private void postInfo(ServerContext context, String text, Date time) throws Exception
  {
    EventDefinition ed = context.getEventDefinition("info");
    Event event = new Event(context.getPath(), ed, 0, new SimpleDataTable(ed.getFormat(), text), null, time, null);
    // The id is the creation time in ms plus the path's hash, so "new" and "other", which share a
    // time, still get different ids because their contexts differ.
    event.setId(time.getTime() + context.getPath().hashCode());
    // Each event expires an hour after its creation time, which is well after the test runs for
    // all three times used (-10 min and -1 min).
    event.setExpirationtime(new Date(time.getTime() + 60 * MINUTE));
    dao().getEventDao().postEvent(ed, event);
  }
}
