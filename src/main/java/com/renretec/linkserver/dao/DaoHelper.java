/*
 * Converts between in-memory events and their persisted form, groups requested contexts and events
 * by the event storage that holds them, and keeps binary data blocks attached to tables in step
 * with the data DAO. An event being stored first gets its persistence binding keys from
 * processEventBindings. A stored event is rebuilt by createFromPersistent, which uses
 * createDataFromPersistent for its payload. When a table is replaced, saveAndDeleteBlocks deletes
 * blocks the new table no longer references and then writes the new ones. removeDataBlocks deletes
 * every persisted block of a table being dropped.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DataDao;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.dao.EventStorageManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.event.PersistenceBinding;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DaoHelper {

    /**
     * Each binding's expression is evaluated against the original event's data, and the result is
     * stored as a key of the same name on the persistent event. Bindings run in list order, and
     * the first failure stops the loop. Keys set before that failure stay on the event. A null
     * list is a no-op.
     */
    public static void processEventBindings(Event originalEvent, PersistentEvent event, List<PersistenceBinding> bindings) {
        if (bindings == null) {
            return;
        }

        // A single evaluator is shared by all bindings, so every expression resolves references
        // against the same source data table.
        Evaluator evaluator = new Evaluator(new DefaultReferenceResolver(originalEvent.getData()));

        for (PersistenceBinding binding : bindings) {
            try {
                String name = binding.getName();
                if (name == null) {
                    throw new IllegalStateException("Persistence binding has no name: " + binding);
                }

                Expression expression = binding.getCompiledExpression();
                if (expression == null) {
                    throw new IllegalStateException("Persistence binding has no expression: " + binding);
                }

                Object value = evaluator.evaluate(expression);
                event.setKey(name, value);
            } catch (Exception ex) {
                throw new IllegalStateException("Error processing persistence binding '" + binding + "': " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Groups contexts matching given masks by appropriate event storage.
     */
    public static Map<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> buildStorageMap(EventStorageManager storageProcessor, EntityList eventList, ContextManager cm, CallerController caller) {
        // Keys are storages; each value holds one (contexts, event definitions) pair per storage
        // for each event mask in the list.
        Map<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> storageMap = new HashMap<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>>();

        // Building map of context masks to lists of event name masks
        Map<String, List<String>> eventMap = new LinkedHashMap<String, List<String>>();

        // Entity references with the same context mask share one list of event masks, in
        // first-seen order. Duplicate event masks are kept and each is processed separately.
        for (EntityReference ref : eventList) {
            List<String> maskEvents = eventMap.get(ref.getContext());

            if (maskEvents == null) {
                maskEvents = new LinkedList<String>();
                eventMap.put(ref.getContext(), maskEvents);
            }

            maskEvents.add(ref.getEntity());
        }

        // Now distributing individual (context, event) pairs to sets belonging to different event storages
        for (Map.Entry<String, List<String>> entry: eventMap.entrySet()) {
            for (String event : entry.getValue()) {
                // A fresh map per event mask merges every context and definition routed to the
                // same storage into one pair. For example, mask "a.*" with event "e" expanding to
                // contexts c1 and c2, both stored in S, yields the single pair ({c1, c2}, {e}) for
                // S.
                Map<EventStorage, Pair<Set<Context>, Set<EventDefinition>>> localMap = new HashMap<EventStorage, Pair<Set<Context>, Set<EventDefinition>>>();
                List<Context> contexts = ContextUtils.expandMaskToContexts(entry.getKey(), cm, caller);
                // Definitions are looked up from the context mask, not from each expanded context,
                // so every expanded context is paired with the same definition list.
                List<EventDefinition> events = EventUtils.getEventDefinitions(cm, entry.getKey(), event, caller);

                for (Context con : contexts) {
                    for (EventDefinition ed : events) {
                        EventStorage es = storageProcessor.getStorage(con.getPath(), ed.getName());

                        Pair<Set<Context>, Set<EventDefinition>> pair = localMap.get(es);
                        if (pair == null) {
                            // Linked sets drop duplicate contexts and definitions while keeping
                            // insertion order.
                            pair = new Pair<Set<Context>, Set<EventDefinition>>(new LinkedHashSet<Context>(), new LinkedHashSet<EventDefinition>());
                            localMap.put(es, pair);
                        }

                        pair.getFirst().add(con);
                        pair.getSecond().add(ed);
                    }
                }

                for (Map.Entry<EventStorage, Pair<Set<Context>, Set<EventDefinition>>> localEntry : localMap.entrySet()) {
                    List<Pair<Set<Context>, Set<EventDefinition>>> list = storageMap.get(localEntry.getKey());
                    if (list == null) {
                        list = new LinkedList<Pair<Set<Context>, Set<EventDefinition>>>();
                        storageMap.put(localEntry.getKey(), list);
                    }

                    list.add(localEntry.getValue());
                }
            }
        }

        return storageMap;
    }

    /**
     * Copies the scalar fields directly. Permissions are copied into a new Permissions object only
     * when present. The acknowledgement and enrichment byte arrays are decoded as UTF-8 and parsed
     * into tables only when they are non-null and non-empty, so an event without them keeps its
     * defaults. Any parse failure is rethrown unchecked.
     */
    public static Event createFromPersistent(PersistentEvent pe, TableFormat externalFormat){
        Event event = new Event();
        event.setId(pe.getId());
        event.setCreationtime(pe.getCreationtime());
        event.setExpirationtime(pe.getExpirationtime());
        event.setContext(pe.getContext());
        event.setName(pe.getName());
        event.setLevel(pe.getLevel());
        event.setPermissions(pe.getPermissions() != null ? new Permissions(pe.getPermissions()) : null);
        event.setCount(pe.getCount());

        try {
            byte[] ack = pe.getAck();

            if (ack != null && ack.length > 0) {
                SimpleDataTable data = new SimpleDataTable(new String(ack, StringUtils.UTF8_CHARSET));
                event.setAcknowledgementsTable(data);
            }

            byte[] enrichments = pe.getEnrichments();

            if (enrichments != null && enrichments.length > 0) {
                SimpleDataTable data = new SimpleDataTable(new String(enrichments, StringUtils.UTF8_CHARSET));
                event.setEnrichmentsTable(data);
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }

        event.setData(createDataFromPersistent(pe, externalFormat));

        return event;
    }

    /**
     * A null source gives an empty table in the external format, or throws NullPointerException
     * when no external format is given. The charset is detected from the stored format bytes when
     * present, otherwise from the data bytes, and decodes both. A stored format takes precedence
     * over externalFormat, and a plain TableFormat is the last fallback. Without data bytes, the
     * table is built from the format alone.
     */
    public static DataTable createDataFromPersistent(PersistentEvent source, TableFormat externalFormat) {
        if (source == null) {
            if (externalFormat != null) {
                return new SimpleDataTable(externalFormat, true);
            } else {
                throw new NullPointerException("Source is NULL");
            }
        }
        Charset charset = source != null ? DataTableUtils.detectCharset(source.getFormat() != null ? source.getFormat() : source.getData()) : StringUtils.UTF8_CHARSET;
        String formatString = source.getFormat() != null ? new String(source.getFormat(), charset) : null;

        TableFormat format = formatString != null ? new TableFormat(formatString, new ClassicEncodingSettings(false)) : externalFormat;
        if (format == null) {
            format = new TableFormat();
        }

        String dataString = (source.getData() != null) ? new String(source.getData(), charset) : null;

        try {
            return dataString != null ? new SimpleDataTable(format, dataString, new ClassicEncodingSettings(false)) : new SimpleDataTable(format, true);
        } catch (DataTableException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Old blocks without an id were never persisted, so they are skipped. An old block is deleted
     * only when no new block has the same id. Deletion errors are logged, not thrown, so the new
     * blocks are still saved afterwards.
     */
    public static void saveAndDeleteBlocks(DataDao dataDao, DataTable oldTable, DataTable table) throws DaoException {
        List<Data> blocks = getAttachedDataBlocks(table);

        try {
            if (oldTable != null) {
                List<Data> oldBlocks = getAttachedDataBlocks(oldTable);

                for (Data oldBlock : oldBlocks) {
                    if (oldBlock.getId() == null) {
                        continue;
                    }

                    boolean found = false;
                    for (Data block : blocks) {
                        if (oldBlock.getId().equals(block.getId())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        if (Log.DATABASE.isDebugEnabled()) {
                            Log.DATABASE.debug("Data block #" + oldBlock.getId() + " not found in new data table (existing blocks: " + StringUtils.print(blocks) + "), deleting");
                        }

                        dataDao.deleteData(oldBlock);
                    }
                }
            }
        } catch (Exception ex) {
            Log.DATABASE.error("Error removing old data blocks", ex);
        }

        saveDataBlocks(dataDao, blocks);
    }

    /**
     * Collects the Data values of every record field whose type code is 'A' and that is not marked
     * inline. Null values are skipped, so the list holds only blocks that are actually set.
     */
    private static List<Data> getAttachedDataBlocks(DataTable table) throws DaoException {
        List<Data> blocks = new LinkedList<Data>();

        for (DataRecord rec: table)
            for (FieldFormat ff: rec.getFormat())
                if (ff.getType() == 'A' && !ff.isInlineData()) {
                    Data block = rec.getData(ff.getName());
                    if (block != null) {
                        blocks.add(block);
                    }
                }

        return blocks;
    }

    /**
     * Only blocks still carrying a payload are written. The payload is cleared afterwards, so
     * saving the same table again skips blocks already written.
     */
    private static void saveDataBlocks(DataDao dataDao, List<Data> blocks) throws DaoException {
        for (Data block : blocks)
            if (block.getData() != null) {
                dataDao.saveOrUpdateData(block);
                block.setData(null);
            }
    }

    /**
     * Only blocks that have an id exist in storage, so blocks without one are ignored.
     */
    public static void removeDataBlocks(DataDao dataDao, DataTable table) throws DaoException {
        List<Data> blocks = getAttachedDataBlocks(table);
        for (Data block : blocks)
            if (block.getId() != null) {
                dataDao.deleteData(block);
            }
    }

    /**
     * A null argument falls back to the server's global runtime config. The result is true when
     * any of the create-database, first-launch, update-database or upgrade flags is set.
     */
    public static boolean shouldCreateStorage(ServerRuntimeConfig runtimeConfig) {
        if (runtimeConfig == null) {
            runtimeConfig = Server.getRuntimeConfig();
        }

        return runtimeConfig.isCommandLineCreateDatabase() || runtimeConfig.isFirstLaunch() || runtimeConfig.isCommandLineUpdateDatabase() || runtimeConfig.isUpgradeMode();
    }
}
